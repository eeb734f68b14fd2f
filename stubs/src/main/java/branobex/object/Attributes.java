// Stand-in for the host application's attribute map; not the real host.
package branobex.object;

import java.util.HashMap;
import java.util.Map;

public class Attributes<K, V> extends HashMap<K, V> {

    public Attributes() {
    }

    public Attributes(Map<? extends K, ? extends V> map) {
        super(map);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
