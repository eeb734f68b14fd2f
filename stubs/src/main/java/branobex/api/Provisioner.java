// Stand-in for the host application's provisioner; not the real host.
package branobex.api;

import java.util.Map;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;

public class Provisioner {

    public Provisioner(BranoBexContext context) {
    }

    public ProvisioningProject compile(ProvisioningPlan plan, Map<String, Object> arguments) {
        return new ProvisioningProject(plan);
    }
}
