/*
 * Groups context, access request id and body, account request and plan; Lombok generates a
 * builder, accessors, equals, hashCode and toString.
 */
package branobex.rest.model;

import lombok.Builder;
import lombok.Data;
import branobex.api.BranoBexContext;
import branobex.object.ProvisioningPlan;

@Builder
@Data
public class AutoApprovalWorkflowConfig {
    private BranoBexContext context;
    private String accessRequestId;
    private CreateAccessRequestBody accessRequest;
    private ProvisioningPlan.AccountRequest accountRequest;
    private ProvisioningPlan plan;
}
