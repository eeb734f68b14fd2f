/*
 * Describes either one identity or a work group, with an optional manager of the same type, so
 * managers can chain upward.
 */
package branobex.rest.model;

import java.util.List;

public class IdentityOrWorkGroup {
    public String id;
    public String userName;
    public String email;
    public String displayName;
    public String name;
    public boolean isActive;
    public IdentityOrWorkGroup manager;

    /**
     * The constructor leaves isWorkGroup false and workGroupMembers null; both must be assigned
     * directly, since no constructor parameter sets them.
     */
    public boolean isWorkGroup;
    public List<IdentityOrWorkGroup> workGroupMembers;

    public IdentityOrWorkGroup(String id, String userName, String email, String displayName, String name, boolean isActive, IdentityOrWorkGroup manager) {
        this.id = id;
        this.userName = userName;
        this.email = email;
        this.displayName = displayName;
        this.name = name;
        this.isActive = isActive;
        this.manager = manager;
    }
}
