package tlv;

import java.util.Map;

/** Type 36: the reader's nested configuration, as named entries. */
public class NestedValue extends MapValue {

    public NestedValue(Map<String, Object> config) {
        super(36, config);
    }

    public Config getConfig() {
        // Each call gives a new view over the same live map, so it reflects later changes to the
        // entries.
        return new Config();
    }

    /** Reads the entries by name; an entry that is missing gives null. */
    public class Config {
        private String get(String key) {
            final Object value = map.get(key);
            // Numeric entries come back as their digits: a Long 3 gives "3".
            return value == null ? null : value.toString();
        }

        public String getExtension() { return get("extension"); }

        public String getNetworkUiVersion() { return get("networkUiVersion"); }

        public String getProtocol() { return get("protocol"); }

        public String getDocs() { return get("docs"); }

        public String getLicenses() { return get("licenses"); }

        public String getLibrary() { return get("library"); }
    }
}
