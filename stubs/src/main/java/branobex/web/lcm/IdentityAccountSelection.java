// Stand-in for the host application's account choice offered for one identity; not the real host.
package branobex.web.lcm;

import java.util.ArrayList;
import java.util.List;

public class IdentityAccountSelection {
    private final String identityId;
    private final List<ProvisioningTarget> provisioningTargets = new ArrayList<>();

    public IdentityAccountSelection(String identityId) {
        this.identityId = identityId;
    }

    public List<ProvisioningTarget> getProvisioningTargets() {
        return provisioningTargets;
    }

    public static class ProvisioningTarget {
        private final String applicationId;
        private final String applicationName;
        private final List<AccountInfo> accountInfos = new ArrayList<>();

        public ProvisioningTarget(String applicationId, String applicationName) {
            this.applicationId = applicationId;
            this.applicationName = applicationName;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getApplicationName() {
            return applicationName;
        }

        public List<AccountInfo> getAccountInfos() {
            return accountInfos;
        }

        public static class AccountInfo {
            private final String displayName;
            private final String nativeIdentity;
            private final String existingAssignment;

            public AccountInfo(String displayName, String nativeIdentity, String existingAssignment) {
                this.displayName = displayName;
                this.nativeIdentity = nativeIdentity;
                this.existingAssignment = existingAssignment;
            }

            public String getDisplayName() {
                return displayName;
            }

            public String getNativeIdentity() {
                return nativeIdentity;
            }

            public String getExistingAssignment() {
                return existingAssignment;
            }
        }
    }
}
