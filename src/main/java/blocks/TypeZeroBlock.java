package blocks;

/** Block of type 0 without child values. */
public class TypeZeroBlock extends Block {
        /**
         * Only sets the type id. Children come from parse or from callers.
         */
        public TypeZeroBlock() { super.type = 0; }

    }
