/*
 * Carries, as public string fields, the details of an access request: the identity, the access
 * asked for, start and end dates, and request and task identifiers. It also holds lists of
 * approvals and selected accounts. JAXB's XmlRootElement names the root element used for XML
 * binding.
 */
package branobex.rest.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request body received from ServiceNow integration which is helpful to create Identity AccessRequest.
 */
@XmlRootElement(name = "CreateAccessRequestBody")
public class CreateAccessRequestBody {
	public String accessName;
	public String accessType;
	public String action;
	public String application;
	public String attribute;
	public String comments;
	/**
	 * Dates are kept as raw strings, with no parsing or format check here.
	 */
	public String enddate;
	public String identityAttributeName;
	public String identityName;
	public String reqId;
	public String snClientId;
	public String snOpenedBy;
	public String snSetUpUserName;
	public String startdate;
	public String taskId;
	public String value;
	public String workflowName;
	/**
	 * Both lists stay null unless the input or a caller sets them, so check before iterating.
	 */
	public ArrayList<SnApproval> snApprovalInfo;
	public ArrayList<SelectedAccount> selectedAccounts;

	@Override
	public String toString() {
		// Lists render through their elements' toString, so SelectedAccount entries print field by
		// field.
		return "CreateAccessRequestBody{" +
				"accessName='" + accessName + '\'' +
				", accessType='" + accessType + '\'' +
				", action='" + action + '\'' +
				", application='" + application + '\'' +
				", attribute='" + attribute + '\'' +
				", comments='" + comments + '\'' +
				", enddate='" + enddate + '\'' +
				", identityAttributeName='" + identityAttributeName + '\'' +
				", identityName='" + identityName + '\'' +
				", reqId='" + reqId + '\'' +
				", snClientId='" + snClientId + '\'' +
				", snOpenedBy='" + snOpenedBy + '\'' +
				", snSetUpUserName='" + snSetUpUserName + '\'' +
				", startdate='" + startdate + '\'' +
				", taskId='" + taskId + '\'' +
				", value='" + value + '\'' +
				", workflowName='" + workflowName + '\'' +
				", snApprovalInfo=" + snApprovalInfo +
				", selectedAccounts=" + selectedAccounts +
				'}';
	}
}
