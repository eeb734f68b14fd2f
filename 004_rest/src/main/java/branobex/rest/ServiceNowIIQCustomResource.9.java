package branobex.rest;
import com.fasterxml.jackson.databind.DeserializationFeature;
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
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

import branobex.api.ObjectUtil;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.authorization.Authorizer;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.AccountSelection;
import branobex.object.ApprovalItem;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Comment;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityRequest;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningTarget;
import branobex.object.QueryOptions;
import branobex.object.BranoBexObject;
import branobex.object.TaskResult;
import branobex.object.WorkItem;
import branobex.object.WorkflowSummary;
import branobex.rest.model.Access;
import branobex.rest.model.AccessBody;
import branobex.rest.model.ApproveRequest;
import branobex.rest.model.ApproveResponse;
import branobex.rest.model.CreateAccessRequestBody;
import branobex.rest.model.CreateMultipleAccessRequestsBody;
import branobex.rest.model.IdentityAccessSelection;
import branobex.rest.model.IdentityOrWorkGroup;
import branobex.rest.ui.requestaccess.AccessItemResource;
import branobex.service.AdditionalQuestionsService;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.ObjectNotFoundException;
import branobex.tools.Util;
import branobex.web.lcm.IdentityAccountSelection;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name = "bearerAuth",
        type = SecuritySchemeType.HTTP,
        scheme = "bearer",
        description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {

    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);

    @POST
    @Path("/accounts")
    @Operation(
            summary = "Returns list of accounts from which one account will be selected for provisioning",
            description = "Returns list of accounts from which one account will be selected for provisioning",
            responses = { @ApiResponse(
                    description = "Linked account details",
                    content = { @Content(schema = @Schema(implementation = IdentityAccessSelection.class)) })
            },
            requestBody = @RequestBody(
                    required = true,
                    description = "Selected identities with selected access list",
                    content = { @Content(schema = @Schema(implementation = branobex.rest.model.AccountSelection.class)) }
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes("application/json")
    @Produces("application/json")
    public List<branobex.rest.model.AccountSelection> getLinkedAccounts(List<Map<String, String>> identitiesAccessSelectionList) throws GeneralException, JSONException {
        // Every call must hold the FullAccessServiceNowServiceCatalog right; otherwise
        // authorization fails before any lookup is made.
        this.authorize(new Authorizer[]{new OAuthRightAuthorizer("FullAccessServiceNowServiceCatalog")});
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        List<branobex.rest.model.AccountSelection> accountSelections = new ArrayList<>();

        for (Map<String, String> identitySelectionMap : identitiesAccessSelectionList) {
            // Unknown JSON properties are ignored, so extra fields sent by the caller do not cause
            // the conversion to fail.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            IdentityAccessSelection identitySelection = mapper.convertValue(identitySelectionMap, IdentityAccessSelection.class);
            logger.info("Fetching linked account info for " + identitySelection.identityName);
            logger.debug("identitySelection " + identitySelection);
            Identity identity = null;
            String identityId = null;

            // Both the attribute name and the value are needed to build the filter; when either is
            // missing the identity is skipped and no entry for it appears in the response.
            if (!Util.isNullOrEmpty(identitySelection.identityName) && !Util.isNullOrEmpty(identitySelection.identityAttributeName)) {
                QueryOptions qoSearchIdentity = new QueryOptions();

                qoSearchIdentity.addFilter(Filter.eq(identitySelection.identityAttributeName, identitySelection.identityName));
                // The projection asks only for the "id" column, so each row is an Object[] whose
                // element 0 is the id string. If several identities match the attribute value,
                // only the first row is used and the rest are ignored.
                Iterator itIdentitySearch = context.search(Identity.class, qoSearchIdentity, "id");

                if(itIdentitySearch.hasNext()){
                    identityId = (String) ((Object[]) itIdentitySearch.next())[0];
                    logger.info("Identity found with id: " + identityId);
                }
            }

            if (identityId != null) {
                identity = context.getObjectById(Identity.class, identityId);
            }

            // Identities that could not be resolved are left out of the result, so the response
            // list can be shorter than the request list.
            if (identity != null) {
                branobex.rest.model.AccountSelection accountSelection = new branobex.rest.model.AccountSelection();
                accountSelection.setName(identitySelection.name);
                accountSelection.setBaseIndex(identitySelection.baseIndex);
                accountSelection.setSelectedUsersCount(identitySelection.selectedUsersCount);
                accountSelection.setIdentityName(identitySelection.identityName);
                accountSelection.setSysId(identitySelection.sysId);
                accountSelection.setIdentityId(identity.getId());

                List<AccessBody> accesses = new ArrayList<>();
                for (Access access : identitySelection.accessList) {
                    AccessBody accessBody = new AccessBody(access);

                    accessBody.accounts = getProvisioningTargets(identity.getId(), access.id);

                    // A non-empty target list means the access can land on more than one account,
                    // so the caller must pick one; an empty list, including the fallback when no
                    // questions or selections come back, marks it single-account.
                    if (accessBody.accounts.size() > 0) {
                        accessBody.multiAccount = "true";
                    } else {
                        accessBody.multiAccount = "false";
                    }
                    accesses.add(accessBody);
                }
                accountSelection.setAccessList(accesses);
                accountSelections.add(accountSelection);
            }
        }
        return accountSelections;
    }

    /**
     * Builds the provisioning targets for one identity and one access item, using the same
     * additional-questions flow as the request-access UI. An empty list is returned when no
     * account choice is offered.
     */
    private List<branobex.rest.model.ProvisioningTarget> getProvisioningTargets(String identityId, String accessId) throws GeneralException {
        logger.debug("Fetching provisioning targets for Access Id: " + accessId);
        Map<String, Object> inputs = new HashMap<>();
        List<String> identities = new ArrayList<>();
        identities.add(identityId);
        inputs.put("identityIds", identities);
        inputs.put("otherAddedRoles", new ArrayList<>());
        // Throws ObjectNotFoundException when the id matches neither a role nor an entitlement, so
        // the null check below never sees a missing item.
        BranoBexObject accessItem = getAccessItem(accessId);

        if (accessItem != null) {
            logger.debug("Access item found with Access Id: " + accessId);
            AccessItemResource.AdditionalQuestionsRequest request = new AccessItemResource.AdditionalQuestionsRequest(inputs);
            AccessItemResource accessItemResource = new AccessItemResource(accessId, this);
            AdditionalQuestionsService service = new AdditionalQuestionsService(accessItemResource);
            AdditionalQuestionsService.AdditionalQuestions questions = service.getAdditionalQuestions(accessItem, request);
            if (questions != null && questions.getAccountSelections() != null) {
                // Only the first account selection is used, since a single identity is requested
                Iterator iterator = questions.getAccountSelections().iterator();
                // Only the first account selection is read; the request was built with exactly one
                // identity id, so any further entries are ignored.
                if (iterator.hasNext()) {
                    IdentityAccountSelection identityAccountSelection = (IdentityAccountSelection)iterator.next();
                    List<branobex.rest.model.ProvisioningTarget> provisioningTargets = new ArrayList<>();

                    for(IdentityAccountSelection.ProvisioningTarget iiqProvisioningTarget: identityAccountSelection.getProvisioningTargets()) {
                        branobex.rest.model.ProvisioningTarget provisioningTarget = new branobex.rest.model.ProvisioningTarget(iiqProvisioningTarget.getApplicationId(), iiqProvisioningTarget.getApplicationName(), iiqProvisioningTarget.getAccountInfos());
                        provisioningTargets.add(provisioningTarget);
                    }
                    logger.debug("Provisioning targets for Access Id: " + accessId + "are " + provisioningTargets);
                    return provisioningTargets;
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * The id is looked up as a Bundle first and then as a ManagedAttribute, so a Bundle wins if
     * both kinds share the same id. This method never returns null.
     */
    private BranoBexObject getAccessItem(String accessItemId) throws GeneralException {
        BranoBexObject accessItem = null;
        accessItem = (BranoBexObject)this.getContext().getObjectById(Bundle.class, accessItemId);
        if (accessItem == null) {
            accessItem = (BranoBexObject)this.getContext().getObjectById(ManagedAttribute.class, accessItemId);
        }

        if (accessItem == null) {
            logger.error("Unable to find matching Bundle or ManagedAttribute for ID: " + accessItemId);
            throw new ObjectNotFoundException(new Message("Unable to find matching Bundle or ManagedAttribute for ID: " + accessItemId, new Object[0]));
        } else {
            return accessItem;
        }
    }

    /**
     * Returns true when there are no targets at all, or when every account of every target already
     * has the access assigned. The break only leaves the inner account loop, but once the flag is
     * false it stays false.
     */
    private boolean isAccessAssignedToAllAccounts(String identityId, String accessId) throws GeneralException {
        boolean isEntitlementAssignedToAllAccounts = true;

        List<branobex.rest.model.ProvisioningTarget> provisioningTargets = getProvisioningTargets(identityId, accessId);
        if (provisioningTargets.size() > 0) {
            for(branobex.rest.model.ProvisioningTarget provisioningTarget : provisioningTargets) {
                for(IdentityAccountSelection.ProvisioningTarget.AccountInfo accountInfo: provisioningTarget.getAccountInfos()) {
                    if (Util.isNullOrEmpty(accountInfo.getExistingAssignment())) {
                        isEntitlementAssignedToAllAccounts = false;
                        break;
                    }
                }
            }

        }
        return isEntitlementAssignedToAllAccounts;
    }


    /**
     * Copies the entries into a new Attributes map. A null or empty input gives an empty map,
     * never null.
     */
    private Attributes<String, Object> convertMapToAttributes(Map<String, Object> attributesMap) {
        Attributes<String, Object> attributes = new Attributes();
        if(!Util.isEmpty(attributesMap)){
            for(Map.Entry<String, Object> attr: attributesMap.entrySet()) {
                attributes.put(attr.getKey(), attr.getValue());
            }
        }
        return attributes;
    }

    /**
     * Treats both null and empty strings as missing, so a blank value is reported with the same
     * "must be provided" message.
     */
    private void checkForMandatoryAttribute(String attributeName, String attributeValue) throws GeneralException {
        if(Util.isNullOrEmpty(attributeValue)){
            throw new GeneralException(attributeName + " must be provided");
        }
    }

    /**
     * Marks the response as already handled when an approval item for this work item and external
     * task id is no longer Pending. The lookup is by the request's name, not its id.
     */
    private void checkForAlreadyClosedWorkItem(BranoBexContext context, String approvalItemId, ApproveRequest approveRequest, ApproveResponse approvalResponse) throws GeneralException {
        QueryOptions identityRequestQueryOptions = new QueryOptions();
        identityRequestQueryOptions.add(new Filter[]{Filter.eq("externalTicketId", approveRequest.externalTicketId)});
        IdentityRequest identityRequest = context.getObjectByName(IdentityRequest.class, approveRequest.identityRequestId);
        if(identityRequest != null){
            List<WorkflowSummary.ApprovalSummary> approvalSummaries = identityRequest.getApprovalSummaries();
            if(!Util.isEmpty(approvalSummaries)){
                List<WorkflowSummary.ApprovalSummary> completedApprovalSummaries = approvalSummaries.stream().filter(summury -> approvalItemId.equals(summury.getWorkItemId())).collect(Collectors.toList());
                if(!Util.isEmpty(completedApprovalSummaries)){
                    for(WorkflowSummary.ApprovalSummary completedApprovalSummary: completedApprovalSummaries){
                        List<ApprovalItem> approvalItems = completedApprovalSummary.getApprovalSet().getItems();
                        if(!Util.isEmpty(approvalItems)){
                            for(ApprovalItem approvalItem: approvalItems){
                                // The external task id is stored as a generic attribute, so a
                                // missing value becomes null; in that case the equals check below
                                // is false.
                                String externalTaskId = approvalItem.getAttribute("externalTaskId") != null ? approvalItem.getAttribute("externalTaskId").toString() : null;
                                if(approveRequest.externalTaskId.equals(externalTaskId) && !WorkItem.State.Pending.equals(approvalItem.getState())){
                                    approvalResponse.alreadyApproved = true;
                                    approvalResponse.state = approvalItem.getState();

                                    Identity approverIdentity = ObjectUtil.getIdentityOrWorkgroup(context, approvalItem.getApprover());
                                    if(approverIdentity != null){
                                        Attributes<String, Object> identityAttributes = approverIdentity.getAttributes();

                                        approvalResponse.approvedBy = new IdentityOrWorkGroup(
                                                approverIdentity.getId(),
                                                approverIdentity.getName(),
                                                identityAttributes.getString("email"),
                                                identityAttributes.getString("displayName"),
                                                approverIdentity.getName(),
                                                !approverIdentity.isInactive(),
                                                approverIdentity.getManager() != null ? getManagerIdentity(context, approverIdentity.getManager()): null
                                        );
                                    }

                                    List<Comment> comments = approvalItem.getComments();
                                    // The list is replaced for each matching item, so when several
                                    // items match, only the comments of the last one remain.
                                    approvalResponse.approvalComments = new ArrayList<>();
                                    if(!Util.isEmpty(comments)){
                                        for(Comment comment : comments){
                                            approvalResponse.approvalComments.add(comment.getComment());
                                        }
                                    }
                                    // This closing note is always added after the item's own
                                    // comments, so approvalComments is never empty for an item
                                    // that was already handled.
                                    approvalResponse.approvalComments.add("This request is already " + completedApprovalSummary.getState() + " in IdentityIQ");
                                }
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * Flags the target as a workgroup and fills in one entry per member. The members' managers are
     * resolved through getManagerIdentity, which expands any manager that is itself a workgroup.
     */
    private void populateWorkGroupMembers(BranoBexContext context, Identity identity, IdentityOrWorkGroup identityOrWorkGroup) throws GeneralException {
        identityOrWorkGroup.isWorkGroup = true;
        Iterator<Object[]> members = ObjectUtil.getWorkgroupMembers(context, identity, null);
        List<IdentityOrWorkGroup> workGroupMembers = new ArrayList<>();
        while(members.hasNext()) {
            Object[] memberObject = members.next();

            // Element 0 of each row returned by getWorkgroupMembers is cast to Identity, so the
            // row layout must put the member identity first.
            Identity firstValue = (Identity)memberObject[0];
            Attributes<String, Object> identityAttributes = firstValue.getAttributes();

            workGroupMembers.add(new IdentityOrWorkGroup(
                    firstValue.getId(), firstValue.getName(),
                    identityAttributes.getString("email"),
                    identityAttributes.getString("displayName"), firstValue.getName(),
                    !firstValue.isInactive(),
                    firstValue.getManager() != null? getManagerIdentity(context, firstValue.getManager()): null
            ));
        }
        identityOrWorkGroup.workGroupMembers = workGroupMembers;
    }

    /**
     * Returns a summary of the manager with no manager of its own, so the chain is never followed
     * upward. Workgroup members are expanded one level here.
     */
    private IdentityOrWorkGroup getManagerIdentity(BranoBexContext context, Identity managerIdentity) throws GeneralException {
        Attributes<String, Object> identityAttributes = managerIdentity.getAttributes();
        IdentityOrWorkGroup managerIdentityOrWorkGroup = new IdentityOrWorkGroup(
                managerIdentity.getId(),
                managerIdentity.getName(),
                identityAttributes.getString("email"),
                identityAttributes.getString("displayName"),
                managerIdentity.getName(),
                !managerIdentity.isInactive(),
                null
        );

        if(managerIdentity.isWorkgroup()){
            populateWorkGroupMembers(context, managerIdentity, managerIdentityOrWorkGroup);
        }

        return managerIdentityOrWorkGroup;
    }

    /**
     * Returns the display name of the first matching role, or its name when no display name is
     * set. An empty string means no role was found.
     */
    private String getRoleDisplayNameByName(BranoBexContext context, String name) throws GeneralException {
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("name", name));
        List<Bundle> rolesResult = context.getObjects(Bundle.class, queryOptions);
        for(Bundle roleItem: rolesResult){
            return roleItem.getDisplayName() != null ? roleItem.getDisplayName() : roleItem.getName();
        }
        return "";
    }

    private String getEntitlementDisplayNameById(BranoBexContext context, String id) throws GeneralException {
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("id", id));
        List<ManagedAttribute> entitlementsResult = context.getObjects(ManagedAttribute.class, queryOptions);
        for(ManagedAttribute item: entitlementsResult){
            return item.getDisplayName() != null ? item.getDisplayName(): item.getName();
        }
        return "";
    }

    /**
     * Entitlements are matched by value and application name together, since the same value can
     * exist on several applications.
     */
    private String getEntitlementDisplayNameByName(BranoBexContext context, String name, String applicationName) throws GeneralException {
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("ManagedAttribute.value", name));
        queryOptions.addFilter(Filter.eq("ManagedAttribute.application.name", applicationName));
        List<ManagedAttribute> entitlementsResult = context.getObjects(ManagedAttribute.class, queryOptions);
        for(ManagedAttribute item: entitlementsResult){
            return item.getDisplayName() != null ? item.getDisplayName(): item.getName();
        }
        return "";
    }
    private String getAuthenticatedUser(){
        // The REST identity name is preferred over the OAuth identity name. If neither attribute
        // is set, toString throws a NullPointerException.
        Object attribute = request.getAttribute("branobex.rest.identityName") == null ? request.getAttribute("branobex.oauth.identityName") : request.getAttribute("branobex.rest.identityName");
        return attribute.toString();
    }

    /**
     * Accepts ISO date-times with or without an offset or zone, for example 2020-01-01T10:00:00 or
     * 2020-01-01T10:00:00Z. A plain date with no time part fails the parse.
     */
    private boolean isValidISODateTime(String date) {
        try {
            DateTimeFormatter.ISO_DATE_TIME.parse(date);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Only these exact strings are recognized; any other text, including the name of a mode on its
     * own, falls back to ANYWHERE. A null argument throws.
     */
    private Filter.MatchMode getMatchMode(String matchModeString){
        if(matchModeString.equals("Filter.MatchMode.START")){
            return Filter.MatchMode.START;
        } else if (matchModeString.equals("Filter.MatchMode.END")){
            return Filter.MatchMode.END;
        } else if (matchModeString.equals("Filter.MatchMode.EXACT")){
            return Filter.MatchMode.EXACT;
        }
        return Filter.MatchMode.ANYWHERE;
    }

    private void updateSnowApprovals(CreateMultipleAccessRequestsBody body, BranoBexContext context, IdentityRequest identityRequest, TaskResult taskResult){
        logger.debug("Create multiple access request body " + body);
        for(CreateAccessRequestBody accessRequestBody: body.items){
            addSnowApprovalsToAccessRequest(accessRequestBody, context, identityRequest, taskResult);
        }
    }
}
