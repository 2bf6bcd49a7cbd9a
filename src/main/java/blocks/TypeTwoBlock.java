package blocks;

/** Block of type 2 without child values. */
public class TypeTwoBlock extends Block {
        /**
         * Only sets the type id. Children come from parse or from callers.
         */
        public TypeTwoBlock() { super.type = 2; }

    }
