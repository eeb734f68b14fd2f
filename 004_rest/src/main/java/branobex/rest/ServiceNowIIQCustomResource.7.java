package branobex.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import branobex.api.Provisioner;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.api.ViolationDetailer;
import branobex.api.Workflower;
import branobex.authorization.Authorizer;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityEntitlement;
import branobex.object.IdentityRequest;
import branobex.object.IdentityRequestItem;
import branobex.object.ManagedAttribute;
import branobex.object.PolicyViolation;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;
import branobex.object.QueryOptions;
import branobex.object.Workflow;
import branobex.object.WorkflowLaunch;
import branobex.rest.model.SelectedAccount;
import branobex.rest.model.ValidationBody;
import branobex.rest.model.ValidationError;
import branobex.rest.model.ValidationResponse;
import branobex.tools.GeneralException;
import branobex.tools.Util;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(
    name = "bearerAuth",
    type = SecuritySchemeType.HTTP,
    scheme = "bearer",
    description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token"
)
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {
    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);


    @POST
    @Path("/getValidation")
    @Operation(description = "Validating an access request from the ServiceNow to IIQ",
            summary = "Validate request from ServiceNow",
            responses = {
                    @ApiResponse(description = "Result of the validation - success or error (possible errors: IDENTITY_ERROR, ROLE_ERROR, ENTITLEMENT_ERROR, ADVANCED_POLICY_ERROR, POLICY_ERROR)",
                            content = @Content(schema = @Schema(implementation = ValidationResponse.class)))
            },
            requestBody = @RequestBody(required = true,
                    description = "`map` property includes data about the requesting items, depending on the type different attributes are required",
                    content = @Content(schema = @Schema(implementation = ValidationBody.class)))
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes("application/json")
    @Produces("application/json")
    public ValidationResponse getAddRemoveValidation(Map params) throws GeneralException, JSONException {
        // Authorization runs before anything else, so a caller without the
        // "FullAccessServiceNowServiceCatalog" right is rejected before any lookup, search or
        // workflow launch happens.
        authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});
        ValidationResponse validationResponse = new ValidationResponse();
        validationResponse.status = "SUCCESS";
        List<ValidationError> validationErrors = new ArrayList<>();
        validationResponse.errors = validationErrors;
        List<Map> map = null;
        List<Map> removeMap = null;
        Identity identity = null;
        String identityId = null;
        // The keys "identityName", "identityAttributeName", "lcmWorkflow", "map" and "removeMap"
        // are read with toString() directly, so the request body must contain every one of them or
        // the call fails with a NullPointerException.
        String identityName = params.get("identityName").toString();
        String identityAttributeName = params.get("identityAttributeName").toString();
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        String lcmWorkflowName = params.get("lcmWorkflow").toString();
        boolean lcmIsValid = false;
        boolean lcmPolicyIsValid = true;
        Workflow lcmWorkflow = null;
        String sodPolicyScheme = "";
        // The LCM workflow is only used to read its "policyScheme" variable. That initializer
        // value decides further down whether separation-of-duties violations are reported as
        // errors, as warnings or not at all.
        if (lcmWorkflowName != null) {
            lcmWorkflow = context.getObjectByName(Workflow.class, lcmWorkflowName);
            if (lcmWorkflow != null) {
                List<Workflow.Variable> vars = lcmWorkflow.getVariableDefinitions();
                if (vars != null) {
                    for (Workflow.Variable variable : vars) {
                        if (variable.getName().equals("policyScheme")) {
                            sodPolicyScheme = variable.getInitializer();
                            break;
                        }
                    }
                    // An empty scheme marks the workflow as misconfigured. The same happens when
                    // the workflow has no variable definitions at all. If the workflow is not
                    // found, lcmIsValid stays false while lcmPolicyIsValid stays true, which
                    // produces the "doesn't exist" error below.
                    if (sodPolicyScheme.isEmpty()) {
                        lcmPolicyIsValid = false;
                    } else {
                        lcmIsValid = true;
                    }
                }
                else {
                    lcmPolicyIsValid = false;
                }
            }
        }
        logger.debug("*Request Validation started* ");
        // The literal string "false" is the client's way of saying there are no items to add or
        // remove. Any other value is cast to a list of item maps.
        if (!params.get("map").toString().equals("false")) {
            map = (List) params.get("map");
        }
        if (!params.get("removeMap").toString().equals("false")) {
            removeMap = (List) params.get("removeMap");
        }
        // The identity is looked up by whichever attribute the caller names. Only the "id" column
        // is projected, and the first match wins if several identities share the value.
        if (identityName != null && identityAttributeName != null) {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(identityAttributeName, identityName));
            Iterator itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "id");
            if (itIdentitySearh.hasNext()) {
                identityId = (String) ((Object[]) itIdentitySearh.next())[0];
            }
        }
        if (identityId != null) {
            identity = context.getObjectById(Identity.class, identityId);
            // From here on, identityName holds the identity's real name instead of the searched
            // attribute value. The entitlement query below filters on "identity.name" and depends
            // on this.
            identityName = identity.getName();
        }
        // The checks are exclusive and run in order: missing identity, then misconfigured
        // workflow, then missing workflow. Only the first failing check is reported, and in that
        // case no access or policy checks run.
        if (null == identity) {
            String identityErrorMessage = "The Identity " + identityName + " is not available in BranoBex IdentityIQ. Please check with administrator...";
            ValidationError identityError = new ValidationError();
            identityError.type = "IDENTITY_ERROR";
            identityError.message = identityErrorMessage;

            validationErrors.add(identityError);
            validationResponse.status = "ERROR";
        } else if (!lcmPolicyIsValid) {
            String bpVariableErrorMessage = "The Business Process '" + lcmWorkflowName + "' you have set in your ServiceNow tenant, is not correctly set in IdentityIQ, please check your setup!";
            ValidationError workflowVariablesError = new ValidationError();
            workflowVariablesError.type = "WORKFLOW_ERROR";
            workflowVariablesError.message = bpVariableErrorMessage;

            validationErrors.add(workflowVariablesError);
            validationResponse.status = "ERROR";
        } else if (!lcmIsValid) {
            String bpErrorMessage = "The Business Process '" + lcmWorkflowName + "' you have set in your ServiceNow tenant, doesn't exist in IdentityIQ, please check your setup!";
            ValidationError workflowError = new ValidationError();
            workflowError.type = "WORKFLOW_ERROR";
            workflowError.message = bpErrorMessage;

            validationErrors.add(workflowError);
            validationResponse.status = "ERROR";
        } else {
            List<String> listAssignedEntitlement = new ArrayList<String>();
            if (map != null) {
                for (int i = 0; i < map.size(); i++) {
                    String accessType = map.get(i).get("type").toString();
                    String accessName = map.get(i).get("name").toString();
                    String accessId = map.get(i).get("id").toString().trim();
                    // An item whose type is "Role" is matched by name against the identity's
                    // "assignedRoles" entitlements. Every other type is treated as an entitlement
                    // and matched by ManagedAttribute id.
                    if (accessType.equals("Role")) {
                        //Check if role is already assigned
                        logger.debug("* Validation if role is assigned* ");
                        QueryOptions qon = new QueryOptions();
                        qon.addFilter(Filter.eq("identity.id", identity.getId()));
                        qon.addFilter(Filter.eq("name", "assignedRoles"));
                        List<IdentityEntitlement> idRoles = context.getObjects(IdentityEntitlement.class, qon);
                        if (idRoles != null) {
                            for (IdentityEntitlement idbndl : idRoles) {
                                if (accessName.equals(idbndl.getValue())) {
                                    String roleNameString = "";
                                    // The display name is preferred when it holds non-blank text.
                                    // Otherwise the raw role value is used in the message.
                                    if (idbndl.getDisplayName() != null && !idbndl.getDisplayName().isEmpty() && !idbndl.getDisplayName().trim().isEmpty()) {
                                        roleNameString = idbndl.getDisplayName();
                                    } else {
                                        roleNameString = idbndl.getValue().toString();
                                    }
                                    String roleErrorMessage = "The role " + roleNameString + " you have selected is already assigned.";
                                    ValidationError roleError = new ValidationError();
                                    roleError.type = "ROLE_ERROR";
                                    roleError.message = roleErrorMessage;
                                    validationErrors.add(roleError);
                                    validationResponse.status = "ERROR";
                                    logger.debug(roleErrorMessage);
                                    // This break only leaves the loop over the identity's roles.
                                    // The result is at most one error for each requested role, and
                                    // the remaining requested items are still checked.
                                    break;
                                }
                            }
                        }
                    } else {
                        //Check if entitlement is already assigned
                        QueryOptions qoe = new QueryOptions();
                        qoe.addFilter(Filter.eq("identity.name", identityName));
                        qoe.addFilter(Filter.eq("type", "Entitlement"));
                        List<IdentityEntitlement> idEntitlements = context.getObjects(IdentityEntitlement.class, qoe);
                        if (idEntitlements != null) {
                            for (IdentityEntitlement idEnt : idEntitlements) {
                                QueryOptions qom = new QueryOptions();
                                // Each of the identity's entitlements is resolved to its
                                // ManagedAttribute by value and application name. That
                                // ManagedAttribute id is then compared with the requested "id".
                                qom.addFilter(Filter.eq("value", idEnt.getValue()));
                                qom.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
                                List<ManagedAttribute> idenEntitlement = context.getObjects(ManagedAttribute.class, qom);
                                for (ManagedAttribute singleEnt : idenEntitlement) {
                                    // An entitlement counts as already assigned only if it is
                                    // present on all of the identity's accounts. An entitlement
                                    // held by only some accounts passes, so it can still be
                                    // requested for another account.
                                    if (isAccessAssignedToAllAccounts(identity.getId(),singleEnt.getId()) && accessId.equals(singleEnt.getId())) {
                                        String displayName = getEntitlementDisplayNameById(context, singleEnt.getId());
                                        String entitlementErrorMessage = "The entitlement " + displayName + " you have selected is already assigned.";
                                        ValidationError entitlementError = new ValidationError();
                                        entitlementError.type = "ENTITLEMENT_ERROR";
                                        entitlementError.message = entitlementErrorMessage;

                                        validationErrors.add(entitlementError);
                                        validationResponse.status = "ERROR";
                                        logger.debug(entitlementErrorMessage);
                                        // This break leaves only the ManagedAttribute loop. The
                                        // outer loop over the identity's entitlements keeps going,
                                        // so the same requested id can be reported more than once
                                        // if it matches several entitlement rows.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Only identity requests for this identity that are still in "executing" status count
            // as pending. Completed or rejected requests never block a new request.
            QueryOptions qoReq = new QueryOptions();
            qoReq.addFilter(Filter.eq("IdentityRequest.targetId", identity.getId()));
            qoReq.addFilter(Filter.eq("IdentityRequest.executionStatus", "executing"));
            //Check if access is already requested same access
            List<IdentityRequest> idReqs = context.getObjects(IdentityRequest.class, qoReq);
            for (IdentityRequest idReq : idReqs) {
                List<IdentityRequestItem> reqItems = idReq.getItems();
                for (IdentityRequestItem reqItem : reqItems) {
                    if (map != null && map instanceof List) {
                        for (int i = 0; i < map.size(); i++) {
                            String accessType = map.get(i).get("type").toString();
                            String accessName = map.get(i).get("name").toString();
                            if (accessType.equals("Role")) {
                                if (reqItem.getValue() != null) {
                                    String reqItemValue = reqItem.getValue().toString();
                                    if (null != reqItemValue && reqItemValue.equals(accessName)) {
                                        // Pending items in "map" conflict only with pending "Add"
                                        // operations, and items in "removeMap" conflict only with
                                        // pending "Remove" operations. A pending removal therefore
                                        // does not block a new add of the same access.
                                        if (reqItem.getOperation().toString().equals("Add")) {
                                            String displayName = getRoleDisplayNameByName(context, accessName);
                                            String pendingRoleErrorMessage = "The role " + displayName + " you have selected has already been requested in a pending access request. Access Request Id: " + idReq.getName();
                                            ValidationError roleError = new ValidationError();
                                            roleError.type = "ROLE_ERROR";
                                            roleError.message = pendingRoleErrorMessage;

                                            validationErrors.add(roleError);
                                            validationResponse.status = "ERROR";
                                            logger.debug(pendingRoleErrorMessage);
                                            // The break stops scanning the requested items for
                                            // this request item once the first conflict is found.
                                            // Other request items and other pending requests are
                                            // still checked.
                                            break;
                                        }
                                    }
                                }

                            } else {
                                // The attribute key is read as "atribute", so clients must send it
                                // under exactly that spelling.
                                String attribute = map.get(i).get("atribute").toString();
                                String value = map.get(i).get("value").toString();
                                String application = map.get(i).get("application").toString();
                                String reqItemValue = null;
                                if (reqItem.getValue() != null) {
                                    reqItemValue = reqItem.getValue().toString();
                                }
                                String reqItemName = null;
                                if (reqItem.getName() != null) {
                                    reqItemName = reqItem.getName();
                                }
                                // A pending entitlement matches only when its value, attribute
                                // name and application name all equal the requested ones.
                                if (null != reqItemValue && reqItemValue.equals(value) && null != reqItemName && reqItemName.equals(attribute) && reqItem.getApplication().equals(application)) {
                                    if (reqItem.getOperation().toString().equals("Add")) {
                                        String displayName = getEntitlementDisplayNameByName(context, value, application);
                                        String pendingEntitlementErrorMessage = "The entitlement " + displayName + " you have selected has already been requested in a pending access request. Access Request Id: " + idReq.getName();
                                        ValidationError entitlementError = new ValidationError();
                                        entitlementError.type = "ENTITLEMENT_ERROR";
                                        entitlementError.message = pendingEntitlementErrorMessage;

                                        validationErrors.add(entitlementError);
                                        validationResponse.status = "ERROR";
                                        logger.debug(pendingEntitlementErrorMessage);
                                        break;
                                    }

                                }

                            }

                        }
                    }
                    if (removeMap != null && removeMap instanceof List) {
                        for (int j = 0; j < removeMap.size(); j++) {
                            String accessType = removeMap.get(j).get("type").toString();
                            String accessName = removeMap.get(j).get("name").toString();
                            if (accessType.equals("Role")) {
                                if (reqItem.getValue() != null) {
                                    String reqItemValue = reqItem.getValue().toString();
                                    if (null != reqItemValue && reqItemValue.equals(accessName)) {
                                        if (reqItem.getOperation().toString().equals("Remove")) {
                                            String displayName = getRoleDisplayNameByName(context, accessName);
                                            String pendingRemoveRoleErrorMessage = "The role " + displayName + " you have selected has already been requested in a pending access removal request. Access Request Id: " + idReq.getName();
                                            ValidationError roleError = new ValidationError();
                                            roleError.type = "ROLE_ERROR";
                                            roleError.message = pendingRemoveRoleErrorMessage;

                                            validationErrors.add(roleError);
                                            validationResponse.status = "ERROR";
                                            logger.debug(pendingRemoveRoleErrorMessage);

                                            break;
                                        }
                                    }
                                }
                            } else {
                                String attribute = removeMap.get(j).get("atribute").toString();
                                String value = removeMap.get(j).get("value").toString();
                                String application = removeMap.get(j).get("application").toString();
                                String reqItemValue = null;
                                if (reqItem.getValue() != null) {
                                    reqItemValue = reqItem.getValue().toString();
                                }
                                String reqItemName = null;
                                if (reqItem.getName() != null) {
                                    reqItemName = reqItem.getName();
                                }
                                if (null != reqItemValue && reqItemValue.equals(value) && null != reqItemName && reqItemName.equals(attribute) && reqItem.getApplication().equals(application)) {
                                    if (reqItem.getOperation().toString().equals("Remove")) {
                                        String displayName = getEntitlementDisplayNameByName(context, value, application);
                                        String pendingRemoveEntitlementErrorMessage = "The entitlement " + displayName + " you have selected has already been requested in a pending access removal request. Access Request Id: " + idReq.getName();
                                        ValidationError entitlementError = new ValidationError();
                                        entitlementError.type = "ENTITLEMENT_ERROR";
                                        entitlementError.message = pendingRemoveEntitlementErrorMessage;

                                        validationErrors.add(entitlementError);
                                        validationResponse.status = "ERROR";
                                        logger.debug(pendingRemoveEntitlementErrorMessage);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // One plan holds both the additions and the removals. This lets the policy check below
            // see the combined effect of the whole request rather than each item alone.
            ProvisioningPlan plan = new ProvisioningPlan();
            plan.setIdentity(identity);

            if (map != null && map instanceof List) {
                for (int i = 0; i < map.size(); i++) {
                    String accessType = map.get(i).get("type").toString();
                    String accessName = map.get(i).get("name").toString();
                    ObjectMapper mapper = new ObjectMapper();
                    List<SelectedAccount> selectedAccounts = mapper.convertValue(map.get(i).get("selectedAccounts"), new TypeReference<List<SelectedAccount>>() {
                    });
                    if (accessType.equals("Role")) {
                        ProvisioningPlan.AccountRequest accountRequestRole = new ProvisioningPlan.AccountRequest();
                        // Roles are modelled as changes to the "assignedRoles" attribute of the
                        // "IIQ" application, not as requests on a target application.
                        accountRequestRole.setApplication("IIQ");
                        accountRequestRole.setOp(ProvisioningPlan.ObjectOperation.Modify);
                        ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest();
                        attr.setName("assignedRoles");
                        attr.setOp(ProvisioningPlan.Operation.Add);
                        attr.setValue(accessName);
                        // An assignment id is created only when the caller picked specific
                        // accounts. The same id is set on the attribute request and passed to the
                        // provisioning targets, which is how the role assignment is linked to
                        // those account choices.
                        if(selectedAccounts != null && selectedAccounts.size() > 0) {
                            String uniqueAssignmentUID = Util.uuid();
                            attr.setAssignmentId(uniqueAssignmentUID);
                            plan.setProvisioningTargets(getProvisioningTargets(accessName, selectedAccounts, context, uniqueAssignmentUID));
                        }
                        accountRequestRole.add(attr);
                        plan.add(accountRequestRole);
                    } else {
                        String attribute = map.get(i).get("atribute").toString();
                        String value = map.get(i).get("value").toString();
                        String application = map.get(i).get("application").toString();
                        ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
                        accountRequest.setApplication(application);
                        accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
                        // Only the first selected account's "selection" is used as the native
                        // identity. If it is empty, the account request names no account and the
                        // account choice is left to plan compilation.
                        if (selectedAccounts != null && selectedAccounts.size() > 0 && !Util.isNullOrEmpty(selectedAccounts.get(0).selection)) {
                            accountRequest.setNativeIdentity(selectedAccounts.get(0).selection);
                        }
                        ProvisioningPlan.AttributeRequest attributeRequest = new ProvisioningPlan.AttributeRequest();
                        attributeRequest.setDisplayValue(accessName);
                        attributeRequest.setValue(value);
                        attributeRequest.setName(attribute);
                        attributeRequest.setOperation(ProvisioningPlan.Operation.Add);
                        accountRequest.add(attributeRequest);
                        plan.add(accountRequest);

                    }

                }
            }
            if (removeMap != null && removeMap instanceof List) {
                for (int j = 0; j < removeMap.size(); j++) {
                    String accessType = removeMap.get(j).get("type").toString();
                    String accessName = removeMap.get(j).get("name").toString();
                    if (accessType.equals("Role")) {
                        ProvisioningPlan.AccountRequest accountRequestRole = new ProvisioningPlan.AccountRequest();
                        accountRequestRole.setApplication("IIQ");
                        accountRequestRole.setOp(ProvisioningPlan.ObjectOperation.Modify);
                        ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest();
                        attr.setName("assignedRoles");
                        attr.setOp(ProvisioningPlan.Operation.Remove);
                        attr.setValue(accessName);
                        accountRequestRole.add(attr);
                        plan.add(accountRequestRole);
                    } else {
                        String attribute = removeMap.get(j).get("atribute").toString();
                        String value = removeMap.get(j).get("value").toString();
                        String application = removeMap.get(j).get("application").toString();
                        // Every non-role removal must carry a "nativeIdentifier" key. An empty
                        // value leaves the account unspecified.
                        String nativeIdentifier = removeMap.get(j).get("nativeIdentifier").toString();
                        ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
                        accountRequest.setApplication(application);
                        accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
                        if (!Util.isNullOrEmpty(nativeIdentifier)) {
                            accountRequest.setNativeIdentity(nativeIdentifier);
                        }
                        ProvisioningPlan.AttributeRequest attributeRequest = new ProvisioningPlan.AttributeRequest();
                        attributeRequest.setDisplayValue(accessName);
                        attributeRequest.setValue(value);
                        attributeRequest.setName(attribute);
                        attributeRequest.setOperation(ProvisioningPlan.Operation.Remove);
                        accountRequest.add(attributeRequest);
                        plan.add(accountRequest);

                    }

                }
            }
            Provisioner provisioner = new Provisioner(context);
            // The plan is compiled before launch, and both the plan and the compiled project are
            // passed to the workflow.
            ProvisioningProject project = provisioner.compile(plan, null);
            HashMap launchArgsMap = new HashMap();
            launchArgsMap.put("identityName", identity.getName());
            launchArgsMap.put("plan", plan);
            launchArgsMap.put("project", project);
            // The scheme read from the LCM workflow is handed on as "policyScheme". The remaining
            // flags are passed as the strings "true" and "false" rather than as booleans.
            launchArgsMap.put("policyScheme", sodPolicyScheme);
            launchArgsMap.put("optimisticProvisioning", "false");
            launchArgsMap.put("flow", "RolesRequest");
            launchArgsMap.put("requireViolationReviewComments", "false");
            launchArgsMap.put("allowRequestsWithViolations", "true");
            launchArgsMap.put("violationReviewDecision", "ignore");
            WorkflowLaunch wflaunch = new WorkflowLaunch();
            // The "Identity Request Violation Review" workflow is launched only so that its
            // resulting "policyViolations" argument can be read. Each entry is a map with at least
            // "policyType" and "policyName".
            Workflow wf = context.getObjectByName(Workflow.class, "Identity Request Violation Review");
            wflaunch.setWorkflowName(wf.getName());
            wflaunch.setWorkflowRef(wf.getName());
            wflaunch.setVariables(launchArgsMap);
            Workflower workflower = new Workflower(context);
            WorkflowLaunch launch = workflower.launch(wflaunch);
            List<Map> policyViolations = (List<Map>) launch.getWorkflowContext().getArguments().get("policyViolations");
            // The scheme is returned to the caller whether or not any violation is found.
            validationResponse.sodPolicyScheme = sodPolicyScheme;
            if (policyViolations != null) {
                for (Map policyViolation : policyViolations) {
                    ViolationDetailer detailer = null;
                    PolicyViolation violation = convertPolicyViolationMap(policyViolation);
                    if (violation != null) {
                        // If a violation map cannot be converted, the detailer stays null and the
                        // error is built without those details.
                        detailer = new ViolationDetailer(getContext(), violation, new Locale("en_US"), TimeZone.getTimeZone("IST"));
                    }
                    String rightItem = null;
                    String leftItem = null;
                    List<String> violatedItems = new ArrayList<String>();
                    // For "SOD" violations, only the first role on each side appears in the
                    // message. The entitlements of every role on both sides are collected as the
                    // violated items. Example: right ["A","B"] and left ["C"] give "A" and "C" in
                    // the text, but entitlements from A, B and C.
                    if (policyViolation.get("policyType").toString().equals("SOD")) {
                        List<String> rightMap = (List<String>)policyViolation.get("rightBundles");
                        List<String> leftMap = (List<String>)policyViolation.get("leftBundles");
                        rightItem = rightMap.get(0).toString();
                        leftItem = leftMap.get(0).toString();
                        rightMap.forEach(role -> violatedItems.addAll(getEntitlementsFromRole(role)));
                        leftMap.forEach(role -> violatedItems.addAll(getEntitlementsFromRole(role)));
                    } else if (policyViolation.get("policyType").toString().equals("EntitlementSOD")) {
                        // For "EntitlementSOD" violations, both sides come from the same
                        // "entitlements" list. Element 0 is used as the right item and element 1
                        // as the left item, so the list must hold at least two entries.
                        List<Map> rightEntMap = (List<Map>)policyViolation.get("entitlements");
                        List<Map> leftEntMap = (List<Map>)policyViolation.get("entitlements");
                        rightItem = getEntitlementDisplayNameByName(context, rightEntMap.get(0).get("value").toString(), rightEntMap.get(0).get("application").toString());
                        leftItem = getEntitlementDisplayNameByName(context, leftEntMap.get(1).get("value").toString(), leftEntMap.get(1).get("application").toString());
                        for (Map entitlement : (List<Map>)policyViolation.get("entitlements"))
                        {
                            violatedItems.add(getEntitlementDisplayNameByName(context, entitlement.get("value").toString(), entitlement.get("application").toString()));
                        }
                    }
                    // Advanced violations are always errors, whatever the scheme. The continue
                    // keeps them out of the scheme-based handling below.
                    if (policyViolation.get("policyType").toString().equals("Advanced")) {
                        String advancedViolationErrorMessage = "Policy Violations " + policyViolation.get("policyName") + " occurred : Please remove related access from user.";
                        validationErrors.add(getValidationErrorDetails("ADVANCED_POLICY_ERROR", detailer, advancedViolationErrorMessage, identityAttributeName, false, violatedItems));
                        validationResponse.status = "ERROR";
                        continue;
                    }
                    // Under the "fail" scheme, an SOD violation becomes a POLICY_ERROR and sets
                    // hasSodError.
                    if (sodPolicyScheme.equals("fail")) {
                        String policyErrorMessage = "Policy Violation " + policyViolation.get("policyName") + " occurred: Please remove " + rightItem + " or " + leftItem + " from user (whichever you have selected for this user).";
                        validationErrors.add(getValidationErrorDetails("POLICY_ERROR", detailer, policyErrorMessage, identityAttributeName, false, violatedItems));
                        validationResponse.status = "ERROR";
                        validationResponse.hasSodError = true;
                        continue;
                    }
                    // Under "continue" or "interactive", a POLICY_WARNING is added, but the
                    // overall status is still set to ERROR and hasSodError is set. Under any other
                    // scheme, non-advanced violations add nothing to the response.
                    if (sodPolicyScheme.equals("continue") || sodPolicyScheme.equals("interactive")) {
                        String policyWarningMessage = "Policy Violation " + policyViolation.get("policyName") + " occurred between " + rightItem + " and " + leftItem + ".";
                        validationErrors.add(getValidationErrorDetails("POLICY_WARNING", detailer, policyWarningMessage, identityAttributeName,true, violatedItems));
                        validationResponse.status = "ERROR";
                        validationResponse.hasSodError = true;
                    }


                }
            }

        }
        // The status stays "SUCCESS" only when no check above added an error or a warning.
        return validationResponse;
    }
}
