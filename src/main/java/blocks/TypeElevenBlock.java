package blocks;

/**
 * Type 11 block. Only the type id is set here.
 */
public class TypeElevenBlock extends Block {

        public TypeElevenBlock() { super.type = 11; }

    }
