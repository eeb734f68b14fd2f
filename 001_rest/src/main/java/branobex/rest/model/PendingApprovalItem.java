/*
 * Describes one pending approval: work item id and name, display value, state, requested_for,
 * identity request, request and task ids, and approver.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PendingApprovalItem")
public class PendingApprovalItem {
    public String workItemId;
    public String workItemName;

    public String displayValue;
    public String state;
    public String requested_for;
    public String identityRequestId;
    public String requestId;
    public String taskId;

    public IdentityOrWorkGroup approver;
}
