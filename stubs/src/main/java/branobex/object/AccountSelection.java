// Stand-in for the host application's chosen account on one application; not the real host.
package branobex.object;

public class AccountSelection {
    private String applicationName;
    private String applicationId;
    private String selection;

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public static class AccountInfo {
        private String displayName;
        private String nativeIdentity;

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setNativeIdentity(String nativeIdentity) {
            this.nativeIdentity = nativeIdentity;
        }
    }
}
