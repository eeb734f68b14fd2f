// Stand-in for the host application's access request record; not the real host.
package branobex.object;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.Message;

public class IdentityRequest extends BranoBexObject {
    private String targetId;
    private String executionStatus;
    private String taskResultId;
    private String externalTicketId;
    private String source;
    private String requesterDisplayName;
    private List<IdentityRequestItem> items = new ArrayList<>();
    private List<Message> errors = new ArrayList<>();

    public IdentityRequest() {
        setAttributes(new Attributes<>());
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(String executionStatus) {
        this.executionStatus = executionStatus;
    }

    public String getTaskResultId() {
        return taskResultId;
    }

    public void setTaskResultId(String taskResultId) {
        this.taskResultId = taskResultId;
    }

    public String getExternalTicketId() {
        return externalTicketId;
    }

    public void setExternalTicketId(String externalTicketId) {
        this.externalTicketId = externalTicketId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRequesterDisplayName() {
        return requesterDisplayName;
    }

    public void setRequesterDisplayName(String requesterDisplayName) {
        this.requesterDisplayName = requesterDisplayName;
    }

    public List<IdentityRequestItem> getItems() {
        return items;
    }

    public void add(IdentityRequestItem item) {
        items.add(item);
    }

    public List<Message> getErrors() {
        return errors;
    }

    @SuppressWarnings("unchecked")
    public List<WorkflowSummary.ApprovalSummary> getApprovalSummaries() {
        return (List<WorkflowSummary.ApprovalSummary>) getAttribute("approvalSummaries");
    }

    public String getReferenceName() {
        return getName();
    }
}
