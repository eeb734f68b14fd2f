/*
 * Plain JAXB-bound data holder for one access request; every field is a public String with no
 * validation here, so dates and flags arrive as raw text.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The explicit name keeps the capitalised root element, since JAXB's default would decapitalise
 * the class name.
 */
@XmlRootElement(name = "CreateAccessRequestBody")
public class CreateAccessRequestBody {

	public String identityName;

	public String identityAttributeName;

	public String accessName;

	public String accessType;
	
	public String startdate;

	public String enddate;

	public String action;

	public String application;

	public String attribute;

	public String value;

	public String comments;

	public String workflowName;

	public String taskId;

	public String reqId;

	public String isApprovedInSN;

	public String snOpenedBy;

	public String snClientId;

	public String snApprover;

	public String snApprovalStartDate;

	public String snApprovalEndDate;

	public String snApprovalComments;

	public String snSetUpUserName;

}
