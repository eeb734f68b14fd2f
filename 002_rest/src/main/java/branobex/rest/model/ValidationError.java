/*
 * Describes one validation error or warning, along with the policy, constraint and owner details
 * behind it, bound to the ValidationError XML root.
 */
package branobex.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "ValidationError" )
public class ValidationError {
	public String type;
	public String message;
	/**
	 * Being a primitive, this is false unless set, whereas the other fields default to null.
	 */
	public boolean isWarning;
	public String policyName;
	public String policyType;
	public String compensatingControl;
	public String constraintDescription;
	public String constraintWeight;
	public String constraint;
	public String constraintPolicy;
	public String remediationAdvice;
	public String policyViolationOwnerType;
	public String policyViolationOwner;
	public String policyOwner;
	public List<String> violatedItems;
}
