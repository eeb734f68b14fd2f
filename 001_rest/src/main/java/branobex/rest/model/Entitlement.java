/*
 * Holds one entitlement's id, value, type, application, display name, owner id and name, and a
 * requestable flag.
 */
package branobex.rest.model;

public class Entitlement {
    public String id;
    public String value;
    public String type;
    public String applicationName;
    public boolean requestable;
    public String displayName;
    public String ownerId;
    public String ownerName;

    /**
     * Parameter order differs from field order: requestable and displayName come before
     * applicationName, so positional callers must follow this signature.
     */
    public Entitlement(String id, String value, String type, boolean requestable, String displayName, String applicationName, String ownerId, String ownerName) {
        this.id = id;
        this.value = value;
        this.type = type;
        this.applicationName = applicationName;
        this.requestable = requestable;
        this.displayName = displayName;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
    }
}
