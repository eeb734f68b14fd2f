// Stand-in for the host application's renderer of policy violation details; not the real host.
package branobex.api;

import java.util.Locale;
import java.util.TimeZone;

import branobex.object.Policy;
import branobex.object.PolicyViolation;
import branobex.tools.GeneralException;

public class ViolationDetailer {
    private final Policy policy;
    private final Policy.Constraint constraint;

    /**
     * The locale and time zone are ignored in this stub; the policy is found by name and the
     * constraint by exact name, and each is null when not found.
     */
    public ViolationDetailer(BranoBexContext context, PolicyViolation violation, Locale locale, TimeZone timeZone)
            throws GeneralException {
        policy = violation.getPolicyName() == null ? null
                : context.getObjectByName(Policy.class, violation.getPolicyName());
        Policy.Constraint found = null;
        if (policy != null && policy.getConstraints() != null) {
            for (Policy.Constraint c : policy.getConstraints()) {
                if (c.getName() != null && c.getName().equals(violation.getConstraintName())) {
                    found = c;
                    break;
                }
            }
        }
        constraint = found;
    }

    public Policy getPolicy() {
        return policy;
    }

    public String getPolicyName() {
        return policy == null ? null : policy.getName();
    }

    public String getConstraintPolicy() {
        return getPolicyName();
    }

    public String getConstraint() {
        return constraint == null ? null : constraint.getName();
    }

    public String getConstraintDescription() {
        return constraint == null ? null : constraint.getDescription();
    }

    public String getConstraintWeight() {
        return constraint == null ? null : String.valueOf(constraint.getWeight());
    }

    public String getCompensatingControl() {
        return constraint == null ? null : constraint.getCompensatingControl();
    }

    public String getRemediationAdvice() {
        return constraint == null ? null : constraint.getRemediationAdvice();
    }
}
