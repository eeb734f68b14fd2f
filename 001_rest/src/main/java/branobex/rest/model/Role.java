/*
 * Holds one role's id, name and display name and its owner's id and name as public fields, all set
 * by the constructor.
 */
package branobex.rest.model;

public class Role {
    public String id;
    public String name;
    public String displayName;
    public String ownerId;
    public String ownerName;

    public Role(String id, String name, String displayName, String ownerId, String ownerName) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
    }
}
