package blocks;

/**
 * Type 10 block. Only the type id is set here.
 */
public class TypeTenBlock extends Block {

        public TypeTenBlock() { super.type = 10; }

    }
