package blocks;

/**
 * Type 4 block. Only the type id is set here.
 */
public class TypeFourBlock extends Block {

        public TypeFourBlock() { super.type = 4; }

    }
