/*
 * One account chosen for a request, identified by application and native identity, and bound to
 * the selectedAccounts XML element.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "selectedAccounts")
public class SelectedAccount {
	public String accountDisplayName;
	public String accountNativeIdentity;
	public String applicationId;
	public String applicationName;
	public String selection;

	/**
	 * Each field prints inside quotes, with null shown as null, and this output is what appears
	 * for entries in CreateAccessRequestBody's toString.
	 */
	@Override
	public String toString() {
		return "SelectedAccounts{" +
				"accountDisplayName='" + accountDisplayName + '\'' +
				", accountNativeIdentity='" + accountNativeIdentity + '\'' +
				", applicationId='" + applicationId + '\'' +
				", applicationName='" + applicationName + '\'' +
				", selection='" + selection + '\'' +
				'}';
	}
}
