package branobex.rest;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

import branobex.api.ObjectUtil;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.api.ViolationDetailer;
import branobex.api.Workflower;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.ApprovalItem;
import branobex.object.ApprovalSet;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Comment;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityRequest;
import branobex.object.IdentityRequestItem;
import branobex.object.PolicyViolation;
import branobex.object.QueryOptions;
import branobex.object.WorkItem;
import branobex.rest.model.ApproveRequest;
import branobex.rest.model.ApproveResponse;
import branobex.rest.model.AuditEvent;
import branobex.rest.model.IdentityOrWorkGroup;
import branobex.rest.model.PendingApprovalItem;
import branobex.rest.model.PendingApprovals;
import branobex.rest.model.ValidationError;
import branobex.server.Auditor;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.web.modeler.RoleUtil;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(
        name = "bearerAuth",
        type = SecuritySchemeType.HTTP,
        scheme = "bearer",
        description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {

    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);

    /**
     * Build and map all ValidationError data to ValidationError response dto
     *
     * @return validationError ValidationError
     */
    private ValidationError getValidationErrorDetails(String policyWarningType, ViolationDetailer detailer, String policyWarningMessage, String identityAttributeName, boolean warning, List<String> violatedItems) {

        ValidationError policyWarning = new ValidationError();

        policyWarning.type = policyWarningType;
        policyWarning.message = policyWarningMessage;
        policyWarning.isWarning = warning;
        policyWarning.policyViolationOwnerType = detailer.getPolicy().getViolationOwnerType().name();

        Identity policyViolationOwner = detailer.getPolicy().getViolationOwner();
        if (policyViolationOwner != null) {
            if (identityAttributeName.equalsIgnoreCase("name"))
                policyWarning.policyViolationOwner = policyViolationOwner.getName();
            else
                policyWarning.policyViolationOwner = policyViolationOwner.getStringAttribute(identityAttributeName);
        }
        policyWarning.constraintPolicy = detailer.getConstraintPolicy();
        policyWarning.constraint = detailer.getConstraint();
        policyWarning.compensatingControl = detailer.getCompensatingControl();
        policyWarning.constraintDescription = detailer.getConstraintDescription();
        policyWarning.constraintWeight = detailer.getConstraintWeight();
        policyWarning.policyName = detailer.getPolicyName();
        Identity policyOwner = detailer.getPolicy().getOwner();
        if (policyOwner != null) {
            if (identityAttributeName.equalsIgnoreCase("name"))
                policyWarning.policyOwner = policyOwner.getName();
            else
                policyWarning.policyOwner = policyOwner.getStringAttribute(identityAttributeName);
        }
        policyWarning.remediationAdvice = detailer.getRemediationAdvice();
        policyWarning.policyType = detailer.getPolicy().getType();
        policyWarning.violatedItems = violatedItems;
        return policyWarning;
    }

    /**
     * Build and map all PolicyViolation data to PolicyViolation
     *
     * @return violation PolicyViolation
     */
    private PolicyViolation convertPolicyViolationMap(Map<String, Object> violationMap) throws GeneralException {
        PolicyViolation violation = null;
        if (violationMap != null) {
            violation = new PolicyViolation();
            String owner = (String) violationMap.get("policyOwner");
            violation.setOwner((Identity) getContext().getObjectByName(Identity.class, owner));
            violation.setPolicyName((String) violationMap.get("policyName"));
            violation.setConstraintName((String) violationMap.get("ruleName"));
            violation.setDescription((String) violationMap.get("description"));
            if (violation.getDescription() == null) {
                violation.setDescription((String) violationMap.get("constraintDescription"));
            }
            violation.setLeftBundles(Util.otos(violationMap.get("leftBundles")));
            violation.setRightBundles(Util.otos(violationMap.get("rightBundles")));
        }
        return violation;
    }

    /**
     * Fetching all simple entitlements from role
     *
     * @param roleName
     * @return entitlements
     */
    private List<String> getEntitlementsFromRole(String roleName) {
        List<String> entitlements = new ArrayList<>();
        List<Map<String, Object>> entDetails = null;
        try {
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            RoleUtil roleUtil = new RoleUtil();
            Bundle b = context.getObjectByName(Bundle.class, roleName);
            if (null != b) {
                entitlements.add(Util.isNullOrEmpty(b.getDisplayName()) ? b.getName() : b.getDisplayName());
            }
            entDetails = roleUtil.getAllSimpleEntitlements(b, context, new Locale("en_US"), TimeZone.getTimeZone("IST"),
                    (Identity) context.getObjectByName(Identity.class, getAuthenticatedUser()));

            if (null != entDetails && !entDetails.isEmpty()) {
                for (Map details : entDetails) {
                    entitlements.add(details.get("displayValue").toString());
                }
            }
        } catch (GeneralException e) {
            logger.error("Unable to fetch entitlements from role" + roleName, e);
        }
        return entitlements;
    }

    @POST
    @Path("/approve/{approvalItemId}")
    @Operation(
            summary = "Endpoint to approve a request",
            description = "Endpoint to approve a request. A payload for the request is required and this can include inputs specific to the approval item being approved",
            responses = {
                    @ApiResponse(
                            description = "Approve the request and returns all attributes for approved items",
                            content = @Content(schema = @Schema(implementation = ApproveResponse.class))
                    )
            },
            requestBody = @RequestBody(
                    required = true,
                    description = "All attributes for approved items",
                    content = @Content(schema = @Schema(implementation = ApproveResponse.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces({MediaType.APPLICATION_JSON})
    public Response approveRequest(@PathParam("approvalItemId") String approvalItemId,
                                   Map<String, Object> approveRequestBody) throws GeneralException, JSONException {
        // check the rights
        authorize(new OAuthRightAuthorizer("FullAccessServiceNowServiceCatalog"));

        return approveOrReject(approvalItemId, approveRequestBody, "Approve");
    }

    @POST
    @Path("/reject/{approvalItemId}")
    @Operation(
            summary = "Endpoint to reject a request",
            description = "Endpoint to reject a request. A payload for the request is required and this can include inputs specific to the approval item being rejected",
            responses = {
                    @ApiResponse(
                            description = "Reject the request and returns all attributes for rejected item",
                            content = @Content(schema = @Schema(implementation = ApproveResponse.class))
                    )
            },
            requestBody = @RequestBody(
                    required = true,
                    description = "All attributes for rejected items",
                    content = @Content(schema = @Schema(implementation = ApproveResponse.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces({MediaType.APPLICATION_JSON})
    public Response rejectRequest(@PathParam("approvalItemId") String approvalItemId,
                                  Map<String, Object> approveRequestBody) throws GeneralException, JSONException {
        // check the rights
        authorize(new OAuthRightAuthorizer("FullAccessServiceNowServiceCatalog"));

        return approveOrReject(approvalItemId, approveRequestBody, "Reject");
    }

    /**
     * ApproveOrReject request if approval item is id active else return the details of already completed.
     *
     * @param approvalItemId
     * @param approveRequestBody
     * @param action             (Approve Or Reject)
     * @return Response
     * @throws GeneralException
     * @throws JSONException
     */
    public Response approveOrReject(String approvalItemId,
                                    Map<String, Object> approveRequestBody,
                                    String action
    ) throws GeneralException, JSONException {
        ApproveResponse approvalResponse = new ApproveResponse();
        Response.Status statusCode = Response.Status.ACCEPTED;
        //Check if approveRequestBody is empty
        if (!Util.isEmpty(approveRequestBody)) {
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            // Create object mapper
            ObjectMapper mapper = new ObjectMapper();
            ApproveRequest approveRequest = mapper.convertValue(approveRequestBody, ApproveRequest.class);
            try {
                //check for mandatory attributes
                checkForMandatoryAttribute("Approval Item Id", approvalItemId);
                checkForMandatoryAttribute("identityRequestId", approveRequest.identityRequestId);
                checkForMandatoryAttribute("externalTaskId", approveRequest.externalTaskId);
                checkForMandatoryAttribute("externalTicketId", approveRequest.externalTicketId);
                checkForMandatoryAttribute("approverId", approveRequest.approverId);
            } catch (GeneralException ge) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON)
                        .entity(new branobex.rest.model.Error(ge)).build();
            }

            WorkItem workItem = context.getObjectById(WorkItem.class, approvalItemId);
            if (workItem != null) {
                ApprovalSet approvalSet = workItem.getApprovalSet();
                List<ApprovalItem> itemToApprove = approvalSet.getItems();
                // WorkItem will be used to approve so we need to add ApproverID, any comments and attributes.
                for (ApprovalItem appItem : itemToApprove) {
                    if (approveRequest.externalTaskId.equals(appItem.getAttribute("externalTaskId"))) {
                        // build the comments to set on this approval item
                        List<Comment> approvalComments = new ArrayList<>();
                        approvalComments.add(new Comment("Work Item " + workItem.getName()
                                + " is " + ("Approve".equals(action) ? "Approved" : "Rejected")
                                + " from BranoBex Service Catalog Application", approveRequest.approverId));
                        if (!Util.isNullOrEmpty(approveRequest.comments)) {
                            approvalComments.add(new Comment(approveRequest.comments, approveRequest.approverId));
                        }
                        // call approve or reject for each sub task item with same approver name
                        if (appItem.getAttribute("externalTaskId").toString().equals(approveRequest.externalTaskId)) {
                            appItem.setApprover(approveRequest.approverId);
                            appItem.setOwner(approveRequest.approverId);
                            appItem.setApprover(approveRequest.approverId);
                            appItem.setComments(approvalComments);
                            if ("Approve".equals(action)) {
                                appItem.setState(WorkItem.State.Finished);
                                appItem.approve();
                            } else {
                                appItem.setState(WorkItem.State.Rejected);
                                appItem.reject();
                            }
                        } else {
                            return Response.status(Response.Status.BAD_REQUEST)
                                    .type(MediaType.APPLICATION_JSON)
                                    .entity(new branobex.rest.model.Error("The workItem Id " + approvalItemId
                                            + " does not belongs to RITM  " + approveRequest.externalTaskId)).build();
                        }
                    }
                }
                // Finish the work item here
                Workflower wfSNApprovalFinish = new Workflower(context);
                wfSNApprovalFinish.finish(workItem);
                approvalResponse.alreadyApproved = false;
                approvalResponse.state = WorkItem.State.Finished;
                Identity approverIdentity = ObjectUtil.getIdentityOrWorkgroup(context, approveRequest.approverId);

                if (approverIdentity != null) {
                    Attributes<String, Object> identityAttributes = approverIdentity.getAttributes();
                    approvalResponse.approvedBy = new IdentityOrWorkGroup(approverIdentity.getId(),
                            approverIdentity.getName(),
                            identityAttributes.getString("email"),
                            identityAttributes.getString("displayName"),
                            approverIdentity.getName(),
                            !approverIdentity.isInactive(),
                            (approverIdentity.getManager() != null) ? getManagerIdentity(context, approverIdentity.getManager()) : null
                    );
                }
            } else {
                // check if the approval is already done
                checkForAlreadyClosedWorkItem(context, approvalItemId, approveRequest, approvalResponse);

                // if already closed then send conflict with received values
                if (approvalResponse.state != null) {
                    statusCode = Response.Status.CONFLICT;
                } else {
                    return Response.status(Response.Status.NOT_FOUND)
                            .type(MediaType.APPLICATION_JSON)
                            .entity(new branobex.rest.model.Error("No pending or closed approvals found for given data")).build();
                }
            }
        }
        return Response.status(statusCode)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(approvalResponse).build();
    }

    @GET
    @Path("/getPendingApprovals")
    @Operation(
            summary = "Get lists of pending approvals",
            description = "Getting lists of pending approvals and the information of each item",
            responses = {
                    @ApiResponse(
                            description = "Lists of pending approvals",
                            content = @Content(schema = @Schema(implementation = PendingApprovals.class))
                    )
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPendingApprovals(@QueryParam("requestId") String requestId,
                                        @QueryParam("identityRequestId") String identityRequestId,
                                        @QueryParam("taskId") String taskId)
            throws GeneralException, JSONException {
        // check the rights
        authorize(new OAuthRightAuthorizer("FullAccessServiceNowServiceCatalog"));

        PendingApprovals pendingApprovals = new PendingApprovals();
        List<PendingApprovalItem> pendingItems = new ArrayList<>();
        BranoBexContext context = BranoBexFactory.getCurrentContext();

        if (Util.isNullOrEmpty(requestId) && Util.isNullOrEmpty(identityRequestId)) {
            return Response.status(422).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new branobex.rest.model.Error("Either requestId or identityRequestId must be provided.")).build();
        }
        if (Util.isNullOrEmpty(taskId)) {
            throw new GeneralException("TaskId must be provided");
        }

        QueryOptions queryOptionsIdentity = new QueryOptions();
        if (requestId != null && !requestId.isEmpty()) {
            queryOptionsIdentity.add(Filter.eq("externalTicketId", requestId));
        }
        if (identityRequestId != null && !identityRequestId.isEmpty()) {
            queryOptionsIdentity.add(Filter.eq("name", identityRequestId));
        }

        List<IdentityRequest> identityRequestList = context.getObjects(IdentityRequest.class, queryOptionsIdentity);

        try {
            for (IdentityRequest identityRequest : identityRequestList) {

                String idRequestId = identityRequest.getName();
                List<IdentityRequestItem> requestItemList = identityRequest.getItems();
                for (IdentityRequestItem idRequestItem : requestItemList) {
                    String externalTaskId = (idRequestItem.getAttribute("externalTaskId") != null)
                            ? idRequestItem.getAttribute("externalTaskId").toString() : null;
                    if (externalTaskId != null && externalTaskId.equals(taskId)) {
                        if (idRequestItem.getProvisioningState().toString().equals("Pending")) {
                            QueryOptions queryOptions = new QueryOptions();
                            queryOptions.add(Filter.eq("identityRequestId", idRequestId));
                            List<WorkItem> workitems = context.getObjects(WorkItem.class, queryOptions);
                            for (WorkItem item : workitems) {
                                ApprovalSet appSet = item.getApprovalSet();
                                Identity ownerObj = item.getOwner();
                                Attributes<String, Object> identityAttributes = ownerObj.getAttributes();
                                List<ApprovalItem> itemToApprove = appSet.getItems();
                                for (ApprovalItem approvalItem : itemToApprove) {
                                    String approvalItemTaskID = (approvalItem.getAttribute("externalTaskId") != null)
                                            ? approvalItem.getAttribute("externalTaskId").toString() : null;
                                    if (approvalItemTaskID != null && approvalItemTaskID.equals(externalTaskId)) {
                                        PendingApprovalItem pendingApprovalItem = new PendingApprovalItem();
                                        pendingApprovalItem.workItemId = item.getId();
                                        pendingApprovalItem.workItemName = item.getName();
                                        pendingApprovalItem.displayValue = approvalItem.getDisplayValue();
                                        pendingApprovalItem.requested_for = (item.getAttribute("identityDisplayName") != null)
                                                ? item.getAttribute("identityDisplayName").toString() : null;
                                        IdentityOrWorkGroup approver = new IdentityOrWorkGroup(ownerObj.getId(),
                                                ownerObj.getName(),
                                                identityAttributes.getString("email"),
                                                identityAttributes.getString("displayName"),
                                                ownerObj.getName(),
                                                !ownerObj.isInactive(),
                                                (ownerObj.getManager() != null) ? getManagerIdentity(context, ownerObj.getManager()) : null
                                        );
                                        if (ownerObj.isWorkgroup()) {
                                            populateWorkGroupMembers(context, ownerObj, approver);
                                        }
                                        pendingApprovalItem.approver = approver;
                                        pendingApprovalItem.identityRequestId = (item.getAttribute("identityRequestId") != null)
                                                ? item.getAttribute("identityRequestId").toString() : null;
                                        pendingApprovalItem.state = idRequestItem.getProvisioningState().toString();
                                        pendingApprovalItem.requestId = identityRequest.getExternalTicketId();
                                        pendingApprovalItem.taskId = approvalItemTaskID;
                                        pendingApprovals.approvalMode = (item.getAttribute("approvalMode") != null)
                                                ? item.getAttribute("approvalMode").toString() : null;
                                        pendingItems.add(pendingApprovalItem);
                                    }
                                }
                            }
                        } else {
                            pendingApprovals.approvalStatus = idRequestItem.getProvisioningState().toString();
                        }
                    }
                }
            }
            pendingApprovals.resultsCount = pendingItems.size();
            pendingApprovals.approvalItems = pendingItems;
        } catch (Exception exception) {
            return Response.status(406).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new branobex.rest.model.Error(exception)).build();
        }

        return Response.ok().type(MediaType.APPLICATION_JSON_TYPE).entity(pendingApprovals).build();
    }

    @POST
    @Path("/auditEvent")
    @Operation(
            summary = "Create AuditEvent in IIQ from ServiceNow",
            description = "Create AuditEvent in IIQ from ServiceNow",
            responses = {
                    @ApiResponse(
                            description = "Response with 200 if event was created, or error message if not",
                            content = @Content(schema = @Schema(implementation = AuditEvent.class))
                    )
            },
            requestBody = @RequestBody(
                    required = true,
                    description = "Request contains all params needed to log: user, action(approve or reject), req number, reason",
                    content = @Content(schema = @Schema(implementation = AuditEvent.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response auditEvent(List<Map> auditEventsBody) throws GeneralException, JSONException {
        // check the rights
        authorize(new OAuthRightAuthorizer("FullAccessServiceNowServiceCatalog"));
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        try {
            ObjectMapper mapper = new ObjectMapper();

            if (!Util.isEmpty(auditEventsBody)) {
                for (Map<String, Object> auditEventMap : auditEventsBody) {
                    AuditEvent auditEvent = mapper.convertValue(auditEventMap, AuditEvent.class);

                    String action = auditEvent.getAction();
                    if (Util.isNotNullOrEmpty(action) && Auditor.isEnabled(action)) {
                        branobex.object.AuditEvent event = new branobex.object.AuditEvent();
                        event.setAction(action);
                        event.setTarget(auditEvent.getTarget());
                        event.setInterface(auditEvent.getEventInterface());
                        event.setClientHost(auditEvent.getClientHost());
                        event.setApplication(auditEvent.getApplication());
                        event.setInstance(auditEvent.getInstance());
                        event.setAttributes(convertMapToAttributes(auditEvent.getAttributes()));
                        event.setAttributeName(auditEvent.getAttributeName());
                        event.setAttributeValue(auditEvent.getAttributeValue());
                        event.setAccountName(auditEvent.getAccountName());

                        if (Util.isNotNullOrEmpty(auditEvent.getServerHost())) {
                            event.setServerHost(auditEvent.getServerHost());
                        }
                        if (Util.isNotNullOrEmpty(auditEvent.getSource())) {
                            event.setSource(auditEvent.getSource());
                        }
                        Auditor.log(event);
                        context.commitTransaction();

                    }
                }
            }
        } catch (Exception ex) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ex.getMessage())
                    .build();
        }

        return Response.ok("The audit event successfully recorded into IdentityIQ").build();
    }

}
