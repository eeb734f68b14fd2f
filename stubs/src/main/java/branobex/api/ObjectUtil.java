// Stand-in for the host application's object lookup helpers; not the real host.
package branobex.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import branobex.object.Identity;
import branobex.tools.GeneralException;

public class ObjectUtil {

    public static Identity getIdentityOrWorkgroup(BranoBexContext context, String idOrName) throws GeneralException {
        if (idOrName == null || idOrName.isEmpty()) {
            return null;
        }
        Identity identity = context.getObjectById(Identity.class, idOrName);
        return identity != null ? identity : context.getObjectByName(Identity.class, idOrName);
    }

    /**
     * The options argument is ignored here; each identity whose workgroups include the given
     * workgroup's id comes back as a one-element row.
     */
    public static Iterator<Object[]> getWorkgroupMembers(BranoBexContext context, Identity workgroup, Object options)
            throws GeneralException {
        List<Object[]> rows = new ArrayList<>();
        for (Identity identity : context.getObjects(Identity.class, null)) {
            if (identity.getWorkgroups() == null) {
                continue;
            }
            for (Identity group : identity.getWorkgroups()) {
                if (group != null && group.getId() != null && group.getId().equals(workgroup.getId())) {
                    rows.add(new Object[] {identity});
                    break;
                }
            }
        }
        return rows.iterator();
    }
}
