// Stand-in for the host application's compiled provisioning plan; not the real host.
package branobex.object;

public class ProvisioningProject {
    private final ProvisioningPlan plan;

    public ProvisioningProject(ProvisioningPlan plan) {
        this.plan = plan;
    }

    public ProvisioningPlan getPlan() {
        return plan;
    }
}
