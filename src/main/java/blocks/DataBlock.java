package blocks;

import tlv.MacAddressValue;

/**
 * Type 7 block that carries exactly one MAC address child.
 */
public class DataBlock extends Block {
        /**
         * Used by parse, which appends the parsed MAC child.
         */
        DataBlock(){
            super.type = 7;
        }
        /**
         * The given array becomes the only child when built directly.
         */
        public DataBlock(byte[] macAddress){
            super.type = 7;

            children.add(new MacAddressValue(macAddress));
        }
    }
