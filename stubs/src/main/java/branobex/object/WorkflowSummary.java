// Stand-in for the host application's summary of a workflow run (its step and approvals); not the real host.
package branobex.object;

import java.util.Date;
import java.util.List;

public class WorkflowSummary {
    private String step;
    private List<ApprovalSummary> interactions;

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public List<ApprovalSummary> getInteractions() {
        return interactions;
    }

    public void setInteractions(List<ApprovalSummary> interactions) {
        this.interactions = interactions;
    }

    public static class ApprovalSummary {
        private String owner;
        private String request;
        private String workItemId;
        private String completer;
        private WorkItem.Type workItemType;
        private WorkItem.State state;
        private Date startDate;
        private Date endDate;
        private ApprovalSet approvalSet;
        private List<Comment> comments;

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public void setRequest(String request) {
            this.request = request;
        }

        public String getWorkItemId() {
            return workItemId;
        }

        public void setWorkItemId(String workItemId) {
            this.workItemId = workItemId;
        }

        public void setCompleter(String completer) {
            this.completer = completer;
        }

        public void setWorkItemType(WorkItem.Type workItemType) {
            this.workItemType = workItemType;
        }

        public WorkItem.State getState() {
            return state;
        }

        public void setState(WorkItem.State state) {
            this.state = state;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public ApprovalSet getApprovalSet() {
            return approvalSet;
        }

        public void setApprovalSet(ApprovalSet approvalSet) {
            this.approvalSet = approvalSet;
        }

        public void setComments(List<Comment> comments) {
            this.comments = comments;
        }
    }
}
