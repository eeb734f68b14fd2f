/*
 * Public-field record for one pending approval, bound by JAXB as the PendingApprovalItem root
 * element.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PendingApprovalItem")
public class PendingApprovalItem {

	public String approvalItemId;
	public String approver;
	public String displayValue;
	public String state;
	public String requested_for;

}
