/*
 * JAXB root wrapper returning a list of pending approval items with a count and an error string.
 */
package branobex.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PendingApprovals")
public class PendingApprovals {
	
	/**
	 * Set separately, not computed from approvalItems.
	 */
	public int resultsCount; 
	public List<PendingApprovalItem> approvalItems;
	public String error;

}
