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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.api.Workflower;
import branobex.authorization.Authorizer;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.AccountSelection;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityRequest;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningTarget;
import branobex.object.QueryOptions;
import branobex.object.TaskResult;
import branobex.object.Workflow;
import branobex.object.WorkflowLaunch;
import branobex.rest.model.CreateAccessRequest;
import branobex.rest.model.CreateAccessRequestBody;
import branobex.rest.model.CreateMultipleAccessRequestsBody;
import branobex.rest.model.SelectedAccount;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;
import branobex.workflow.WorkflowContext;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name = "bearerAuth", type = SecuritySchemeType.HTTP, scheme = "bearer", description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {
  private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);

  private List<ProvisioningTarget> getProvisioningTargets(String accessName, List<SelectedAccount> selectedAccounts,
      BranoBexContext context, String uid) throws GeneralException {
    QueryOptions queryOptions = new QueryOptions();
    queryOptions.addFilter(Filter.eq("name", accessName));
    List<Bundle> rolesResult = context.getObjects(Bundle.class, queryOptions);
    List<ProvisioningTarget> provisioningTargets = new ArrayList<ProvisioningTarget>();

    ProvisioningTarget provisioningTarget = new ProvisioningTarget(rolesResult.get(0));
    provisioningTarget.setAssignmentId(uid);

    List<AccountSelection> accountSelections = new ArrayList<AccountSelection>();

    for (SelectedAccount selectedAccount : selectedAccounts) {
      // Init
      AccountSelection accountSelection = new AccountSelection();
      AccountSelection.AccountInfo accountInfo = new AccountSelection.AccountInfo();

      // Update AccountInfo
      accountInfo.setDisplayName(selectedAccount.accountDisplayName);
      accountInfo.setNativeIdentity(selectedAccount.accountNativeIdentity);

      // Update AccountSelection
      accountSelection.setApplicationName(selectedAccount.applicationName);
      accountSelection.setApplicationId(selectedAccount.applicationId);
      accountSelection.setSelection(selectedAccount.selection);

      accountSelections.add(accountSelection);
    }

    provisioningTarget.setAccountSelections(accountSelections);
    provisioningTargets.add(provisioningTarget);

    return provisioningTargets;
  }

  @POST
  @Path("/createAccessRequestWithMultipleItems")
  @Operation(summary = "Create a batch of new accesses", description = "Creating a batch of new access request for the ServiceNow user", responses = {
      @ApiResponse(description = "Result of the request creating", content = @Content(schema = @Schema(implementation = CreateAccessRequest.class))) }, requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = CreateMultipleAccessRequestsBody.class))))
  @SecurityRequirement(name = "bearerAuth")
  @Consumes({ MediaType.APPLICATION_JSON })
  @Produces({ MediaType.APPLICATION_JSON })
  public Response createAccessRequestWithMultipleItems(final Map<String, Object> params)
      throws GeneralException, ParseException {

    authorize(new Authorizer[] { new OAuthRightAuthorizer(new String[] { "FullAccessServiceNowServiceCatalog" }) });

    final ObjectMapper mapper = new ObjectMapper();
    CreateMultipleAccessRequestsBody body = mapper.convertValue(params, CreateMultipleAccessRequestsBody.class);

    final BranoBexContext context = BranoBexFactory.getCurrentContext();
    ProvisioningPlan plan = new ProvisioningPlan();
    HashMap<String, CreateAccessRequestBody> requestsMap = new HashMap<String, CreateAccessRequestBody>();
    String snSetUpUserName = this.getAuthenticatedUser();
    if ((body.identityName != null) && (body.identityAttributeName != null)) {
      QueryOptions qoSearchIdentity = new QueryOptions();
      qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.identityName));
      Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
      if (itIdentitySearh.hasNext()) {
        body.identityName = (String) ((Object[]) itIdentitySearh.next())[0];
      }
    }
    if ((body.snOpenedBy != null) && (body.identityAttributeName != null)) {
      QueryOptions qoSearchIdentity = new QueryOptions();
      qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.snOpenedBy));
      Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
      if (itIdentitySearh.hasNext()) {
        snSetUpUserName = (String) ((Object[]) itIdentitySearh.next())[0];
      }
    }
    for (CreateAccessRequestBody request : body.items) {
      request.identityName = body.identityName;
      ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
      ProvisioningPlan.AttributeRequest attributes = new ProvisioningPlan.AttributeRequest();
      Attributes<String, Object> arguments = new Attributes<String, Object>();
      boolean assignment = false;
      final String inputDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
      if (request.startdate.length() > 0) {
        if (!this.isValidISODateTime(request.startdate)) {
          throw new GeneralException("Error when trying to parse value of input param 'startdate'");
        }
        Date startDateDt = new SimpleDateFormat(inputDateFormat).parse(request.startdate);
        if (null != startDateDt && startDateDt.after(new Date())) {
          arguments.put("addDate", startDateDt);
          assignment = true;
        }
      }
      if (request.enddate.length() > 0) {
        if (!this.isValidISODateTime(request.enddate)) {
          throw new GeneralException("Error when trying to parse value of input param 'enddate'");
        }
        Date endDateDt = new SimpleDateFormat(inputDateFormat).parse(request.enddate);
        if (null != endDateDt && endDateDt.after(new Date())) {
          arguments.put("removeDate", endDateDt);
          assignment = true;
        }
      }
      if (assignment) {
        arguments.put("assignment", true);
      }
      if (request.comments != null && request.comments.length() > 0) {
        arguments.put("comments", request.comments);
      }

      Attributes<String, Object> accountRequestAttrs = new Attributes<String, Object>();
      accountRequestAttrs.put("externalTaskId", request.taskId);
      accountRequest.setArguments(accountRequestAttrs);
      requestsMap.put(request.taskId, request);
      if (request.action.equals("Add")) {
        if (request.accessType.equals("Role")) {
          logger.debug("*Create Access Request for roles* ");
          accountRequest.setApplication("IIQ");
          accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
          attributes.setOp(ProvisioningPlan.Operation.Add);

          attributes.setName("assignedRoles");
          attributes.setValue(request.accessName);
          if (!arguments.isEmpty()) {
            attributes.setArguments(arguments);
          }
          accountRequest.add(attributes);
          if (request.selectedAccounts.size() > 0) {
            String uniqueAssignmentUID = Util.uuid();
            attributes.setAssignmentId(uniqueAssignmentUID);
            plan.setProvisioningTargets(
                this.getProvisioningTargets(request.accessName, request.selectedAccounts, context, uniqueAssignmentUID));
          }
          logger.debug("*Create Access Request for roles accountrequest* " + accountRequest);

        } else {
          logger.debug("*Create Access Request for entitlement* ");
          accountRequest.setApplication(request.application);
          accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
          if (request.selectedAccounts.size() > 0
              && (!Util.isNullOrEmpty(request.selectedAccounts.get(0).selection))) {
            accountRequest.setNativeIdentity(request.selectedAccounts.get(0).selection);
          }
          attributes.setOperation(ProvisioningPlan.Operation.Add);
          attributes.setDisplayValue(request.accessName);
          attributes.setValue(request.value);
          attributes.setName(request.attribute);
          if (!arguments.isEmpty()) {
            attributes.setArguments(arguments);
          }
          accountRequest.add(attributes);
          logger.debug("*Create Access Request for entitlement accountrequest * " + accountRequest);
        }

      } else {
        if (request.accessType.equals("Role")) {
          logger.debug("*Remove Access Request for roles accountrequest* ");
          accountRequest.setApplication("IIQ");
          accountRequest.setOp(ProvisioningPlan.ObjectOperation.Modify);
          attributes.setOp(ProvisioningPlan.Operation.Remove);

          attributes.setName("assignedRoles");
          attributes.setValue(request.accessName);
          if (!arguments.isEmpty()) {
            attributes.setArguments(arguments);
          }
          accountRequest.add(attributes);
          logger.debug("*Remove Access Request for roles accountrequest* " + accountRequest);

        } else {
          logger.debug("*Remove Access Request for entitlement * ");
          accountRequest.setApplication(request.application);
          accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
          if (request.selectedAccounts.size() > 0
              && (!Util.isNullOrEmpty(request.selectedAccounts.get(0).selection))) {
            accountRequest.setNativeIdentity(request.selectedAccounts.get(0).selection);
          }
          attributes.setOperation(ProvisioningPlan.Operation.Remove);
          attributes.setDisplayValue(request.accessName);
          attributes.setValue(request.value);
          attributes.setName(request.attribute);
          if (!arguments.isEmpty()) {
            attributes.setArguments(arguments);
          }
          accountRequest.add(attributes);
          logger.debug("*Remove Access Request for entitlement accountrequest * " + accountRequest);
        }
      }

      plan.add(accountRequest);
    }
    plan.setIdentity((Identity) context.getObjectByName(Identity.class, body.identityName));
    Workflow lcmWorkflow = null;
    String sodPolicyScheme = "";

    lcmWorkflow = context.getObjectByName(Workflow.class, body.workflowName);

    if (lcmWorkflow != null) {
      List<Workflow.Variable> vars = lcmWorkflow.getVariableDefinitions();
      for (Workflow.Variable key : vars) {
        if (key.getName().equals("policyScheme")) {
          sodPolicyScheme = key.getInitializer();
          break;
        }
      }
    }

    if (sodPolicyScheme.equals("interactive")) {
      sodPolicyScheme = "continue";
    }
    Identity launcher = context.getObjectByName(Identity.class, snSetUpUserName);
    String launcherDisplayName = launcher.getDisplayableName();

    Attributes<String, Object> wfArgs = new Attributes<String, Object>();
    wfArgs.put("identityName", body.identityName);
    wfArgs.put("identityDisplayName", plan.getIdentity().getDisplayableName());
    wfArgs.put("launcher", launcher.getName());
    wfArgs.put("flow", "AccessRequest");
    wfArgs.put("source", "LCM");
    wfArgs.put("plan", plan);
    wfArgs.put("policyScheme", sodPolicyScheme);
    logger.debug("*Workflow Args* " + wfArgs);
    logger.debug("Final workflowName: " + body.workflowName);

    String targetId = plan.getIdentity().getId();
    WorkflowLaunch wflaunch = new WorkflowLaunch();
    Workflow wf = context.getObjectByName(Workflow.class, body.workflowName);
    wflaunch.setWorkflowName(wf.getName());
    wflaunch.setWorkflowRef(wf.getName());
    wflaunch.setCaseName("Run " + body.workflowName + " for: " + body.identityName + " (" + new Date() + ")");

    wflaunch.setVariables(wfArgs);

    Workflower workflower = new Workflower(context);
    WorkflowLaunch launch = workflower.launch(wflaunch);

    String taskResultId = launch.getTaskResult().getId();
    String accessRequestId = null;

    if (null != launch.getTaskResult().getAttribute("identityRequestId")) {
      accessRequestId = launch.getTaskResult().getAttribute("identityRequestId").toString();
    }
    if (null == accessRequestId) {
      QueryOptions qo = new QueryOptions();
      qo.addFilter(Filter.eq("IdentityRequest.targetId", targetId));
      qo.addFilter(Filter.eq("IdentityRequest.executionStatus", "executing"));
      Iterator<Object[]> iterator = context.search(IdentityRequest.class, qo, "name");
      while (iterator.hasNext()) {
        Object[] values = iterator.next();
        accessRequestId = (String) values[0];
        IdentityRequest identityRequest = context.getObjectByName(IdentityRequest.class, accessRequestId);
        if (taskResultId.equalsIgnoreCase(identityRequest.getTaskResultId())) {
          break;
        }
      }
    }

    IdentityRequest ir = null;
    WorkflowContext wfcontext = launch.getWorkflowContext();
    if ((launch.getTaskResult().getCompletionStatus() != null
        && launch.getTaskResult().getCompletionStatus() != TaskResult.CompletionStatus.Success)
        || null != accessRequestId) {
    }
    List<Message> messages = null;
    if (launch.getTaskResult().getCompletionStatus() == TaskResult.CompletionStatus.Error) {
      messages = launch.getTaskResult().getMessages();
      wfcontext.getWorkflowCase().addMessages(messages);
      accessRequestId = null;
    } // Update access request process
    if (accessRequestId != null) {
      ir = (IdentityRequest) context.getObjectByName(IdentityRequest.class, accessRequestId);
      ir.setExternalTicketId(body.reqId);
      ir.setSource("Service-Now");
      ir.setRequesterDisplayName(launcherDisplayName);
      ir.getAttributes().put("requestProcessed", "init");

      this.updateSnowApprovals(body, context, ir, launch.getTaskResult());

      context.saveObject(ir);
      context.commitTransaction();
    } // Update workflow and errors
    if ((null != ir) && (null != wfcontext)) {
      wfcontext.getWorkflowCase().addMessages(ir.getErrors());
    }
    JSONObject jo = new JSONObject();
    jo.put("identityRequestId", accessRequestId);
    jo.put("errors", messages);
    logger.debug("*Result from request creation* " + jo);
    return Response.ok(jo.toString(), "application/json").build();
  }

}
