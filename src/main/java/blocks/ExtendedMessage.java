package blocks;

/**
 * Type 3 block: a reader's full answer to a type 2 query. Only the type id is set here.
 */
public class ExtendedMessage extends Block {

        /**
         * Type 3 is the full answer, CompactMessage's type 1 the short one, to the same query.
         */
        public ExtendedMessage() { super.type = 3; }

    }
