/*
 * Batch form of the access request: identity and request fields appear once, and each entry in
 * items holds one access request's details.
 */
package branobex.rest.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * No name is given, so JAXB uses the decapitalised class name as the root element.
 */
@XmlRootElement
public class CreateMultipleAccessRequestsBody {

	public String identityName;
	
	public String identityAttributeName;

	public String snOpenedBy;
	
	public String snSetUpUserName;

	
	public String workflowName;

	public String isApprovedInSN;

	public String reqId;

	public ArrayList<CreateAccessRequestBody> items;
}
