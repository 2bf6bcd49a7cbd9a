package blocks;

/**
 * Type 8 block. Only the type id is set here.
 */
public class TypeEightBlock extends Block {

        public TypeEightBlock() { super.type = 8; }

    }
