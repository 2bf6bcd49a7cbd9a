/*
 * Builds a device record from a parsed discovery message by walking its TLV children and switching
 * on each child's numeric type code. Both public constructors hand the message to the private
 * Block constructor, so compact and extended messages are decoded by the same switch. Only codes
 * 32, 34 and 35 set fields, giving the device number, name and IP address; children with codes not
 * listed in the switch are skipped. toString reports the name and IP address but not the device
 * number.
 */
package discovery;

import blocks.Block;
import blocks.CompactMessage;
import blocks.ExtendedMessage;

import tlv.CounterMapValue;
import tlv.IpAddressValue;
import tlv.LabelValue;
import tlv.MacAddressValue;
import tlv.MessageValue;
import tlv.NestedValue;
import tlv.PortMapValue;
import tlv.ShortValue;
import tlv.TextValue;
import tlv.TitleValue;
import tlv.TlvValue;

import java.io.Serializable;
import java.net.InetAddress;

public class CogNamerDevice implements Serializable {
    private InetAddress mIpAddress;
    private String name;
    /**
     * Stays 0 when the message has no type-32 child.
     */
    private int mDeviceNumber;

    public int getDeviceNumber()
    {
        return mDeviceNumber;
    }


    public CogNamerDevice(ExtendedMessage message) {
        this((Block)message);
    }

    public CogNamerDevice(CompactMessage message) {
        this((Block)message);
    }

    /**
     * Children are handled in message order, so if a code appears twice the later child overwrites
     * the field set by the earlier one.
     */
    private CogNamerDevice(Block message) {
        for (final TlvValue child : message.getChildren()) {
            // Each case casts the child to the class expected for its code; a child whose class
            // does not match throws ClassCastException, which leaves the constructor and no device
            // is built.
            switch(child.getType())
            {
                case 32: { // device number
                    ShortValue shortValue = (ShortValue) child;
                    mDeviceNumber = shortValue.getInt();
                    break;
                }

                case 33: {
                    MacAddressValue macAddressValue = (MacAddressValue) child;
                    macAddressValue.getBytes();
                    macAddressValue.formatAddress();
                    break;
                }

                // The name stays null if no type-34 child is present, and toString then prints
                // "null".
                case 34: { // device name
                    TitleValue titleValue = (TitleValue) child;
                    name = titleValue.getText();
                    break;
                }

                // The IP address stays null if the message has no type-35 child.
                case 35: { // IP address
                    IpAddressValue inetValue = (IpAddressValue) child;
                    mIpAddress = inetValue.getAddress();
                    break;
                }

                case 36: {
                    NestedValue nestedValue = (NestedValue) child;
                    nestedValue.getConfig().getExtension();
                    nestedValue.getConfig().getNetworkUiVersion();
                    nestedValue.getConfig().getProtocol();
                    nestedValue.getConfig().getDocs();
                    nestedValue.getConfig().getLicenses();
                    nestedValue.getConfig().getLibrary();
                    break;
                }

                case 37: {
                    final CounterMapValue counterMapValue = (CounterMapValue) child;
                    counterMapValue.getMap();
                    break;
                }

                case 38: {
                    MessageValue messageValue = (MessageValue) child;
                    messageValue.getText();
                    break;
                }

                case 39: {
                    LabelValue labelValue = (LabelValue) child;
                    labelValue.getText();
                    break;
                }

                case 40: {
                    final TextValue textValue = (TextValue) child;
                    textValue.getText();
                    break;
                }

                // The telnet entry is cast to Long before intValue, so an entry held as any other
                // number class throws and is caught here just like a missing one.
                case 43: { // port map with the telnet port
                    try {
                        ((Long) ((PortMapValue) child).getPorts().get("telnet")).intValue();
                    } catch (Exception ex) {
                        // a missing or non-numeric telnet entry is ignored
                    }
                    break;
                }
            }
        }
    }

    @Override
    public String toString () {
        return "CogNamerDevice [mName=" + name + ", mIpAddress=" + mIpAddress
                + "]";
    }
}
