// Stand-in for the host application's access request item; not the real host.
package branobex.object;

public class IdentityRequestItem extends BranoBexObject {
    public enum ProvisioningState {
        Pending,
        Finished,
        Failed
    }

    private Object value;
    private ProvisioningPlan.Operation operation;
    private String application;
    private ProvisioningState provisioningState;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ProvisioningPlan.Operation getOperation() {
        return operation;
    }

    public void setOperation(ProvisioningPlan.Operation operation) {
        this.operation = operation;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public ProvisioningState getProvisioningState() {
        return provisioningState;
    }

    public void setProvisioningState(ProvisioningState provisioningState) {
        this.provisioningState = provisioningState;
    }
}
