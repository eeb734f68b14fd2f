// Stand-in for the host application's role; not the real host.
package branobex.object;

import java.util.List;

public class Bundle extends BranoBexObject {
    private String displayName;
    private String description;
    private String type;
    private Identity owner;
    private boolean disabled;
    private List<ManagedAttribute> entitlements;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription(String locale) {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Identity getOwner() {
        return owner;
    }

    public void setOwner(Identity owner) {
        this.owner = owner;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<ManagedAttribute> getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(List<ManagedAttribute> entitlements) {
        this.entitlements = entitlements;
    }
}
