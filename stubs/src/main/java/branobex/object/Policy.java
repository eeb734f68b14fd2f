// Stand-in for the host application's separation-of-duties policy; not the real host.
package branobex.object;

import java.util.List;

public class Policy extends BranoBexObject {
    private String type;
    private String description;
    private Identity owner;
    private Identity violationOwner;
    private ViolationOwnerType violationOwnerType;
    private List<Constraint> constraints;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Identity getOwner() {
        return owner;
    }

    public void setOwner(Identity owner) {
        this.owner = owner;
    }

    public Identity getViolationOwner() {
        return violationOwner;
    }

    public void setViolationOwner(Identity violationOwner) {
        this.violationOwner = violationOwner;
    }

    public ViolationOwnerType getViolationOwnerType() {
        return violationOwnerType;
    }

    public void setViolationOwnerType(ViolationOwnerType violationOwnerType) {
        this.violationOwnerType = violationOwnerType;
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(List<Constraint> constraints) {
        this.constraints = constraints;
    }

    public enum ViolationOwnerType {
        None, Identity, Manager
    }

    public static class Constraint {
        private String name;
        private String description;
        private int weight;
        private String compensatingControl;
        private String remediationAdvice;
        private List<String> leftBundles;
        private List<String> rightBundles;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public String getCompensatingControl() {
            return compensatingControl;
        }

        public void setCompensatingControl(String compensatingControl) {
            this.compensatingControl = compensatingControl;
        }

        public String getRemediationAdvice() {
            return remediationAdvice;
        }

        public void setRemediationAdvice(String remediationAdvice) {
            this.remediationAdvice = remediationAdvice;
        }

        public List<String> getLeftBundles() {
            return leftBundles;
        }

        public void setLeftBundles(List<String> leftBundles) {
            this.leftBundles = leftBundles;
        }

        public List<String> getRightBundles() {
            return rightBundles;
        }

        public void setRightBundles(List<String> rightBundles) {
            this.rightBundles = rightBundles;
        }
    }
}
