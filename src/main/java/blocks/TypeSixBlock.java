/*
 * Block subclass whose only addition is fixing its type at 6.
 */
package blocks;

public class TypeSixBlock extends Block {

        public TypeSixBlock() { super.type = 6; }

    }
