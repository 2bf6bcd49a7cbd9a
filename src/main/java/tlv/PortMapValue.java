package tlv;

import java.util.Map;

/** Type 43: port numbers by service name, for example "telnet". */
public class PortMapValue extends MapValue {

    public PortMapValue(Map<String, Object> ports) {
        // Type 43 must match the case in TlvValue.readFrom. Ports may be Long or String.
        super(43, ports);
    }

    public Map<String, Object> getPorts() {
        return map;
    }
}
