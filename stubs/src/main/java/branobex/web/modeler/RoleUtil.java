// Stand-in for the host application's role helpers; not the real host.
package branobex.web.modeler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import branobex.api.BranoBexContext;
import branobex.object.Bundle;
import branobex.object.Identity;
import branobex.object.ManagedAttribute;
import branobex.tools.GeneralException;

public class RoleUtil {

    public static List<Map<String, Object>> getAllSimpleEntitlements(Bundle role, BranoBexContext context,
            Locale locale, TimeZone timeZone, Identity requester) throws GeneralException {
        List<Map<String, Object>> entitlements = new ArrayList<>();
        if (role == null || role.getEntitlements() == null) {
            return entitlements;
        }
        String localeName = locale == null ? null : locale.toString();
        for (ManagedAttribute entitlement : role.getEntitlements()) {
            Map<String, Object> details = new HashMap<>();
            details.put("applicationName",
                    entitlement.getApplication() == null ? null : entitlement.getApplication().getName());
            details.put("description", entitlement.getDescription(localeName));
            details.put("displayValue", entitlement.getDisplayableName());
            details.put("property", entitlement.getAttribute());
            details.put("roleName", role.getName());
            details.put("value", entitlement.getValue());
            entitlements.add(details);
        }
        return entitlements;
    }
}
