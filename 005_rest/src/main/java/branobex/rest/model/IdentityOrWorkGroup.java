/*
 * Plain data holder for either a person's identity or a work group, filled through its constructor
 * and public fields.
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
	public String manager;
    // for work groups
    public boolean isWorkGroup;
    /**
     * Not set by the constructor, so this stays null and isWorkGroup stays false until a caller
     * assigns them.
     */
    public List<String> workGroupMembers;

    /**
     * Only the identity fields are filled here; the user_name argument is stored in userName.
     */
    public IdentityOrWorkGroup(String id, String user_name, String email,
			String displayName, String name, boolean isActive,String manager) {
        this.id= id;
        this.userName= user_name;
        this.email= email;
        this.displayName= displayName;
        this.name= name;
        this.isActive= isActive;
    	this.manager = manager;
	}
}
