// Stand-in for the host application's identity (a person or a workgroup); not the real host.
package branobex.object;

import java.util.List;

public class Identity extends BranoBexObject {
    private String displayName;
    private String password;
    private List<String> rights;
    private boolean workgroup;
    private boolean inactive;
    private Identity manager;
    private List<Identity> workgroups;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayableName() {
        return displayName != null ? displayName : getName();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getRights() {
        return rights;
    }

    public void setRights(List<String> rights) {
        this.rights = rights;
    }

    public boolean isWorkgroup() {
        return workgroup;
    }

    public void setWorkgroup(boolean workgroup) {
        this.workgroup = workgroup;
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public Identity getManager() {
        return manager;
    }

    public void setManager(Identity manager) {
        this.manager = manager;
    }

    public List<Identity> getWorkgroups() {
        return workgroups;
    }

    public void setWorkgroups(List<Identity> workgroups) {
        this.workgroups = workgroups;
    }

    public String getStringAttribute(String name) {
        Object value = getAttribute(name);
        if (value == null && "name".equals(name)) {
            value = getName();
        }
        return value == null ? null : value.toString();
    }
}
