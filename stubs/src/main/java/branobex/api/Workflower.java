// Stand-in for the host application's workflow engine: runs a workflow at once, by its kind; not the real host.
package branobex.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import branobex.object.ApprovalItem;
import branobex.object.ApprovalSet;
import branobex.object.Attributes;
import branobex.object.Comment;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityEntitlement;
import branobex.object.IdentityRequest;
import branobex.object.IdentityRequestItem;
import branobex.object.Policy;
import branobex.object.ProvisioningPlan;
import branobex.object.QueryOptions;
import branobex.object.TaskResult;
import branobex.object.WorkItem;
import branobex.object.Workflow;
import branobex.object.WorkflowLaunch;
import branobex.object.WorkflowSummary;
import branobex.persistence.Sequencer;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.workflow.WorkflowCase;
import branobex.workflow.WorkflowContext;

public class Workflower {
    private static final String ACCESS_REQUEST = "accessRequest";
    private static final String VIOLATION_REVIEW = "violationReview";
    private static final String AUTO_APPROVE = "autoApprove";
    private static final String APPROVAL_STEP = "approve";
    private static final String END_STEP = "end";
    private static final String ASSIGNED_ROLES = "assignedRoles";
    private static final String TASK_ID = "externalTaskId";

    private final BranoBexContext context;

    public Workflower(BranoBexContext context) {
        this.context = context;
    }

    public WorkflowLaunch launch(WorkflowLaunch launch) throws GeneralException {
        String name = launch.getWorkflowRef() != null ? launch.getWorkflowRef() : launch.getWorkflowName();
        Workflow workflow = name == null ? null : context.getObjectByName(Workflow.class, name);
        if (workflow == null) {
            throw new GeneralException("No workflow named " + name);
        }
        Attributes<String, Object> variables = new Attributes<>();
        if (launch.getVariables() != null) {
            variables.putAll(launch.getVariables());
        }
        TaskResult result = new TaskResult();
        result.setName(launch.getCaseName() != null ? launch.getCaseName() : workflow.getName());
        result.setCompletionStatus(TaskResult.CompletionStatus.Success);
        context.saveObject(result);

        if (ACCESS_REQUEST.equals(workflow.getType())) {
            startAccessRequest(variables, result);
        } else if (VIOLATION_REVIEW.equals(workflow.getType())) {
            variables.put("policyViolations", findViolations(variables));
        } else if (AUTO_APPROVE.equals(workflow.getType())) {
            handApprovalsTo(identityNamed(variables.get("snSetUpUserName")), variables.get("identityRequestId"));
        }
        context.saveObject(result);

        launch.setTaskResult(result);
        launch.setWorkflowContext(new WorkflowContext(new WorkflowCase(), variables));
        return launch;
    }

    public void finish(WorkItem workItem) throws GeneralException {
        ApprovalSet approvalSet = workItem.getApprovalSet();
        List<ApprovalItem> approvalItems = approvalSet == null ? new ArrayList<>() : approvalSet.getItems();
        IdentityRequest request = workItem.getIdentityRequestId() == null ? null
                : context.getObjectByName(IdentityRequest.class, workItem.getIdentityRequestId());

        boolean undecided = false;
        for (ApprovalItem approvalItem : approvalItems) {
            List<IdentityRequestItem> named = pendingItemsNamedBy(request, approvalItem);
            if (approvalItem.getState() == WorkItem.State.Finished) {
                named.forEach(item -> item.setProvisioningState(IdentityRequestItem.ProvisioningState.Finished));
            } else if (approvalItem.getState() == WorkItem.State.Rejected) {
                named.forEach(item -> item.setProvisioningState(IdentityRequestItem.ProvisioningState.Failed));
            } else if (!named.isEmpty()) {
                undecided = true;
            }
        }
        if (undecided) {
            context.saveObject(workItem);
            if (request != null) {
                context.saveObject(request);
            }
            return;
        }
        if (request != null) {
            addApprovalSummary(request, workItem, approvalItems);
            if (request.getItems().stream().noneMatch(Workflower::isPending)) {
                complete(request);
            }
            context.saveObject(request);
        }
        context.removeObject(workItem);
    }

    public void reject(WorkItem workItem) throws GeneralException {
        ApprovalSet approvalSet = workItem.getApprovalSet();
        if (approvalSet != null) {
            approvalSet.getItems().forEach(ApprovalItem::reject);
        }
        finish(workItem);
    }

    private void startAccessRequest(Attributes<String, Object> variables, TaskResult result) throws GeneralException {
        ProvisioningPlan plan = (ProvisioningPlan) variables.get("plan");
        Identity target = plan != null && plan.getIdentity() != null ? plan.getIdentity()
                : identityNamed(variables.get("identityName"));
        if (target == null) {
            result.setCompletionStatus(TaskResult.CompletionStatus.Error);
            result.getMessages().add(new Message("No identity to request access for"));
            return;
        }

        IdentityRequest request = new IdentityRequest();
        request.setName(new Sequencer().generateId(context, request));
        request.setExecutionStatus("executing");
        request.setTargetId(target.getId());
        request.setTaskResultId(result.getId());
        ApprovalSet approvalSet = new ApprovalSet();
        Set<String> taskIds = new LinkedHashSet<>();
        if (plan != null) {
            if (plan.getProvisioningTargets() != null) {
                request.setAttribute("provisioningTargets", plan.getProvisioningTargets());
            }
            for (ProvisioningPlan.AccountRequest account : plan.getAccountRequests()) {
                Object taskId = account.getArgument(TASK_ID);
                if (taskId != null) {
                    taskIds.add(taskId.toString());
                }
                for (ProvisioningPlan.AttributeRequest attribute : account.getAttributeRequests()) {
                    IdentityRequestItem item = new IdentityRequestItem();
                    item.setName(attribute.getName());
                    item.setValue(attribute.getValue());
                    item.setOperation(attribute.getOperation());
                    item.setApplication(account.getApplication());
                    item.setProvisioningState(IdentityRequestItem.ProvisioningState.Pending);
                    if (attribute.getArguments() != null) {
                        attribute.getArguments().forEach(item::setAttribute);
                    }
                    if (taskId != null) {
                        item.setAttribute(TASK_ID, taskId);
                    }
                    request.add(item);
                    approvalSet.add(approvalItemFor(item, attribute.getDisplayValue(), account.getNativeIdentity()));
                }
            }
        }

        WorkflowSummary summary = new WorkflowSummary();
        summary.setInteractions(new ArrayList<>());
        if (request.getItems().isEmpty()) {
            request.setExecutionStatus("completed");
            summary.setStep(END_STEP);
        } else {
            summary.setStep(APPROVAL_STEP);
        }
        context.saveObject(request);
        if (!request.getItems().isEmpty()) {
            Identity launcher = identityNamed(variables.get("launcher"));
            saveApproval(request, target, launcher, approvalSet, taskIds);
        }
        variables.put("identityRequestId", request.getName());
        result.setAttribute("identityRequestId", request.getName());
        result.setAttribute("workflowSummary", summary);
    }

    private ApprovalItem approvalItemFor(IdentityRequestItem item, String displayValue, String nativeIdentity) {
        String value = item.getValue() == null ? null : item.getValue().toString();
        ApprovalItem approvalItem = new ApprovalItem();
        approvalItem.setApplication(item.getApplication());
        approvalItem.setValue(value);
        approvalItem.setDisplayValue(displayValue != null ? displayValue : value);
        approvalItem.setOperation(item.getOperation() == null ? null : item.getOperation().toString());
        approvalItem.setNativeIdentity(nativeIdentity);
        approvalItem.setState(WorkItem.State.Pending);
        approvalItem.setAttribute(TASK_ID, item.getAttribute(TASK_ID));
        return approvalItem;
    }

    private void saveApproval(IdentityRequest request, Identity target, Identity launcher, ApprovalSet approvalSet,
            Set<String> taskIds) throws GeneralException {
        WorkItem workItem = new WorkItem();
        workItem.setName(new Sequencer().generateId(context, workItem));
        workItem.setType(WorkItem.Type.Approval);
        workItem.setLevel(WorkItem.Level.Normal);
        workItem.setOwner(target.getManager() != null ? target.getManager() : launcher);
        workItem.setRequester(launcher);
        workItem.setTarget(target);
        workItem.setTargetClass(Identity.class.getName());
        workItem.setHandler(Workflower.class.getName());
        workItem.setIdentityRequestId(request.getName());
        String description = "Approval - Account Changes for User: " + target.getDisplayableName();
        workItem.setDescription(taskIds.isEmpty() ? description : description + " - " + String.join(", ", taskIds));
        Attributes<String, Object> attributes = new Attributes<>();
        attributes.put("identityRequestId", request.getName());
        attributes.put("identityDisplayName", target.getDisplayableName());
        attributes.put("identityName", target.getName());
        attributes.put("approvalSet", approvalSet);
        workItem.setAttributes(attributes);
        context.saveObject(workItem);
    }

    private void handApprovalsTo(Identity owner, Object identityRequestId) throws GeneralException {
        if (owner == null || identityRequestId == null) {
            return;
        }
        QueryOptions qo = new QueryOptions();
        qo.addFilter(Filter.eq("identityRequestId", identityRequestId.toString()));
        for (WorkItem workItem : context.getObjects(WorkItem.class, qo)) {
            if (workItem.getType() == WorkItem.Type.Approval) {
                workItem.setOwner(owner);
                context.saveObject(workItem);
            }
        }
    }

    private List<Map<String, Object>> findViolations(Attributes<String, Object> variables) throws GeneralException {
        ProvisioningPlan plan = (ProvisioningPlan) variables.get("plan");
        Identity identity = plan != null && plan.getIdentity() != null ? plan.getIdentity()
                : identityNamed(variables.get("identityName"));
        Set<String> roles = new LinkedHashSet<>();
        if (identity != null) {
            QueryOptions qo = new QueryOptions();
            qo.addFilter(Filter.eq("identity.id", identity.getId()));
            qo.addFilter(Filter.eq("name", ASSIGNED_ROLES));
            for (IdentityEntitlement assigned : context.getObjects(IdentityEntitlement.class, qo)) {
                roles.add(String.valueOf(assigned.getValue()));
            }
        }
        if (plan != null) {
            roles.removeAll(planRoles(plan, ProvisioningPlan.Operation.Remove));
            roles.addAll(planRoles(plan, ProvisioningPlan.Operation.Add));
        }

        List<Map<String, Object>> violations = new ArrayList<>();
        for (Policy policy : context.getObjects(Policy.class, null)) {
            if (policy.getConstraints() == null) {
                continue;
            }
            for (Policy.Constraint constraint : policy.getConstraints()) {
                List<String> left = held(constraint.getLeftBundles(), roles);
                List<String> right = held(constraint.getRightBundles(), roles);
                if (left.isEmpty() || right.isEmpty()) {
                    continue;
                }
                Map<String, Object> violation = new HashMap<>();
                violation.put("policyType", policy.getType());
                violation.put("policyName", policy.getName());
                violation.put("policyOwner", policy.getOwner() == null ? null : policy.getOwner().getName());
                violation.put("ruleName", constraint.getName());
                violation.put("description", policy.getDescription());
                violation.put("constraintDescription", constraint.getDescription());
                violation.put("leftBundles", left);
                violation.put("rightBundles", right);
                violations.add(violation);
            }
        }
        return violations;
    }

    private static Set<String> planRoles(ProvisioningPlan plan, ProvisioningPlan.Operation operation) {
        Set<String> roles = new LinkedHashSet<>();
        for (ProvisioningPlan.AccountRequest account : plan.getAccountRequests()) {
            for (ProvisioningPlan.AttributeRequest attribute : account.getAttributeRequests()) {
                if (ASSIGNED_ROLES.equals(attribute.getName()) && attribute.getValue() != null
                        && attribute.getOperation() == operation) {
                    roles.add(attribute.getValue().toString());
                }
            }
        }
        return roles;
    }

    private static List<String> held(List<String> bundles, Set<String> roles) {
        List<String> held = new ArrayList<>();
        if (bundles != null) {
            for (String bundle : bundles) {
                if (roles.contains(bundle)) {
                    held.add(bundle);
                }
            }
        }
        return held;
    }

    private static List<IdentityRequestItem> pendingItemsNamedBy(IdentityRequest request, ApprovalItem approvalItem) {
        List<IdentityRequestItem> byValue = new ArrayList<>();
        List<IdentityRequestItem> byTask = new ArrayList<>();
        if (request == null) {
            return byValue;
        }
        Object taskId = approvalItem.getAttribute(TASK_ID);
        for (IdentityRequestItem item : request.getItems()) {
            if (!isPending(item)) {
                continue;
            }
            String value = item.getValue() == null ? null : item.getValue().toString();
            String operation = item.getOperation() == null ? null : item.getOperation().toString();
            if (value != null && value.equals(approvalItem.getValue())
                    && Objects.equals(item.getApplication(), approvalItem.getApplication())
                    && Objects.equals(operation, approvalItem.getOperation())) {
                byValue.add(item);
            } else if (taskId != null && taskId.equals(item.getAttribute(TASK_ID))) {
                byTask.add(item);
            }
        }
        return byValue.isEmpty() ? byTask : byValue;
    }

    private static boolean isPending(IdentityRequestItem item) {
        return item.getProvisioningState() == IdentityRequestItem.ProvisioningState.Pending;
    }

    private void addApprovalSummary(IdentityRequest request, WorkItem workItem, List<ApprovalItem> approvalItems) {
        boolean approved = approvalItems.stream().anyMatch(i -> i.getState() == WorkItem.State.Finished);
        boolean rejected = approvalItems.stream().anyMatch(i -> i.getState() == WorkItem.State.Rejected);
        List<Comment> comments = new ArrayList<>();
        for (ApprovalItem approvalItem : approvalItems) {
            if (approvalItem.getComments() != null) {
                comments.addAll(approvalItem.getComments());
            }
        }
        WorkflowSummary.ApprovalSummary summary = new WorkflowSummary.ApprovalSummary();
        summary.setWorkItemId(workItem.getId());
        summary.setWorkItemType(workItem.getType());
        summary.setOwner(workItem.getOwner() == null ? null : workItem.getOwner().getName());
        summary.setState(rejected && !approved ? WorkItem.State.Rejected : WorkItem.State.Finished);
        summary.setApprovalSet(workItem.getApprovalSet());
        summary.setComments(comments);
        List<WorkflowSummary.ApprovalSummary> summaries = new ArrayList<>();
        if (request.getApprovalSummaries() != null) {
            summaries.addAll(request.getApprovalSummaries());
        }
        summaries.add(summary);
        request.setAttribute("approvalSummaries", summaries);
    }

    private void complete(IdentityRequest request) throws GeneralException {
        request.setExecutionStatus("completed");
        TaskResult result = request.getTaskResultId() == null ? null
                : context.getObjectById(TaskResult.class, request.getTaskResultId());
        if (result != null && result.getAttribute("workflowSummary") instanceof WorkflowSummary) {
            ((WorkflowSummary) result.getAttribute("workflowSummary")).setStep(END_STEP);
            context.saveObject(result);
        }
    }

    private Identity identityNamed(Object name) throws GeneralException {
        return name == null ? null : context.getObjectByName(Identity.class, name.toString());
    }
}
