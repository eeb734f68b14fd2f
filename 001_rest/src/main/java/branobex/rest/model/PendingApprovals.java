/*
 * Pending approval items plus mode and status; resultsCount is a separate field, not computed from
 * the list.
 */
package branobex.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PendingApprovals")
public class PendingApprovals {
    public int resultsCount;
    public List<PendingApprovalItem> approvalItems;
    public String approvalMode;
    public String approvalStatus;
}
