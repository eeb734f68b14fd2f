// Stand-in for the host application's work item (an approval waiting for a decision); not the real host.
package branobex.object;

public class WorkItem extends BranoBexObject {
    public enum State {
        Pending,
        Finished,
        Rejected
    }

    public enum Type {
        Approval
    }

    public enum Level {
        Normal
    }

    private Identity owner;
    private Identity requester;
    private BranoBexObject target;
    private String targetClass;
    private String description;
    private String handler;
    private String identityRequestId;
    private String renderer;
    private Level level;
    private Type type;

    public ApprovalSet getApprovalSet() {
        return (ApprovalSet) getAttribute("approvalSet");
    }

    public Identity getOwner() {
        return owner;
    }

    public void setOwner(Identity owner) {
        this.owner = owner;
    }

    public Identity getRequester() {
        return requester;
    }

    public void setRequester(Identity requester) {
        this.requester = requester;
    }

    public void setTarget(BranoBexObject target) {
        this.target = target;
    }

    public void setTargetClass(String targetClass) {
        this.targetClass = targetClass;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getIdentityRequestId() {
        return identityRequestId;
    }

    public void setIdentityRequestId(String identityRequestId) {
        this.identityRequestId = identityRequestId;
    }

    public void setRenderer(String renderer) {
        this.renderer = renderer;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
