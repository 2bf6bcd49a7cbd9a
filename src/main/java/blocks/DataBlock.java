package blocks;

import tlv.MacAddressValue;

/**
 * Type 7 block that carries exactly one MAC address child.
 */
public class DataBlock extends Block {
        /**
         * Used by parse. The empty MAC child it adds comes before any parsed children.
         */
        DataBlock(){
            this(new byte[0]);
        }
        /**
         * The given array becomes the only child when built directly.
         */
        public DataBlock(byte[] arr){
            super.type = 7;

            children.add(new MacAddressValue(arr));
        }
    }
