// Stand-in for the host application's generator of sequential object names; not the real host.
package branobex.persistence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import branobex.api.BranoBexContext;
import branobex.object.BranoBexObject;
import branobex.tools.GeneralException;

public class Sequencer {
    private static final Map<BranoBexContext, Map<Class<?>, Long>> ISSUED = new WeakHashMap<>();

    public String generateId(BranoBexContext context, BranoBexObject object) throws GeneralException {
        List<? extends BranoBexObject> stored = context.getObjects(object.getClass(), null);
        long last = stored.size();
        for (BranoBexObject o : stored) {
            String name = o.getName();
            if (name != null && name.matches("\\d{1,18}")) {
                last = Math.max(last, Long.parseLong(name));
            }
        }
        synchronized (ISSUED) {
            Map<Class<?>, Long> issued = ISSUED.computeIfAbsent(context, c -> new HashMap<>());
            long next = Math.max(last, issued.getOrDefault(object.getClass(), 0L)) + 1;
            issued.put(object.getClass(), next);
            return String.format("%010d", next);
        }
    }
}
