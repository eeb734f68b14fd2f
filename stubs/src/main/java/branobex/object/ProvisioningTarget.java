// Stand-in for the host application's account choice for a role assignment; not the real host.
package branobex.object;

import java.util.List;

public class ProvisioningTarget {
    private final Bundle role;
    private String assignmentId;
    private List<AccountSelection> accountSelections;

    public ProvisioningTarget(Bundle role) {
        this.role = role;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public void setAccountSelections(List<AccountSelection> accountSelections) {
        this.accountSelections = accountSelections;
    }
}
