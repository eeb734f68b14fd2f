// Stand-in for the host application's policy violation; not the real host.
package branobex.object;

import java.util.List;

public class PolicyViolation {
    private Identity owner;
    private String policyName;
    private String constraintName;
    private String description;
    private List<String> leftBundles;
    private List<String> rightBundles;

    public void setOwner(Identity owner) {
        this.owner = owner;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLeftBundles(List<String> leftBundles) {
        this.leftBundles = leftBundles;
    }

    public void setRightBundles(List<String> rightBundles) {
        this.rightBundles = rightBundles;
    }
}
