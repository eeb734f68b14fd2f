// Stand-in for the host application's entitlement; not the real host.
package branobex.object;

public class ManagedAttribute extends BranoBexObject {
    private Application application;
    private String attribute;
    private String value;
    private String displayName;
    private String type;
    private boolean requestable;
    private boolean disabled;
    private Identity owner;
    private String description;

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayableName() {
        return displayName != null ? displayName : value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRequestable() {
        return requestable;
    }

    public void setRequestable(boolean requestable) {
        this.requestable = requestable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Identity getOwner() {
        return owner;
    }

    public void setOwner(Identity owner) {
        this.owner = owner;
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
}
