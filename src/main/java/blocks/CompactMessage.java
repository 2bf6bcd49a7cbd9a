package blocks;

/**
 * Type 1 block: a reader's short answer to a type 2 query. Only the type id is set here.
 */
public class CompactMessage extends Block {

        /**
         * Type 1 is the short answer, ExtendedMessage's type 3 the full one, to the same query.
         */
        public CompactMessage() { super.type = 1; }

    }
