// Stand-in for the host application's static helpers; not the real host.
package branobex.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Util {

    private Util() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static void flushIterator(Iterator<?> iterator) {
        while (iterator != null && iterator.hasNext()) {
            iterator.next();
        }
    }

    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static List<String> otos(Object value) {
        if (value == null) {
            return null;
        }
        List<String> strings = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                strings.add(element == null ? null : element.toString());
            }
        } else {
            for (String part : value.toString().split(",")) {
                if (!part.trim().isEmpty()) {
                    strings.add(part.trim());
                }
            }
        }
        return strings;
    }
}
