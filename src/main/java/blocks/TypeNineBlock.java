/*
 * Block subclass whose only addition is fixing its type at 9.
 */
package blocks;

public class TypeNineBlock extends Block {
        public TypeNineBlock() { super.type = 9; }

    }
