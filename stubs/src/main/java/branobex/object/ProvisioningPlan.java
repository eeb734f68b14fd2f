// Stand-in for the host application's provisioning plan (the changes asked for one identity); not the real host.
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class ProvisioningPlan {
    public enum Operation {
        Add,
        Remove
    }

    public enum ObjectOperation {
        Modify
    }

    private Identity identity;
    private final List<AccountRequest> accountRequests = new ArrayList<>();
    private List<ProvisioningTarget> provisioningTargets;

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public List<AccountRequest> getAccountRequests() {
        return accountRequests;
    }

    public void add(AccountRequest accountRequest) {
        accountRequests.add(accountRequest);
    }

    public List<ProvisioningTarget> getProvisioningTargets() {
        return provisioningTargets;
    }

    public void setProvisioningTargets(List<ProvisioningTarget> provisioningTargets) {
        this.provisioningTargets = provisioningTargets;
    }

    @Override
    public String toString() {
        return "ProvisioningPlan{identity=" + (identity == null ? null : identity.getName())
                + ", accountRequests=" + accountRequests + "}";
    }

    public static class AccountRequest {
        public enum Operation {
            Modify
        }

        private String application;
        private String operation;
        private String nativeIdentity;
        private Attributes<String, Object> arguments;
        private final List<AttributeRequest> attributeRequests = new ArrayList<>();

        public String getApplication() {
            return application;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        public void setOperation(Operation operation) {
            this.operation = operation == null ? null : operation.name();
        }

        public void setOp(ObjectOperation op) {
            this.operation = op == null ? null : op.name();
        }

        public String getNativeIdentity() {
            return nativeIdentity;
        }

        public void setNativeIdentity(String nativeIdentity) {
            this.nativeIdentity = nativeIdentity;
        }

        public void setArguments(Attributes<String, Object> arguments) {
            this.arguments = arguments;
        }

        public Object getArgument(String name) {
            return arguments == null ? null : arguments.get(name);
        }

        public List<AttributeRequest> getAttributeRequests() {
            return attributeRequests;
        }

        public void add(AttributeRequest attributeRequest) {
            attributeRequests.add(attributeRequest);
        }

        @Override
        public String toString() {
            return "AccountRequest{application=" + application + ", operation=" + operation
                    + ", nativeIdentity=" + nativeIdentity + ", arguments=" + arguments
                    + ", attributeRequests=" + attributeRequests + "}";
        }
    }

    public static class AttributeRequest {
        private String name;
        private Object value;
        private String displayValue;
        private ProvisioningPlan.Operation operation;
        private Attributes<String, Object> arguments;
        private String assignmentId;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getDisplayValue() {
            return displayValue;
        }

        public void setDisplayValue(String displayValue) {
            this.displayValue = displayValue;
        }

        public ProvisioningPlan.Operation getOperation() {
            return operation;
        }

        public void setOperation(ProvisioningPlan.Operation operation) {
            this.operation = operation;
        }

        public void setOp(ProvisioningPlan.Operation op) {
            this.operation = op;
        }

        public Attributes<String, Object> getArguments() {
            return arguments;
        }

        public void setArguments(Attributes<String, Object> arguments) {
            this.arguments = arguments;
        }

        public void setAssignmentId(String assignmentId) {
            this.assignmentId = assignmentId;
        }

        @Override
        public String toString() {
            return "AttributeRequest{name=" + name + ", operation=" + operation + ", value=" + value
                    + ", displayValue=" + displayValue + ", arguments=" + arguments
                    + ", assignmentId=" + assignmentId + "}";
        }
    }
}
