/*
 * Holds named counters as a type-37 map value, read and written through MapValue.
 */
package tlv;

import java.util.Map;

/** Type 37: counters by name. */
public class CounterMapValue extends MapValue {

    public CounterMapValue(Map<String, Object> map) {
        super(37, map);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
