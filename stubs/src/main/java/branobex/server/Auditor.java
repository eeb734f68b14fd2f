// Stand-in for the host application's audit log; not the real host.
package branobex.server;

import java.util.Collection;

import branobex.api.BranoBexFactory;
import branobex.object.AuditEvent;
import branobex.object.Configuration;
import branobex.tools.GeneralException;

public class Auditor {

    public static boolean isEnabled(String action) {
        Configuration config = BranoBexFactory.getCurrentContext().getConfiguration();
        Object actions = config == null ? null : config.get("auditActions");
        if (!(actions instanceof Collection) || action == null) {
            return false;
        }
        for (Object enabled : (Collection<?>) actions) {
            if (action.equals(String.valueOf(enabled))) {
                return true;
            }
        }
        return false;
    }

    public static void log(AuditEvent event) throws GeneralException {
        BranoBexFactory.getCurrentContext().saveObject(event);
    }
}
