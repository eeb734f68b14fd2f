/*
 * Reports an approval outcome: work item state, comment list, approver, and whether approval was
 * already given.
 */
package branobex.rest.model;

import java.util.List;

import branobex.object.WorkItem;

public class ApproveResponse {
    public WorkItem.State state;
    public List<String> approvalComments;
    public IdentityOrWorkGroup approvedBy;
    public boolean alreadyApproved;
}
