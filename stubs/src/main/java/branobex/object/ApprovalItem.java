// Stand-in for the host application's single approval decision; not the real host.
package branobex.object;

import java.util.Date;
import java.util.List;

public class ApprovalItem {
    private final Attributes<String, Object> attributes = new Attributes<>();
    private String approver;
    private String owner;
    private String rejecters;
    private List<Comment> comments;
    private WorkItem.State state;
    private String displayValue;
    private Date startDate;
    private Date endDate;
    private String operation;
    private String application;
    private String nativeIdentity;
    private String value;

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public String getApprover() {
        return approver;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setRejecters(String rejecters) {
        this.rejecters = rejecters;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public WorkItem.State getState() {
        return state;
    }

    public void setState(WorkItem.State state) {
        this.state = state;
    }

    public void approve() {
        state = WorkItem.State.Finished;
    }

    public void reject() {
        state = WorkItem.State.Rejected;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setNativeIdentity(String nativeIdentity) {
        this.nativeIdentity = nativeIdentity;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
