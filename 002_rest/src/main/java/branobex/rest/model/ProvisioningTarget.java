/*
 * Holds an application's id and name together with the account infos targeted on it; values are
 * set once in the constructor and exposed only through getters.
 */
package branobex.rest.model;

import java.util.List;

import branobex.web.lcm.IdentityAccountSelection;

/**
 * Application and its account infos targeted by a requested access.
 */
public class ProvisioningTarget {
	private String applicationId;
	private String applicationName;
	/**
	 * AccountInfo belongs to the ProvisioningTarget nested in IdentityAccountSelection, a
	 * different type from this class despite the same simple name; the list is kept by reference
	 * as passed.
	 */
	private List<IdentityAccountSelection.ProvisioningTarget.AccountInfo> accountInfos;

	/**
	 * The id parameter becomes applicationId, and since no argument is checked, nulls are stored
	 * as they are.
	 */
	public ProvisioningTarget(String id, String applicationName, List<IdentityAccountSelection.ProvisioningTarget.AccountInfo> accountInfos) {
		this.applicationId = id;
		this.applicationName = applicationName;
		this.accountInfos = accountInfos;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public List<IdentityAccountSelection.ProvisioningTarget.AccountInfo> getAccountInfos() {
		return accountInfos;
	}

	@Override
	public String toString() {
		return "ProvisioningTarget{" +
				"applicationId='" + applicationId + '\'' +
				", applicationName='" + applicationName + '\'' +
				", accountInfos=" + accountInfos +
				'}';
	}
}
