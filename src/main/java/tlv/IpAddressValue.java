package tlv;

import java.net.InetAddress;

/** Type 35: an IP address as its raw bytes (4 for IPv4, 16 for IPv6). */
public class IpAddressValue extends TlvValue {
    private final InetAddress address;

    public IpAddressValue(InetAddress address) {
        super(35);
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }

    @Override
    protected byte[] valueBytes() {
        // Gives 4 bytes for IPv4 and 16 for IPv6. readFrom hands these bytes back to
        // InetAddress.getByAddress, which accepts only those two lengths.
        return address.getAddress();
    }
}
