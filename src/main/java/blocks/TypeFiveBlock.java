package blocks;

/**
 * Type 5 block. Only the type id is set here.
 */
public class TypeFiveBlock extends Block {

        public TypeFiveBlock() { super.type = 5; }

    }
