package branobex.rest;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.api.Workflower;
import branobex.authorization.Authorizer;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityRequest;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.QueryOptions;
import branobex.object.TaskResult;
import branobex.object.Workflow;
import branobex.object.WorkflowLaunch;
import branobex.rest.model.CreateAccessRequest;
import branobex.rest.model.CreateAccessRequestBody;
import branobex.rest.model.SearchFilter;
import branobex.rest.model.SearchRequest;
import branobex.rest.model.SearchResponse;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.workflow.WorkflowContext;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name = "bearerAuth",
		type = SecuritySchemeType.HTTP,
		scheme = "bearer",
		description = "Authentication is working through the bearer pattern. " +
				"You can use basic flow with encoded username and password or generate access keys through " +
				"the IIQ admin panel which will allow you to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource{

	private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);


	@POST
	@Path("/search")
	@Operation(
			summary = "Get list of accesses",
			description = "Getting an list of available accesses based on the filters. Possible values for operator and matchMode",
			responses = @ApiResponse(
				description = "List of available accesses",
				content = @Content(schema = @Schema(implementation = SearchResponse.class))
			),
			requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
					required = true,
					content = @Content(schema = @Schema(implementation = SearchRequest.class))
			)
	)
	@SecurityRequirement(name = "bearerAuth")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public SearchResponse searchAccesses(Map<String, String> searchRequest) throws GeneralException, JSONException {
		authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});
		ObjectMapper mapper = new ObjectMapper();
		SearchRequest body = mapper.convertValue(searchRequest, SearchRequest.class);
		BranoBexContext context = BranoBexFactory.getCurrentContext();
		// Req fields
		String identityType = body.identityType;
		ArrayList<SearchFilter> query = body.query;
		ArrayList<String> fieldsIncluded = body.includes;
		int limit = body.limit;
		int offset = body.offset;
		boolean roleDescriptionSearch = false;
		boolean entitlementDescriptionSearch = false;
		String roleSearchValue = "";
		String entitlementSearchValue = "";

		List<String> resultList = new ArrayList<>();
		QueryOptions qo = new QueryOptions();
		List<Bundle> roles = new ArrayList<>();
		List<ManagedAttribute> entitlements = new ArrayList<>();
		Iterator rolesIterator = roles.iterator();
		Iterator entitlementsIterator = entitlements.iterator();
		// Roles search
		if (identityType.equals("ROLE")){
			for (SearchFilter filter : query) {
				if (filter.field.equals("name")){
					if (filter.operator.equals("LIKE")){
						qo.addFilter(Filter.like("name", filter.value, getMatchMode(filter.matchMode)));
					} else if (filter.operator.equals("EQ")){
						qo.addFilter(Filter.eq("name", filter.value));
					}
				}
				if (filter.field.equals("description")){
					roleDescriptionSearch = true;
					roleSearchValue = filter.value;
				}
				if (filter.field.equals("owner")){
					qo.addFilter(Filter.eq("Bundle.owner.name", filter.value));
				}

			}
			// Description filtering is done in memory, so paging is applied afterwards
			if (!roleDescriptionSearch) {
				qo.setFirstRow(limit * (offset - 1) + 1);
				qo.setResultLimit(limit);
			}
			qo.setOrderBy("name");
			rolesIterator = context.search(Bundle.class, qo);
			while (rolesIterator != null && rolesIterator.hasNext()){
				Bundle bundle = (Bundle) rolesIterator.next();
				if (!bundle.isDisabled() && ((!roleDescriptionSearch || (roleDescriptionSearch && bundle.getDescription("en_US").toLowerCase().contains(roleSearchValue.toLowerCase()))))){
					JSONObject jsonRole = new JSONObject();
					for (String field : fieldsIncluded) {
						switch (field){
							case "name":
								jsonRole.put("name", bundle.getDisplayName() != null ? bundle.getDisplayName() : bundle.getName());
								break;
							case "owner":
								if (bundle.getOwner() != null) {
									jsonRole.put("owner", bundle.getOwner().getDisplayName());
								}
								break;
							case "id":
								jsonRole.put("id", bundle.getId());
								break;
							case "description":
								jsonRole.put("description", bundle.getDescription("en_US"));
								break;
							case "type":
								jsonRole.put("type", "Role");
								break;
							default:
								jsonRole.put("ERROR", "ERROR");
								break;
						}
					}
					resultList.add(jsonRole.toString());
				}
			}
			if (roleDescriptionSearch && resultList.size() > 0) {
				int fromIndex = Math.min(limit * (offset - 1), resultList.size());
				int toIndex = Math.min(limit * offset, resultList.size());
				resultList = resultList.subList(fromIndex, toIndex);
			}
			Util.flushIterator(rolesIterator);
		} else if (identityType.equals("ENTITLEMENT")){ // Entitlements search
			for (SearchFilter filter : query) {
				if (filter.field.equals("name")){
					if (filter.operator.equals("LIKE")){
						qo.addFilter(Filter.like("displayName", filter.value, getMatchMode(filter.matchMode)));
					} else if (filter.operator.equals("EQ")){
						qo.addFilter(Filter.eq("displayName", filter.value));
					}
				}
				if (filter.field.equals("description")){
					entitlementDescriptionSearch = true;
					entitlementSearchValue = filter.value;
				}
				if (filter.field.equals("owner")){
					qo.addFilter(Filter.eq("ManagedAttribute.owner.name", filter.value));
				}
				if (filter.field.equals("application")){
					qo.addFilter(Filter.eq("application.name", filter.value));
				}
				if (filter.field.equals("requestable")){
					if (filter.value.equals("false")){
						qo.addFilter(Filter.eq("requestable", false));
					} else {
						qo.addFilter(Filter.eq("requestable", true));
					}
				}
			}
			if (!entitlementDescriptionSearch) {
				qo.setFirstRow(limit * (offset - 1) + 1);
				qo.setResultLimit(limit);
			}
			qo.setOrderBy("displayName");
			entitlementsIterator = context.search(ManagedAttribute.class, qo);
			while (entitlementsIterator != null && entitlementsIterator.hasNext()){
				ManagedAttribute managedAttr = (ManagedAttribute) entitlementsIterator.next();
				if (!managedAttr.isDisabled() && ((!entitlementDescriptionSearch || (entitlementDescriptionSearch && managedAttr.getDescription("en_US").toLowerCase().contains(entitlementSearchValue.toLowerCase()))))){
					JSONObject jsonEntitlement = new JSONObject();
					for (String field : fieldsIncluded) {
						switch (field) {
							case "name":
								jsonEntitlement.put("name", managedAttr.getDisplayName());
								break;
							case "owner":
								if (managedAttr.getOwner() != null ){
									jsonEntitlement.put("owner", managedAttr.getOwner().getDisplayName());
								}
								break;
							case "id":
								jsonEntitlement.put("id", managedAttr.getId());
								break;
							case "description":
								jsonEntitlement.put("description", managedAttr.getDescription("en_US"));
								break;
							case "application":
								jsonEntitlement.put("application", managedAttr.getApplication().getName());
								break;
							case "attribute":
								jsonEntitlement.put("attribute", managedAttr.getAttribute());
								break;
							case "type":
								jsonEntitlement.put("type", "Entitlement");
								break;
							default:
								jsonEntitlement.put("ERROR", "ERROR");
								break;
						}
					}
					resultList.add(jsonEntitlement.toString());
				}
			}
			if (entitlementDescriptionSearch && resultList.size() > 0) {
				int fromIndex = Math.min(limit * (offset - 1), resultList.size());
				int toIndex = Math.min(limit * offset, resultList.size());
				resultList = resultList.subList(fromIndex, toIndex);
			}
			Util.flushIterator(entitlementsIterator);
		}
		SearchResponse searchResponse = new SearchResponse();
		searchResponse.resultsCount = resultList.size();
		searchResponse.results = resultList;
		return searchResponse;
	}

	@POST
	@Path("/createAccessRequest")
	@Operation(
			summary = "Create new accesses",
			description = "Creating new access request for the ServiceNow user",
			responses = @ApiResponse(
					description = "Result of the request creating",
					content = @Content(schema = @Schema(implementation = CreateAccessRequest.class))
			),
			requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
					required = true,
					content = @Content(schema = @Schema(implementation = CreateAccessRequestBody.class))
			)
	)
	@SecurityRequirement(name = "bearerAuth")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String getRequestCreateRemove(Map<String, String> params) throws GeneralException, JSONException, ParseException {
		authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});
		ObjectMapper mapper = new ObjectMapper();
		CreateAccessRequestBody body = mapper.convertValue(params, CreateAccessRequestBody.class);
		BranoBexContext context = BranoBexFactory.getCurrentContext();
		String snSetUpUserName = getAuthenticatedUser();
		if (body.identityName != null && body.identityAttributeName != null) {
			QueryOptions qoSearchIdentity = new QueryOptions();
			qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.identityName));
			Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
			if (itIdentitySearh.hasNext()) {
				body.identityName = (String) itIdentitySearh.next()[0];
			}
		}
		if (body.snOpenedBy != null && body.identityAttributeName != null) {
			QueryOptions qoSearchIdentity = new QueryOptions();
			qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.snOpenedBy));
			Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
			if (itIdentitySearh.hasNext()) {
				snSetUpUserName = (String) itIdentitySearh.next()[0];
			}
		}
		ProvisioningPlan plan = new ProvisioningPlan();
		ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
		ProvisioningPlan.AttributeRequest attributes = new ProvisioningPlan.AttributeRequest();
		Attributes<String, Object> arguments = new Attributes<>();
		boolean assignment = false;

		if (body.comments != null && body.comments.length() > 0) {
			arguments.put("comments", body.comments);
		}
		/**
		 * START DATE
		 */
		String inputDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		if (body.startdate.length() > 0) {
			if (!isValidISODateTime(body.startdate)) {
				throw new GeneralException("Error when trying to parse value of input param 'startdate'");
			}
			Date startDateDt = new SimpleDateFormat(inputDateFormat).parse(body.startdate);
			if (null != startDateDt && startDateDt.after(new Date())) {
				arguments.put("addDate", startDateDt);
				assignment = true;
			}
		}

		/**
		 * END DATE
		 */
		if (body.enddate.length() > 0) {
			if (!isValidISODateTime(body.enddate)) {
				throw new GeneralException("Error when trying to parse value of input param 'enddate'");
			}
			Date endDateDt = new SimpleDateFormat(inputDateFormat).parse(body.enddate);
			if (null != endDateDt && endDateDt.after(new Date())) {
				arguments.put("removeDate", endDateDt);
				assignment = true;
			}
		}
		/**
		 * IF END OR START DATE, denote this is an assignment.
		 */
		if (assignment) {
			arguments.put("assignment", true);
		}
		/**
		 * Add taskId into the account request for reference
		 */
		Attributes<String,Object> accountRequestAttrs = new Attributes<String,Object>();
		accountRequestAttrs.put("externalTaskId", body.taskId);
		accountRequest.setArguments(accountRequestAttrs);
		if (body.action.equals("Add")){

			if (body.accessType.equals("Role")){
				logger.debug("*Create Access Request for roles* ");
				accountRequest.setApplication("IIQ");
				accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
				attributes.setOp(ProvisioningPlan.Operation.Add);
				attributes.setName("assignedRoles");
				attributes.setValue(body.accessName);
				if ( !arguments.isEmpty() ) {
					attributes.setArguments(arguments);
				}
				accountRequest.add(attributes);
				if (body.selectedAccounts.size() > 0){
					String uniqueAssignmentUID = Util.uuid();
					attributes.setAssignmentId(uniqueAssignmentUID);
					plan.setProvisioningTargets(getProvisioningTargets(body.accessName, body.selectedAccounts, context, uniqueAssignmentUID));
				}

				logger.debug("*Create Access Request for roles accountRequest* " + accountRequest);

			} else {
				logger.debug("*Create Access Request for entitlement* ");
				accountRequest.setApplication(body.application);
				accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
				if (body.selectedAccounts.size() > 0 && !Util.isNullOrEmpty(body.selectedAccounts.get(0).selection)) {
					accountRequest.setNativeIdentity(body.selectedAccounts.get(0).selection);
				}
				attributes.setOperation(ProvisioningPlan.Operation.Add);
				attributes.setDisplayValue(body.accessName);
				attributes.setValue(body.value);
				attributes.setName(body.attribute);
				if ( !arguments.isEmpty() ) {
					attributes.setArguments(arguments);
				}
				accountRequest.add(attributes);
				logger.debug("*Create Access Request for entitlement accountRequest * " + accountRequest);
			}
		} else {
			if (body.accessType.equals("Role")){
				logger.debug("*Remove Access Request for roles accountRequest* ");
				accountRequest.setApplication("IIQ");
				accountRequest.setOp(ProvisioningPlan.ObjectOperation.Modify);
				attributes.setOp(ProvisioningPlan.Operation.Remove);
				attributes.setName("assignedRoles");
				attributes.setValue(body.accessName);
				if ( !arguments.isEmpty() ) {
					attributes.setArguments(arguments);
				}
				accountRequest.add(attributes);
				logger.debug("*Remove Access Request for roles account request* " + accountRequest);

			} else {
				logger.debug("*Remove Access Request for entitlement * ");
				accountRequest.setApplication(body.application);
				accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
				if (body.selectedAccounts.size() > 0 && !Util.isNullOrEmpty(body.selectedAccounts.get(0).selection)){
					accountRequest.setNativeIdentity(body.selectedAccounts.get(0).selection);
				}
				attributes.setOperation(ProvisioningPlan.Operation.Remove);
				attributes.setDisplayValue(body.accessName);
				attributes.setValue(body.value);
				attributes.setName(body.attribute);
				if ( !arguments.isEmpty() ) {
					attributes.setArguments(arguments);
				}
				accountRequest.add(attributes);
				logger.debug("*Remove Access Request for entitlement account request * " + accountRequest);
			}
		}
		plan.add(accountRequest);
		plan.setIdentity((Identity) context.getObjectByName(Identity.class, body.identityName));
		/* SoD */
		Workflow lcmWorkflow = null;
		String sodPolicyScheme="";
		lcmWorkflow = context.getObjectByName(Workflow.class, body.workflowName);
		if (lcmWorkflow != null){
			List<Workflow.Variable> vars = lcmWorkflow.getVariableDefinitions();
			for (Workflow.Variable key : vars){
				if (key.getName().equals("policyScheme")){
					sodPolicyScheme = key.getInitializer();
					break;
				}
			}
		}
		// Interactive SoD handling is replaced by continue
		if (sodPolicyScheme.equals("interactive")){
			sodPolicyScheme = "continue";
		}
		Identity launcher = (Identity)context.getObjectByName(Identity.class, snSetUpUserName);
		String launcherDisplayName = launcher.getDisplayableName();
		Attributes<String,Object> wfArgs = new Attributes<String,Object>();
		wfArgs.put("identityName", body.identityName);
		wfArgs.put("identityDisplayName", plan.getIdentity().getDisplayableName());
		wfArgs.put("launcher", launcher.getName());
		wfArgs.put("flow", "AccessRequest");
		wfArgs.put("source", "LCM");
		wfArgs.put("plan", plan);
		wfArgs.put("policyScheme", sodPolicyScheme);
		logger.debug("*Workflow Args* " + wfArgs);
		logger.debug("Final workflowName: " + body.workflowName);

		/* Launch the requested workflow */
		String targetId = plan.getIdentity().getId();
		WorkflowLaunch wflaunch = new WorkflowLaunch();
		Workflow wf = (Workflow)context.getObjectByName(Workflow.class, body.workflowName);
		wflaunch.setWorkflowName(wf.getName());
		wflaunch.setWorkflowRef(wf.getName());
		wflaunch.setCaseName("Run " + body.workflowName + " for: " + body.identityName + " (" + new Date() + ")");
		wflaunch.setVariables(wfArgs);
		Workflower workflower = new Workflower(context);


		WorkflowLaunch launch = workflower.launch(wflaunch);
		String taskResultId = launch.getTaskResult().getId();
		String accessRequestId = null;
		if ( null != launch.getTaskResult().getAttribute("identityRequestId") )
			accessRequestId =
					launch.getTaskResult().getAttribute("identityRequestId").toString();
		/* Without an id on the task result, look up the executing identity request
		 * of the target whose task result matches this launch
		 */
		if ( null == accessRequestId) {
			QueryOptions qo = new QueryOptions();
			qo.addFilter(Filter.eq("IdentityRequest.targetId",targetId));
			qo.addFilter(Filter.eq("IdentityRequest.executionStatus", "executing"));
			Iterator iterator = context.search(IdentityRequest.class, qo, "name");
			while ( iterator.hasNext() ) {
				Object[] values =(Object[])iterator.next();
				accessRequestId = (String)values[0];
				IdentityRequest ir = (IdentityRequest)(context.getObjectByName(IdentityRequest.class, accessRequestId));
				if ( taskResultId.equalsIgnoreCase(ir.getTaskResultId())) {
					break;
				}
			}
		}
		IdentityRequest ir = null;
		WorkflowContext wfcontext = launch.getWorkflowContext();
		List messages = null;
		if ( ( ( launch.getTaskResult().getCompletionStatus() != null &&
				launch.getTaskResult().getCompletionStatus() != TaskResult.CompletionStatus.Success) ||
				null != accessRequestId ) ) {

			if ( launch.getTaskResult().getCompletionStatus() == TaskResult.CompletionStatus.Error ) {
				messages = launch.getTaskResult().getMessages();
				wfcontext.getWorkflowCase().addMessages(messages);
				accessRequestId=null;
			}
			String finalErrorMsg = "Failure in launchLCMProvisioning: ";
			if ( accessRequestId != null ) {
				ir =
						(IdentityRequest) context.getObjectByName(IdentityRequest.class, accessRequestId);
				ir.setExternalTicketId(body.reqId);
				ir.setSource("Service-Now");
				ir.setRequesterDisplayName(launcherDisplayName);
				ir.getAttributes().put("requestProcessed", "init");
				addSnowApprovalsToAccessRequest(body, context, ir, launch.getTaskResult());
				context.saveObject(ir);
				context.commitTransaction();
			}

			/* Log the identity request errors in the case */
			if ( null != ir && null != wfcontext ) {
				wfcontext.getWorkflowCase().addMessages(ir.getErrors());
			}
		}

		JSONObject jo = new JSONObject();
		jo.put("identityRequestId", accessRequestId);
		jo.put("errors", messages);
		logger.debug("*Result from request creation* " + jo.toString());
		return jo.toString();
	}
}
