/*
 * Copies an Access into a body that can also carry provisioning targets and a multi-account flag.
 */
package branobex.rest.model;

import java.util.List;

/**
 * Populates the AccessBody from an access received in a ServiceNow request.
 */
public class AccessBody {
	public String comments;
	public String application;
	public String atribute;
	public String id;
	public String name;
	public String displayName;
	public String type;
	public String value;
	public String selected;
	public List<ProvisioningTarget> accounts;
	public String multiAccount;
	public String description;

	/**
	 * Copies all ten fields of the given Access; accounts and multiAccount are not set here and
	 * stay null, and a null access throws NullPointerException.
	 */
	public AccessBody(Access access) {
		this.comments = access.comments;
		this.application = access.application;
		this.atribute = access.atribute;
		this.id = access.id;
		this.name = access.name;
		this.displayName = access.displayName;
		this.type = access.type;
		this.value = access.value;
		this.selected = access.selected;
		this.description = access.description;
	}
}
