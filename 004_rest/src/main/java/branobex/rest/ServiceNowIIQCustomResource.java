/*
 * Serves REST endpoints under the path "Custom" for an external request catalog. The endpoints
 * read roles, entitlements, identities and filter lists, search for access that can be requested
 * or removed, and validate a request against current assignments, pending requests and policy
 * violations. They also create access requests by building a ProvisioningPlan and launching a
 * named workflow, and they list, approve and reject approvals. Each endpoint calls authorize with
 * the catalog OAuth right before it reads from the context, then works through the current
 * BranoBexContext with QueryOptions and Filter queries. Callers usually identify people by a value
 * of a caller-chosen attribute (identityAttributeName), which the code resolves to an identity id
 * or name first. Request creation stores the caller's task id as "externalTaskId" on each account
 * request, and the approval endpoints later match request items and approval items on that same
 * key.
 */
package branobex.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

import branobex.api.ObjectUtil;
import branobex.api.Provisioner;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.api.ViolationDetailer;
import branobex.api.Workflower;
import branobex.authorization.Authorizer;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.AccountSelection;
import branobex.object.Application;
import branobex.object.ApprovalItem;
import branobex.object.ApprovalSet;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.ColumnConfig;
import branobex.object.Comment;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityEntitlement;
import branobex.object.IdentityRequest;
import branobex.object.IdentityRequestItem;
import branobex.object.ManagedAttribute;
import branobex.object.PolicyViolation;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;
import branobex.object.ProvisioningTarget;
import branobex.object.QueryOptions;
import branobex.object.BranoBexObject;
import branobex.object.TaskResult;
import branobex.object.WorkItem;
import branobex.object.Workflow;
import branobex.object.WorkflowLaunch;
import branobex.object.WorkflowSummary;
import branobex.persistence.Sequencer;
import branobex.rest.model.Access;
import branobex.rest.model.AccessBody;
import branobex.rest.model.AccessItems;
import branobex.rest.model.AccessItemsBody;
import branobex.rest.model.AccessList;
import branobex.rest.model.AccessListBody;
import branobex.rest.model.ApplicationNameList;
import branobex.rest.model.ApproveRequest;
import branobex.rest.model.ApproveResponse;
import branobex.rest.model.AuditEvent;
import branobex.rest.model.ConfigurationResponse;
import branobex.rest.model.CreateAccessRequest;
import branobex.rest.model.CreateAccessRequestBody;
import branobex.rest.model.CreateMultipleAccessRequestsBody;
import branobex.rest.model.Entitlement;
import branobex.rest.model.EntitlementOwnerList;
import branobex.rest.model.Error;
import branobex.rest.model.FilterList;
import branobex.rest.model.IdentityAccessSelection;
import branobex.rest.model.IdentityOrWorkGroup;
import branobex.rest.model.PendingApprovalItem;
import branobex.rest.model.PendingApprovals;
import branobex.rest.model.Role;
import branobex.rest.model.RoleDetails;
import branobex.rest.model.RoleDetailsBody;
import branobex.rest.model.SearchAccessObject;
import branobex.rest.model.SearchFilter;
import branobex.rest.model.SearchRequest;
import branobex.rest.model.SearchResponse;
import branobex.rest.model.SelectedAccount;
import branobex.rest.model.SnApproval;
import branobex.rest.model.ValidationBody;
import branobex.rest.model.ValidationError;
import branobex.rest.model.ValidationResponse;
import branobex.rest.ui.requestaccess.AccessItemResource;
import branobex.server.Auditor;
import branobex.service.AdditionalQuestionsService;
import branobex.service.useraccess.UserAccessSearchResults;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.ObjectNotFoundException;
import branobex.tools.Util;
import branobex.web.lcm.IdentityAccountSelection;
import branobex.web.modeler.RoleUtil;
import branobex.workflow.WorkflowContext;

/**
 * Resource class mounted at "Custom". The security-scheme annotations only describe bearer
 * authentication in the generated API description; the real access check is the authorize call at
 * the start of each endpoint. authorize, getContext and the request field used by
 * getAuthenticatedUser come from the BaseResource superclass. Helpers at the end of the class are
 * shared by several endpoints: identity lookup, display-name lookup, manager and workgroup
 * expansion, and recording approval summaries.
 */
@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name = "bearerAuth", type = SecuritySchemeType.HTTP, scheme = "bearer", description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {
    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);
    private static final String LCM_PROVISIONING_WF_END_STEP = "end";
    private static final String IDENTITY_ATTRIBUTE_NAME = "name";
    /**
     * Name of the OAuth right that every endpoint demands. Some methods use this constant and
     * others pass the same text as a string literal, so renaming the right means changing every
     * one of those places.
     */
    public static final String FULL_ACCESS_SERVICENOW_SERVICE_CATALOG = "FullAccessServiceNowServiceCatalog";


    @Parameter(hidden=true)
    private String authnUsername;

    @Parameter(hidden=true)
    private String authnPassword;

    @GET
    @Path("/Ping")
    @Operation(
            summary = "Ping request to IIQ",
            description = "Checking an IIQ health status",
            responses = @ApiResponse(
                    description = "Service is ok",
                    content = @Content(
                            examples = @ExampleObject("3.0.0")
                    )
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getPing(@Context final HttpHeaders headers) throws GeneralException {
        // Response body for the ping: the plugin version and the system configuration's
        // scopingEnabled flag, sent back as a JSON map.
        Map<String, Object> IIQMetadata = new HashMap<String, Object>();
        try {
            // A failed authorization is caught and returned as a 401 plain-text response carrying
            // the exception message, instead of being thrown to the container like in most other
            // endpoints.
            authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        } catch (Exception ex) {
            return Response.status(401).type(MediaType.TEXT_PLAIN).entity(ex.getMessage()).build();
        }
        // Only the first User-Agent header value is logged. When the header is missing, the list
        // is null or empty and the logged value is null.
        final List<String> userAgents = headers.getRequestHeader("user-agent");
        final String userAgent = userAgents != null && !userAgents.isEmpty() ? userAgents.get(0) : null;
        logger.info("User agent - " + userAgent);
        BranoBexFactory.getCurrentContext();
        IIQMetadata.put("version", PluginDetails.version);

        // scopingEnabled is read as a boolean from the system configuration object and placed next
        // to the version in the same response map.
        Configuration sysConfig = Configuration.getSystemConfig();
        IIQMetadata.put("scopingEnabled" , sysConfig.getBoolean("scopingEnabled"));
        return Response.ok().type(MediaType.APPLICATION_JSON_TYPE).entity(IIQMetadata).build();
    }

    @POST
    @Path("/getRoleDetails")
    @Operation(
            summary = "Get role details",
            description = "Getting details of the role by details",
            responses = @ApiResponse(
                    description = "Details of the role",
                    content = @Content(schema = @Schema(implementation = RoleDetails.class))
            ),
            requestBody = @RequestBody(
                    required = true,
                    content = @Content(schema = @Schema(implementation = RoleDetailsBody.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public String getRoleEntDetails(Map<String, String> param) throws GeneralException, JSONException {
        // Rights are checked first. The body is a map and only its "roleName" key is read.
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        // The role is looked up by its unique name. A missing key or unknown name gives a null
        // bundle, and the method then returns an empty JSON array.
        String name = (String)param.get("roleName");
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        List<JSONObject> items = new ArrayList<JSONObject>();
        List<Map<String, Object>> entDetails = null;
        Bundle bundle = context.getObjectByName(Bundle.class, name);
        if(null != bundle) {
            // RoleUtil.getAllSimpleEntitlements flattens the role into one map per simple
            // entitlement. It is given a fixed en_US locale, a fixed time-zone id and the identity
            // of the authenticated caller, resolved through getAuthenticatedUser.
            entDetails = RoleUtil.getAllSimpleEntitlements(bundle, context, new Locale("en", "US"), TimeZone.getTimeZone("IST"), context.getObjectByName(Identity.class, getAuthenticatedUser()));
        }
        if(null != entDetails && !entDetails.isEmpty()) {
            // Only six keys are copied from each entitlement map. JSONObject.put with a null value
            // removes the key, so a field that is absent in the map is also absent in the output
            // object.
            for(Map details : entDetails) {
                JSONObject joDetails = new JSONObject();
                joDetails.put("applicationName",details.get("applicationName"));
                joDetails.put("description",details.get("description"));
                joDetails.put("displayValue",details.get("displayValue"));
                joDetails.put("property",details.get("property"));
                joDetails.put("roleName",details.get("roleName"));
                joDetails.put("value",details.get("value"));
                items.add(joDetails);
            }
        }
        // ArrayList.toString joins each element's toString inside brackets with ", ". Because each
        // element is a JSONObject, the result is valid JSON array text, for example
        // [{"value":"x"}, {"value":"y"}].
        return items.toString();
    }

    @GET
    @Path("/role/{roleName}")
    @Operation(
            summary = "This API returns a Role by its Name.",
            description = "Getting details of the role by role name",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Role Data"),
                    @ApiResponse(responseCode = "400", description = "Role not found"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error"),
                    @ApiResponse(
                            description = "Details of the role",
                            content =
                            @Content(schema =
                            @Schema(implementation = Role.class)))
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public Role getRoleByName(@PathParam("roleName") String roleName)
    throws GeneralException, JSONException {

        // Trace log of the requested name, written before the rights check.
        logger.trace("Entering getRoleByName for roleName `" + roleName + "`.");
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        //Getting role By Name
        Bundle bundle = context.getObjectByName(Bundle.class, roleName);

        // A missing role ends the call with a WebApplicationException carrying 404 NOT_FOUND,
        // which JAX-RS turns into that HTTP status. The error is also logged.
        if (bundle == null) {
            logger.error("The role with name '" + roleName + "' is not found");
            throw new WebApplicationException("The role with name '" + roleName + "' is not found", Response.Status.NOT_FOUND);
        }

        // The Role DTO carries id, name and display name. Owner id and owner name are both null
        // when the role has no owner.
        return new Role(bundle.getId(),
                bundle.getName(),
                bundle.getDisplayName(),
                bundle.getOwner() != null ? bundle.getOwner().getId() : null,
                bundle.getOwner() != null ? bundle.getOwner().getName() : null);
    }

    @GET
    @Path("/entitlement")
    @Operation(
            summary = "This API returns a Entitlement",
            description = "Getting details of the Entitlement by application, type and value",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Role Data"),
                    @ApiResponse(responseCode = "400", description = "Role not found"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error"),
                    @ApiResponse(
                            description = "Details of the Entitlement",
                            content =
                            @Content(schema =
                            @Schema(implementation = Entitlement.class)))
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public Entitlement getEntitlement(@QueryParam("application") String application,
                                      @QueryParam("entitlementAttribute") String entitlementAttribute,
                                      @QueryParam("entitlementValue") String entitlementValue)
    throws GeneralException, JSONException {

        // Trace log of all three query parameters before the rights check.
        logger.trace("Entering getEntitlement for application `" + application + "`, entitlementAttribute `" + entitlementAttribute + ", entitlementValue `" + entitlementValue + "`.");
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        // All three conditions are ANDed: the attribute name, the owning application's name and
        // the value must all match for one entitlement to be returned.
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("attribute", entitlementAttribute));
        queryOptions.add(Filter.eq("ManagedAttribute.application.name", application));
        queryOptions.add(Filter.eq("value", entitlementValue));
        Iterator iterator = context.search(ManagedAttribute.class, queryOptions);

        // Only the first match is used. flushIterator is called on the search iterator right after
        // the first row is taken, so the open search is finished before the object is read
        // further.
        if (iterator.hasNext()) {
            ManagedAttribute entitlement =  (ManagedAttribute) iterator.next();
            Util.flushIterator(iterator);
            Application entitlementApplication = entitlement.getApplication();
            Identity entitlementOwner = entitlement.getOwner();

            // The DTO copies id, value, type, requestable flag and display name. Application name
            // and owner id or name become null when the entitlement has no application or no
            // owner.
            return new Entitlement(entitlement.getId ()
                    , entitlement.getValue()
                    , entitlement.getType()
                    , entitlement.isRequestable()
                    , entitlement.getDisplayName()
                    , entitlementApplication != null ? entitlementApplication.getName() : null
                    , entitlementOwner != null ? entitlementOwner.getId() : null
                    , entitlementOwner != null ? entitlementOwner.getName() : null);
        }

        // Reached only when the search returned no rows. The call ends with a 404
        // WebApplicationException whose message names the value, type and application.
        logger.error("The entitlement`" + entitlementValue + "` with type '" + entitlementAttribute + "' from Application `" + application + "` is not found");
        throw new WebApplicationException("The entitlement`" + entitlementValue + "` with type '" + entitlementAttribute + "' from Application `" + application + "` is not found", Response.Status.NOT_FOUND);
    }


    @GET
    @Path("/identityOrWorkGroup/{identityId}")
    @Operation(
            summary = "This API returns a Identity or workGroup by its ID.",
            description = "Getting details of the Identity or workGroup",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Role Data"),
                    @ApiResponse(responseCode = "400", description = "Identity or worGroup not found"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error"),
                    @ApiResponse(
                            description = "Details of the Identity or workGroup",
                            content =
                            @Content(schema =
                            @Schema(implementation = IdentityOrWorkGroup.class)))
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public IdentityOrWorkGroup getIdentityOrWorkGroup(@PathParam("identityId") String identityId)
    throws GeneralException, JSONException {

        // Trace log of the path id before the rights check.
        logger.trace("Entering getIdentityOrWorkGroup for identityId `" + identityId + "`.");
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        //Getting Identity/workGroup By id
        Identity identity = ObjectUtil.getIdentityOrWorkgroup(context, identityId);

        if (identity == null ) {
            logger.error("The identity or workGroup with id '" + identityId + "' is not found");
            throw new WebApplicationException("The identity or workGroup with id '" + identityId + "' is not found", Response.Status.NOT_FOUND);
        }

        Attributes<String, Object> identityAttributes = identity.getAttributes();
        // The identity name fills both the name slot and the user-name slot. The active flag is
        // the negation of isInactive, and the manager is expanded one level through
        // getManagerIdentity, or left null when there is none.
        IdentityOrWorkGroup identityOrWorkGroup = new IdentityOrWorkGroup(identity.getId()
                , identity.getName ()
                , identityAttributes.getString("email")
                , identityAttributes.getString("displayName")
                , identity.getName()
                , !identity.isInactive()
                , identity.getManager() != null ? getManagerIdentity(context, identity.getManager()) : null);

        // For a workgroup, populateWorkGroupMembers sets isWorkGroup and fills the member list. A
        // plain identity keeps the DTO's defaults for those two fields.
        if (identity.isWorkgroup()) {
            populateWorkGroupMembers(context, identity, identityOrWorkGroup);
        }

        return identityOrWorkGroup;
    }


    @GET
    @Path("/securityOfficer")
    @Operation(
            summary = "This API details of security officer for provided business process",
            description = "Getting details of the security officer for provided business process",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Security Officer Details"),
                    @ApiResponse(responseCode = "404", description = "Security Officer not found"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error"),
                    @ApiResponse(
                            description = "Details of the security officer",
                            content =
                            @Content(schema =
                            @Schema(implementation = Entitlement.class)))
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSecurityOfficer(@QueryParam("workFlowName") String workFlowName)
    throws GeneralException, JSONException {

        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        // A missing workFlowName returns 404 with an Error body. This endpoint reports problems as
        // Response objects instead of throwing WebApplicationException.
        if(Util.isNullOrEmpty(workFlowName)) {
            return Response.status(404).type(MediaType.APPLICATION_JSON_TYPE).entity(new Error("The workFlow name must be mandatory.")).build();
        }
        BranoBexContext context = BranoBexFactory.getCurrentContext();

        // The officer is not a property of the workflow object. It is the initializer text of the
        // workflow's "securityOfficerName" variable, so the workflow definition must declare that
        // variable with a literal initializer. A missing workflow or a missing variable both lead
        // to the 404 below.
        Workflow lcmWorkflow = context.getObjectByName(Workflow.class, workFlowName);
        Workflow.Variable variable = lcmWorkflow != null ? lcmWorkflow.getVariableDefinition("securityOfficerName") : null;
        String securityOfficerName = variable != null ? variable.getInitializer() : null;

        if (Util.isNullOrEmpty(securityOfficerName) ) {
            return Response.status(404).type(MediaType.APPLICATION_JSON_TYPE).entity(new Error("Security Officer is not found.")).build();
        }
        // The initializer text is used as the lookup key for ObjectUtil.getIdentityOrWorkgroup. A
        // value that resolves to nothing gives a second 404 with the same message as a missing
        // variable.
        Identity securityOfficerIdentity = ObjectUtil.getIdentityOrWorkgroup(context, securityOfficerName);
        if (securityOfficerIdentity == null) {
            return Response.status(404).type(MediaType.APPLICATION_JSON_TYPE).entity(new Error("Security Officer is not found.")).build();
        }
        Attributes<String, Object> identityAttributes = securityOfficerIdentity.getAttributes();

        // Built the same way as in getIdentityOrWorkGroup: the name is used twice, active is the
        // inverse of inactive, and the manager is expanded one level.
        IdentityOrWorkGroup securityOfficerIdentityOrWorkGroup = new IdentityOrWorkGroup(securityOfficerIdentity.getId()
                , securityOfficerIdentity.getName ()
                , identityAttributes.getString("email")
                , identityAttributes.getString("displayName")
                , securityOfficerIdentity.getName()
                , !securityOfficerIdentity.isInactive()
                , securityOfficerIdentity.getManager() != null ? getManagerIdentity(context, securityOfficerIdentity.getManager()) : null);

        // Check if security Officer is workgroup or not.
        if (securityOfficerIdentity.isWorkgroup()) {
            // A workgroup officer also gets its members listed, each with its own manager
            // expanded.
            populateWorkGroupMembers(context, securityOfficerIdentity, securityOfficerIdentityOrWorkGroup);
        }
        return Response.ok().type(MediaType.APPLICATION_JSON_TYPE).entity(securityOfficerIdentityOrWorkGroup).build();
    }

    @POST
    @Path("/identity")
    @Operation(
            summary = "This API returns a List of identity based on requester scope.",
            description = "Getting List of identity based on requester scope.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Scoped Identity List"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error"),
                    @ApiResponse(
                            description = "List of identity based on requester scope.",
                            content =
                            @Content(schema =
                            @Schema(implementation = IdentityOrWorkGroup.class)))
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScopedIdentityList(@QueryParam("identityAttributeName") String identityAttributeName, @QueryParam("requesterIdentityAttributeValue") String requesterIdentityAttributeValue, List<String> serviceNowUserList)
            throws GeneralException, JSONException {

        // Trace log of the attribute name and the requester value. The request body is the list of
        // user values to look up.
        logger.trace("Entering getIdentityList for identityAttributeName `" + identityAttributeName + "` and requesterIdentityAttributeValue `" + requesterIdentityAttributeValue + "`.");
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        // The result list always starts with the requester, followed by the other identities the
        // requester is allowed to see.
        List<IdentityOrWorkGroup> identityList = new ArrayList<>();
        IdentityOrWorkGroup requesterIdentity = null;
        try {
            // The requester is resolved by calling the searchIdentity endpoint method directly,
            // which runs authorize again. searchIdentity throws when either value is empty or
            // nothing matches, and any such exception is turned into a 404 carrying the error.
            requesterIdentity = searchIdentity(identityAttributeName, requesterIdentityAttributeValue);
            identityList.add(requesterIdentity);
        } catch (Exception e){
            logger.error("getIdentityList request failed for identityAttributeName `" + identityAttributeName + "` and requesterIdentityAttributeValue `" + requesterIdentityAttributeValue + "`. with error " + e.getMessage());
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON).entity(new branobex.rest.model.Error(e)).build();
        }

        BranoBexContext context = BranoBexFactory.getCurrentContext();
        QueryOptions queryOptions = new QueryOptions();
        // Search results are scoped to what the requester may see
        context.setScopeResults(true);
        // The search below runs with scoping on and the requester's user name set on the shared
        // current context, so it only returns identities within that user's scope.
        // requesterIdentity is never null here, because searchIdentity either returns a new DTO or
        // throws, and the throw path has already returned.
        context.setUserName( requesterIdentity != null ? requesterIdentity.userName : null);
        ArrayList<Filter> filterList = new ArrayList<Filter>();
        // One equality filter is built per caller user value on the same attribute, and all of
        // them are ORed together. For example, values u1 and u2 on attribute "email" give email ==
        // u1 OR email == u2.
        for(String snowUsername : serviceNowUserList) {
            filterList.add(Filter.eq(identityAttributeName, snowUsername));
        }

        // With an empty user list no search runs, and the response holds only the requester.
        if (filterList.size() > 0) {
            Filter filter = Filter.or(filterList);
            queryOptions.addFilter(filter);
            Iterator<Identity> identityIterator = context.search(Identity.class, queryOptions);
            while (identityIterator.hasNext()) {
                Identity identity = (Identity)identityIterator.next();
                // The requester is skipped when the search finds it again, by comparing ids, so it
                // appears exactly once at the head of the list.
                if((identity.getId() != null) && (requesterIdentity != null) && (!identity.getId().equals(requesterIdentity.id))) {
                    Attributes<String, Object> identityAttributes = identity.getAttributes();
                    identityList.add(new IdentityOrWorkGroup(identity.getId(), identity.getName(),
                            identityAttributes.getString("email"),
                            identityAttributes.getString("displayName"),
                            identity.getName(), !identity.isInactive(),
                            identity.getManager() != null ? getManagerIdentity(context, identity.getManager()) : null));
                }
            }
        } else {
            // Empty-list path. The raw List cast only changes the generic type seen by the
            // compiler; the body is the same one-element list.
            return Response.ok((List)identityList, "application/json").build();
        }
        return Response.ok(identityList, "application/json").build();
    }

    @GET
    @Path("/searchIdentity")
    @Operation(
            summary = "This API returns a Identity or workGroup by identityAttributeName and identityAttributeValue.",
            description = "Search identity by identityAttributeName and identityAttributeValue.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Role Data"),
                    @ApiResponse(responseCode = "400", description = "Identity not found"),
                    @ApiResponse(responseCode = "500", description = "Internal Server Error"),
                    @ApiResponse(
                            description = "Details of the Identity",
                            content =
                            @Content(schema =
                            @Schema(implementation = IdentityOrWorkGroup.class)))
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public IdentityOrWorkGroup searchIdentity(@QueryParam("identityAttributeName") String identityAttributeName, @QueryParam("identityAttributeValue") String identityAttributeValue)
            throws GeneralException, JSONException {

        logger.trace("Entering searchIdentity for identityAttributeName `" + identityAttributeName + "` and identityAttributeValue `" + identityAttributeValue + "`.");
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        // Both values are required. When either is null or empty the call ends with a 404
        // WebApplicationException, not a 400.
        if (!Util.isEmpty(identityAttributeName) && !Util.isEmpty(identityAttributeValue)) {
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            QueryOptions queryOptions = new QueryOptions();
            // identityAttributeName is used directly as the property of the equality filter, so it
            // must name an identity property that the query layer accepts, for example "name" or
            // an attribute the caller knows.
            queryOptions.addFilter(Filter.eq(identityAttributeName, identityAttributeValue));
            Iterator iterator = context.search(Identity.class, queryOptions);

            // Only the first match is returned, and flushIterator finishes the rest of the search.
            // When several identities share the value, the one the store yields first wins.
            if (iterator.hasNext()) {
                Identity identity =  (Identity) iterator.next();
                Util.flushIterator(iterator);

                Attributes<String, Object> identityAttributes = identity.getAttributes();
                return new IdentityOrWorkGroup(identity.getId()
                        , identity.getName ()
                        , identityAttributes.getString("email")
                        , identityAttributes.getString("displayName")
                        , identity.getName()
                        , !identity.isInactive()
                        , identity.getManager() != null ? getManagerIdentity(context, identity.getManager()) : null);
            } else {
                // No identity matched: the call ends with a 404 whose message repeats the
                // attribute and value.
                logger.error("The identity that matches search criteria `" + identityAttributeName + " equals " + identityAttributeValue + "`  is not found");
                throw new WebApplicationException("The identity that matches search criteria `" + identityAttributeName + " equals " + identityAttributeValue + "`  is not found", Response.Status.NOT_FOUND);
            }
        } else {
            logger.error("identityAttributeName or identityAttributeValue should not be empty");
            throw new WebApplicationException("identityAttributeName or identityAttributeValue should not be empty", Response.Status.NOT_FOUND);
        }
    }

    @POST
    @Path("/getApplicationList")
    @Operation(
            summary = "Get IIQ applications' names",
            description = "Getting all list of requestable IIQ applications' names",
            responses = @ApiResponse(
                    description = "List of the applications' names",
                    content = @Content(schema = @Schema(implementation = ApplicationNameList.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public String getApplicationList() throws GeneralException, JSONException {
        // Rights are checked before the context is used. The body, if any, is not read.
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        JSONObject joAppList = new JSONObject();
        List<String> applicationList = new ArrayList<String>();
        // This is a projection query over requestable entitlements. Only "application.name" is
        // selected, with distinct results and ascending order, so each application that has at
        // least one requestable entitlement appears once, sorted by name.
        QueryOptions qor = new QueryOptions();
        List<QueryOptions.Ordering> orderings = new ArrayList<QueryOptions.Ordering>();
        QueryOptions.Ordering o = new QueryOptions.Ordering("application.name", true);
        orderings.add(o);
        qor.setOrderings(orderings);
        qor.setDistinct(true);
        qor.addFilter(Filter.eq("requestable", true));
        // This search overload takes a single property name and returns rows of Object[] instead
        // of whole objects, which keeps the query light.
        Iterator iterator = context.search(ManagedAttribute.class, qor, "application.name");
        Object[] values = null;
        // Each row holds the single projected column at index 0, cast to String.
        for(;iterator.hasNext();) {
            values = (Object[])((Object[])iterator.next());
            String appName = (String)values[0];
            applicationList.add(appName);
        }
        Util.flushIterator(iterator);
        // Result shape is {"applicationList": ["name", ...]}. An empty list is serialized as [].
        joAppList.put("applicationList",applicationList);
        return joAppList.toString();
    }

    @POST
    @Path("/getEntitlementOwner")
    @Operation(
    summary = "Get entitlements and their owners",
    description = "Getting all list of entitlements names and their owners",
    responses = {@ApiResponse(description = "List of the entitlements and their owners", content = @Content(schema = @Schema(implementation = EntitlementOwnerList.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getEntitlementOwner() throws GeneralException,JSONException {

        // Same right as the other endpoints, given here as a literal string inside an Authorizer
        // array.
        authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        JSONObject joOwnerList =  new JSONObject();

        // The first of two projection queries: owner name and owner display name of requestable
        // entitlements, distinct, ordered by owner display name ascending.
        QueryOptions qor = new QueryOptions();

        List<QueryOptions.Ordering> orderings = new ArrayList<QueryOptions.Ordering>();

        QueryOptions.Ordering o = new QueryOptions.Ordering("owner.displayName", true);

        orderings.add(o);

        qor.setOrderings(orderings);

        qor.setDistinct(true);

        // Requestable entitlements whose owner is null are skipped, so every row has an owner.
        qor.addFilter(Filter.eq("requestable", true));
        qor.addFilter(Filter.notnull("owner"));

        // ownerList is the output, holding one map per owner with identityName and
        // identityDisplayName keys.
        List<Map<String,String>> ownerList = new ArrayList<Map<String, String>>();


        List<String> entOwnerList = new ArrayList<String>();

        // The projected columns are read back by position: values[0] is owner.name and values[1]
        // is owner.displayName, in the order added here.
        List<String> attributes = new ArrayList<String>();

        attributes.add("owner.name");
        attributes.add("owner.displayName");

        // Projection search over ManagedAttribute with both owner columns.
        Iterator iterator = context.search(ManagedAttribute.class,qor,attributes);

        while(iterator.hasNext()){

            Object[] values = (Object[]) iterator.next();

            String ownerName = (String) values[0];
            String ownerDisplayName = (String) values[1];

            Map<String, String> ownerMap = new HashMap<String, String>();
            ownerMap.put("identityName", ownerName);
            ownerMap.put("identityDisplayName", ownerDisplayName);

            ownerList.add(ownerMap);
            // entOwnerList keeps only the owner names, so the role phase can skip owners that are
            // already listed.
            entOwnerList.add(ownerName);
        }
        Util.flushIterator(iterator);

        // The second query covers owners of any role that has an owner. It reuses the same
        // orderings list and projected columns, but applies no requestable filter to roles.
        QueryOptions qor1 = new QueryOptions();

        qor1.setOrderings(orderings);
        qor1.setDistinct(true);
        qor1.addFilter(Filter.notnull("owner"));

        // The iterator variable is reused for the role search after the first one has been
        // flushed.
        iterator = context.search(Bundle.class,qor1,attributes);

        while(iterator.hasNext()){

            Object[] values = (Object[]) iterator.next();

            String ownerName = (String) values[0];
            String ownerDisplayName = (String) values[1];

            // An owner found in both phases is listed once, with its entitlement-phase entry. For
            // example, entitlement owners A and B plus role owners B and C give A, B, C. Role-only
            // owners are appended after the sorted first phase, so the whole list is not globally
            // sorted.
            if(!entOwnerList.contains(ownerName)){

                Map<String, String> ownerMap = new HashMap<String, String>();
                ownerMap.put("identityName", ownerName);
                ownerMap.put("identityDisplayName", ownerDisplayName);

                ownerList.add(ownerMap);
            }
        }

        Util.flushIterator(iterator);

        // Result shape is {"entOwnerList": [{"identityName":..., "identityDisplayName":...},
        // ...]}.
        joOwnerList.put("entOwnerList",ownerList);

        return joOwnerList.toString();

    }



    @POST
    @Path("/getFilterLists")
    @Operation(
    summary = "Get lists for filters",
    description = "Getting lists of applications' names and entitlements with their owners for filtering",
    responses = {@ApiResponse(description = "Lists for filtering (NOTE: `joAppList` and `joEntOwnerList` values are JSON encoded)", content = @Content(schema = @Schema(implementation = FilterList.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getFilterLists() throws GeneralException,JSONException{

        logger.debug("****Inside filter list method****");

        // Rights are checked here, and checked again by each of the two methods called below.
        authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        JSONObject joFilterList =  new JSONObject();
        JSONObject joFilterLists =  new JSONObject();


        // getApplicationList and getEntitlementOwner are called as plain Java methods. Each
        // returns a JSON string, which is stored as a string value and not as a nested object, so
        // the client must parse joAppList and joEntOwnerList a second time.
        joFilterList.put("joAppList",getApplicationList());

        joFilterList.put("joEntOwnerList",getEntitlementOwner());


        // Result shape is {"filterList": {"joAppList": "<json>", "joEntOwnerList": "<json>"}}.
        joFilterLists.put("filterList",joFilterList);

        return joFilterLists.toString();

    }


    @POST
    @Path("/getConfiguration")
    @Operation(
    summary = "Get configuration info",
    description = "Get IdentityIQ configuration options",
    responses = {@ApiResponse(description = "Get IdentityIQ configuration options", content = @Content(schema = @Schema(implementation = ConfigurationResponse.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getConfiguration() throws GeneralException,JSONException {
        // Rights are checked, then only one configuration key is read.
        authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        JSONObject response = new JSONObject();
        // Only "enableRoleSunAssign" is read from the context configuration. If the key is unset,
        // put with a null value drops it and the body becomes "{}".
        response.put("enableRoleSunAssign", context.getConfiguration().get("enableRoleSunAssign"));

        return response.toString();
    }

    @POST
    @Path("/accessItems")
    @Operation(
    summary = "Get list of accesses",
    description = "Getting an list of available accesses based on the filters. Supports scoping feature of IIQ",
    responses = {@ApiResponse(description = "List of available accesses", content = @Content(schema = @Schema(implementation = AccessItems.class)))},
    requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = AccessItemsBody.class)))
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getAccessItems(Map<String, String> param) {

        // Trace log of the whole parameter map, before the rights check.
        logger.trace("Entering getAccessItems for param `"+param.toString()+"`.");
        // An authorization failure is not thrown. The method returns the normal response shape
        // with an empty list, a count of 0 and a "msg" text, so the client always receives
        // parsable JSON.
        try {
            //Always check for authorization before continuing
            authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});
        } catch (GeneralException e) {
            JSONObject returnItem = new JSONObject();
            returnItem.put("msg", "Unauthorized user.");
            returnItem.put("accessItems", new ArrayList());
            returnItem.put("totalResultCount",0);
            return returnItem.toString();
        }

        List<Map<String,Object>> results = null;

        List assignedAccess = new ArrayList();
        // identitySize is the number of identities selected by the caller, and only the value 1
        // enables the already-assigned check. A missing value counts as 0, and a non-numeric one
        // throws NumberFormatException.
        int identitySize = !Util.isNullOrEmpty(param.get("identitySize")) ? Integer.parseInt(param.get("identitySize")) : 0;
        long totalResultCount = 0;
        //Add access
        if (!Util.isNullOrEmpty(param.get("calledFrom")) && param.get("calledFrom").equalsIgnoreCase("add")) {
            // calledFrom "add" runs a Keyword search over requestable access, and "remove" runs a
            // CurrentAccess search over what the identity holds. Any other value leaves results
            // null and returns an empty list with count 0.
            try {
                UserAccessSearchResults searchResult = search(param, "Keyword");
                results = searchResult.getResults();
                totalResultCount = searchResult.getTotalResultCount();
                // Assigned access is gathered only for one identity in the add flow. In the remove
                // flow, or with several identities, assignedAccess stays empty and every item is
                // flagged isAlreadyAssigned false.
                if (identitySize == 1) {
                    assignedAccess = getAssignedAccesses(getIdentity(param.get("identityName"), param.get("identityAttributeName")), param.get("accessType"));
                }
            } catch (GeneralException e) {
                JSONObject returnItem = new JSONObject();
                returnItem.put("accessItems", new ArrayList());
                returnItem.put("totalResultCount", 0);
                // search throws a GeneralException whose message marks a missing requester. That
                // text is matched here to report which requester name is unknown; any other
                // failure gets a generic message.
                if (e.getMessage().contains("Requester is missing in IIQ")) {
                    returnItem.put("msg", "Identity for requester '" + param.get("requesterName") + "' is missing in IIQ");
                } else {
                    returnItem.put("msg", "Error while fetching accesses.");
                }
                return returnItem.toString();
            }
        } else if (!Util.isNullOrEmpty(param.get("calledFrom")) && param.get("calledFrom").equalsIgnoreCase("remove")) {
            try {
                // The remove flow uses the same search with the CurrentAccess search type. The
                // identity's already-held access is not gathered separately here.
                UserAccessSearchResults searchResult = search(param, "CurrentAccess");
                results = searchResult.getResults();
                totalResultCount = searchResult.getTotalResultCount();
            } catch (GeneralException e) {
                JSONObject returnItem = new JSONObject();
                returnItem.put("accessItems", new ArrayList());
                returnItem.put("totalResultCount", 0);
                if (e.getMessage().contains("Requester is missing in IIQ")) {
                    returnItem.put("msg", "Identity for requester '" + param.get("requesterName") + "' is missing in IIQ");
                } else {
                    returnItem.put("msg", "Error while fetching accesses.");
                }
                return returnItem.toString();
            }
        }
        // Each search result map is turned into one JSON object. Roles and entitlements share the
        // common keys, and entitlements get extra ones.
        List<JSONObject> items = new ArrayList<>();
        if (results != null) {
            for (Map<String, Object> result : results) {

                JSONObject jsonObject = new JSONObject();
                // The result keys "owner.displayName", "application.name" and "application.id" are
                // the same strings set as properties in the column configs passed to the search.
                jsonObject.put("id", result.get("id"));
                jsonObject.put("displayName", result.get("displayableName"));
                jsonObject.put("name",result.get("name"));
                jsonObject.put("description", result.get("description"));
                jsonObject.put("type", result.get("accessType"));
                jsonObject.put("Owner", result.get("owner.displayName"));
                // For entitlements, "name" is the displayable name when present, otherwise the raw
                // value. The value also replaces "displayName" in that case. Roles keep the name
                // from the result.
                if (result.get("accessType").equals("Entitlement")) {
                    jsonObject.put("application", result.get("application.name"));
                    jsonObject.put("applicationId", result.get("application.id"));
                    jsonObject.put("attribute", result.get("attribute"));
                    jsonObject.put("value", result.get("value"));
                    if (!Util.isNullOrEmpty((String) result.get("displayableName"))) {
                        jsonObject.put("name", result.get("displayableName"));
                    } else {
                        jsonObject.put("displayName", result.get("value"));
                        jsonObject.put("name", result.get("value"));
                    }
                    // nativeIdentity and accountName are only copied when non-null, which happens
                    // for account-specific entitlement results.
                    if (result.get("nativeIdentity") != null) {
                        jsonObject.put("nativeIdentifier", result.get("nativeIdentity").toString());

                    }
                    if(result.get("accountName")!=null) {
                        jsonObject.put("account", result.get("accountName").toString());
                    }
                }
                //Flag accesses the single selected identity already has
                if (identitySize == 1) {
                    // The comparison uses the key getAssignedAccesses stored: the display name for
                    // entitlements that have one, otherwise the value, and the role name for
                    // roles. For example, an entitlement whose displayable name is "Finance Read"
                    // is flagged when getAssignedAccesses returned "Finance Read".
                    if (result.get("accessType").equals("Entitlement")) {
                        if (!Util.isNullOrEmpty((String) result.get("displayableName"))) {
                            if (assignedAccess.contains(result.get("displayableName").toString())) {
                                jsonObject.put("isAlreadyAssigned", true);
                            } else {
                                jsonObject.put("isAlreadyAssigned", false);
                            }
                        } else if (assignedAccess.contains(result.get("value"))) {
                            jsonObject.put("isAlreadyAssigned", true);
                        } else {
                            jsonObject.put("isAlreadyAssigned", false);
                        }
                    } else if (assignedAccess.contains(result.get("name"))) {
                        jsonObject.put("isAlreadyAssigned", true);
                    } else {
                        jsonObject.put("isAlreadyAssigned", false);
                    }
                } else {
                    // With several identities, or outside the add flow, nothing is compared and
                    // the flag is always false.
                    jsonObject.put("isAlreadyAssigned", false);
                }


                items.add(jsonObject);
            }
        }
        // Result shape is {"accessItems": [...], "totalResultCount": n}. totalResultCount comes
        // from the search, not from the list size, so it can exceed the number of items on the
        // returned page.
        JSONObject returnItem = new JSONObject();
        returnItem.put("accessItems", items);
        returnItem.put("totalResultCount", totalResultCount);
        return returnItem.toString();
    }

    /**
     * Resolves the target identity, the requester and the optional application and owner filters
     * to ids, then passes a parameter map and a column layout to UserAccessUtil. searchType is
     * "Keyword" in the add flow and "CurrentAccess" in the remove flow.
     */
    private UserAccessSearchResults search(Map<String, String> param, String searchType) throws GeneralException {

        logger.trace("Entering search");

        String identityId = null, requesterId = null, applicationId=null, ownerId=null;
        // All inputs come from the request map. limit and offset are forwarded unchanged as
        // strings, and offset is passed under the key "start".
        String identityName= param.get("identityName");
        String requesterName = param.get("requesterName");
        String identityAttributeName= param.get("identityAttributeName");
        String accessType = param.get("accessType");
        String searchQuery = param.get("basicFilter");
        String limit = param.get("limit");
        String start = param.get("offset");
        String filterApplicationName =param.get("filterAddAccessApplication");
        String filterOwnerName =param.get("filterAddAccessOwner");
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        // The target identity is optional. When it is named but not found, the search fails with a
        // GeneralException before any query for access runs.
        if(!Util.isNullOrEmpty(identityName) && !Util.isNullOrEmpty(identityAttributeName)){
            Identity identity = getIdentity(identityName,identityAttributeName);
            if(identity == null){
                throw new GeneralException("Identity is missing in IIQ");
            }
            identityId = identity.getId();
        }
        // The requester is required. Without requesterName, without identityAttributeName, or with
        // no match, the method throws the message that getAccessItems matches on to report a
        // missing requester.
        if(!Util.isNullOrEmpty(requesterName) && !Util.isNullOrEmpty(identityAttributeName)){
            Identity requester = getIdentity(requesterName,identityAttributeName);
            if(requester != null) {
                requesterId = requester.getId();
                // The application and owner filter names are resolved to ids only inside the
                // requester branch. A name that matches nothing leaves the id null, and the
                // corresponding filter is then left out without any error.
                if (!Util.isNullOrEmpty(filterApplicationName)) {
                    QueryOptions qoSearchIdentity = new QueryOptions();
                    qoSearchIdentity.addFilter(Filter.eq("name", filterApplicationName));
                    Iterator itApplicationSearch = context.search(Application.class, qoSearchIdentity, "id");
                    if (itApplicationSearch.hasNext()) {
                        applicationId = (String) ((Object[]) itApplicationSearch.next())[0];
                    }
                    Util.flushIterator(itApplicationSearch);
                }
                if(!Util.isNullOrEmpty(filterOwnerName)){
                    QueryOptions qoSearchIdentity = new QueryOptions();
                    // The owner filter is matched on the identity "name" property, not on
                    // identityAttributeName, so the caller must send the owner's name.
                    qoSearchIdentity.addFilter(Filter.eq("name", filterOwnerName));
                    Iterator itOwnerSearch = context.search(Identity.class, qoSearchIdentity, "id");
                    if (itOwnerSearch.hasNext()) {
                        ownerId = (String) ((Object[]) itOwnerSearch.next())[0];
                    }
                    Util.flushIterator(itOwnerSearch);
                }
            } else{
                throw new GeneralException("Requester is missing in IIQ");
            }
        } else{
            throw new GeneralException("Requester is missing in IIQ");
        }

        // UserAccessUtil is built with a fixed en_US locale, so descriptions and labels come back
        // in that locale.
        UserAccessUtil   userAccessUtil  = new UserAccessUtil(context,new Locale("en", "US"));
        // queryParameters mimics the request parameters of an access search: type, paging,
        // optional keyword, target identity id and per-type filters.
        Map<String, String> queryParameters = new HashMap<String, String>();
        queryParameters.put("searchType", searchType);
        queryParameters.put("limit", limit);
        queryParameters.put("start", start);

        if (!Util.isNullOrEmpty(searchQuery)) {

            queryParameters.put("query", searchQuery);
        }

        if (!Util.isNullOrEmpty(identityId)) {
            queryParameters.put("identityId", identityId);
        }

        Map<String, List<ColumnConfig>> columns =new HashMap<String, List<ColumnConfig>>();
        // accessType must be "entitlements" or "roles". Any other value adds neither an
        // access-type parameter nor columns, and a null value throws NullPointerException.
        if(accessType.equals("entitlements")) {
            columns.put("Entitlement", getEntitlementColumnConfigs());
            String accessTypeFilter = "Entitlement";
            queryParameters.put("accessType", accessTypeFilter);
            if(!Util.isNullOrEmpty(applicationId)) {
                // Entitlement filters are JSON strings in operation/value form. The application id
                // goes inside an array value and the owner id as a single string. For example,
                // application id abc yields {"operation":"Equals","value":["abc"]}.
                String applicationFilter = "{\"operation\":\"Equals\",\"value\":[\"" + applicationId + "\"]}";
                queryParameters.put("applicationIds", applicationFilter);
            }
            if(!Util.isNullOrEmpty(ownerId)){
                String ownerFilter = "{\"operation\":\"Equals\",\"value\":\""+ownerId+"\"}";
                queryParameters.put("ownerId", ownerFilter);
            }
        }
        else if(accessType.equals("roles")) {
            columns.put("Role", getRoleColumnConfigs());
            String accessTypeFilter = "Role";
            queryParameters.put("accessType", accessTypeFilter);
            // Roles are filtered by source application name, not by id, but only when that name
            // resolved to an application above. The owner filter passes the bare owner id under
            // roleOwnerId, with no JSON wrapping.
            if(!Util.isNullOrEmpty(applicationId) && !Util.isNullOrEmpty(filterApplicationName)) {
                String applicationFilter = "{\"operation\":\"Equals\",\"value\":[\"" + filterApplicationName + "\"]}";
                queryParameters.put("sourceApplicationNames", applicationFilter);
            }
            if(!Util.isNullOrEmpty(ownerId) && !Util.isNullOrEmpty(filterOwnerName)){
                queryParameters.put("roleOwnerId", ownerId);
            }
        }
        // The requester is loaded again by id and its name is set as the context user, so the
        // results are computed as that user. requesterId is non-null here, because a missing
        // requester already threw above.
        Identity requester = context.getObjectById(Identity.class, requesterId);
        if (requester != null)
            context.setUserName(requester.getName());
        return userAccessUtil.getResults(queryParameters, columns,requester);
    }


    /**
     * Five columns for role results: access type, owner (grouped and sorted by owner.displayName),
     * then three field-only columns name, type and displayableName that carry data into the result
     * maps.
     */
    private List<ColumnConfig> getRoleColumnConfigs() {
        List<ColumnConfig> columnConfigs = new ArrayList<ColumnConfig>();
        ColumnConfig columnConfig1 = new ColumnConfig();
        columnConfig1.setHeaderKey("ui_access_type");
        columnConfig1.setDataIndex("displayableAccessType");
        columnConfig1.setStateId("displayableAccessType");

        ColumnConfig columnConfig2 = new ColumnConfig();
        columnConfig2.setHeaderKey("ui_access_owner");
        columnConfig2.setDataIndex("owner");
        columnConfig2.setStateId("owner");
        columnConfig2.setGroupProperty("owner.displayName");
        columnConfig2.setProperty("owner.displayName");
        columnConfig2.setSortProperty("owner.displayName");

        ColumnConfig columnConfig3 = new ColumnConfig();
        // Field-only columns have no header key. They exist so the named properties are fetched
        // and appear in each result map.
        columnConfig3.setFieldOnly(true);
        columnConfig3.setDataIndex("name");
        columnConfig3.setStateId("name");
        columnConfig3.setGroupProperty("name");
        columnConfig3.setProperty("name");
        columnConfig3.setSortProperty("name");
        columnConfig3.setHidden(false);

        ColumnConfig columnConfig4 = new ColumnConfig();
        columnConfig4.setFieldOnly(true);
        columnConfig4.setDataIndex("type");
        columnConfig4.setStateId("type");
        columnConfig4.setGroupProperty("type");
        columnConfig4.setProperty("type");
        columnConfig4.setSortProperty("type");

        ColumnConfig columnConfig5 = new ColumnConfig();
        columnConfig5.setFieldOnly(true);
        columnConfig5.setDataIndex("displayableName");
        columnConfig5.setStateId("displayableName");
        columnConfig5.setGroupProperty("displayableName");
        columnConfig5.setProperty("displayableName");
        columnConfig5.setSortProperty("displayableName");

        columnConfigs.add(columnConfig1);
        columnConfigs.add(columnConfig2);
        columnConfigs.add(columnConfig3);
        columnConfigs.add(columnConfig4);
        columnConfigs.add(columnConfig5);
        return columnConfigs;
    }

	/**
	 * Building the the entitlement grid default columns in one centralized place
	 * where the order will will be the integral part
	 * @return list of column configuration item, responsible to define default columns
	 */
	private List<ColumnConfig> getEntitlementColumnConfigs() {
		// Eight columns in a fixed order. Columns 3 and 8 bring the application name and id, which
		// getAccessItems reads as "application.name" and "application.id".
		List<ColumnConfig> columnConfigs = new ArrayList<>();

		ColumnConfig columnConfig1 = new ColumnConfig();
		columnConfig1.setHeaderKey("ui_access_type");
		columnConfig1.setDataIndex("displayableAccessType");
		columnConfig1.setStateId("displayableAccessType");

		ColumnConfig columnConfig2 = new ColumnConfig();
		columnConfig2.setHeaderKey("ui_access_owner");
		columnConfig2.setDataIndex("owner");
		columnConfig2.setStateId("owner");
		columnConfig2.setGroupProperty("owner.displayName");
		columnConfig2.setProperty("owner.displayName");
		columnConfig2.setSortProperty("owner.displayName");

		ColumnConfig columnConfig3 = new ColumnConfig();
		columnConfig3.setHeaderKey("ui_access_application");
		columnConfig3.setDataIndex("application");
		columnConfig3.setStateId("application");
		columnConfig3.setGroupProperty("application.name");
		columnConfig3.setProperty("application.name");
		columnConfig3.setSortProperty("application.name");

		ColumnConfig columnConfig4 = new ColumnConfig();
		columnConfig4.setHeaderKey("ui_access_account");
		// The account and native-identity columns set only a data index and a state id, with no
		// property. getAccessItems reads them back as "accountName" and "nativeIdentity" when
		// present.
		columnConfig4.setDataIndex("accountName");
		columnConfig4.setStateId("accountName");

		ColumnConfig columnConfig5 = new ColumnConfig();
		columnConfig5.setHeaderKey("ui_access_attribute");
		columnConfig5.setDataIndex("attribute");
		columnConfig5.setStateId("attribute");
		columnConfig5.setGroupProperty("attribute");
		columnConfig5.setProperty("attribute");
		columnConfig5.setSortProperty("attribute");

		ColumnConfig columnConfig6 = new ColumnConfig();
		columnConfig6.setFieldOnly(true);
		columnConfig6.setDataIndex("value");
		columnConfig6.setStateId("value");
		columnConfig6.setGroupProperty("value");
		columnConfig6.setProperty("value");
		columnConfig6.setSortProperty("value");

		ColumnConfig columnConfig7 = new ColumnConfig();
		columnConfig7.setHeaderKey("ui_access_item_detail_native_identifier");
		columnConfig7.setDataIndex("nativeIdentity");
		columnConfig7.setStateId("nativeIdentity");

		ColumnConfig columnConfig8 = new ColumnConfig();
		columnConfig8.setFieldOnly(true);
		// A second column on the "application" data index whose property is application.id, so
		// both the application name and the id are available for each entitlement row.
		columnConfig8.setDataIndex("application");
		columnConfig8.setStateId("application");
		columnConfig8.setGroupProperty("application.id");
		columnConfig8.setProperty("application.id");

		columnConfigs.add(columnConfig1);
		columnConfigs.add(columnConfig2);
		columnConfigs.add(columnConfig3);
		columnConfigs.add(columnConfig4);
		columnConfigs.add(columnConfig5);
		columnConfigs.add(columnConfig6);
		columnConfigs.add(columnConfig7);
		columnConfigs.add(columnConfig8);

		return columnConfigs;

	}
	/**
	 * Returning all assigned accesses(entitlements, roles) to a specific identity
	 * @param access_type defining the accesses type, whether roles or entitlements
	 * @return list of the names of the assigned accesses of the given type
	 */
	private List getAssignedAccesses(Identity requester, String access_type) throws GeneralException {
		// The requester must be non-null, since its name and id are read. Any access_type other
		// than entitlements or roles (ignoring case) returns an empty list.
		List assignedAccesses = new ArrayList();
		BranoBexContext context = BranoBexFactory.getCurrentContext();
		// querying identity entitlements on the identities object
		if (access_type.equalsIgnoreCase("entitlements")) {
			QueryOptions queryOptionsForIdentityEntitlements = new QueryOptions();
			// Entitlement assignments are IdentityEntitlement rows of type Entitlement, matched on
			// the identity's name.
			queryOptionsForIdentityEntitlements.addFilter(Filter.eq("identity.name", requester.getName()));
			queryOptionsForIdentityEntitlements.addFilter(Filter.eq("type", "Entitlement"));
			List<IdentityEntitlement> idEntitlements = context.getObjects(IdentityEntitlement.class, queryOptionsForIdentityEntitlements);
			if (idEntitlements != null) {
				for (IdentityEntitlement idEnt : idEntitlements) {
					QueryOptions queryOptionsForManagedAttributes = new QueryOptions();
					// Each held value is mapped back to the catalog entitlement by value plus
					// application name, which gives the ManagedAttribute id needed for the
					// all-accounts check.
					queryOptionsForManagedAttributes.addFilter(Filter.eq("value", idEnt.getValue()));
					queryOptionsForManagedAttributes.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
					List<ManagedAttribute> identityEntitlements = context.getObjects(ManagedAttribute.class, queryOptionsForManagedAttributes);
					for (ManagedAttribute singleEnt : identityEntitlements) {
						// only entitlements assigned to all accounts of the identity are taken
						if (isAccessAssignedToAllAccounts(requester.getId(), singleEnt.getId())) {
							// An entitlement counts only when the identity has it on every
							// account. Its display name is stored, or the value when there is
							// none, which is the key getAccessItems compares against.
							if (singleEnt.getDisplayName() != null) {
								assignedAccesses.add(singleEnt.getDisplayName());
							} else {
								assignedAccesses.add(singleEnt.getValue());
							}
						}

					}
				}
			}
		}
		// querying roles on the identities object
		else if (access_type.equalsIgnoreCase("roles")) {
			// Role assignments are read from the same IdentityEntitlement table.
			QueryOptions queryOptionsForAssignedRoles = new QueryOptions();
			queryOptionsForAssignedRoles.addFilter(Filter.eq("identity.name", requester.getName()));
			// Rows named "assignedRoles" hold one assigned role each, with the role name as value.
			queryOptionsForAssignedRoles.addFilter(Filter.eq("name", "assignedRoles"));
			List<IdentityEntitlement> idRoles = context.getObjects(IdentityEntitlement.class, queryOptionsForAssignedRoles);
			if (idRoles != null) {
				for (IdentityEntitlement idbndl : idRoles) {
					assignedAccesses.add(idbndl.getValue());
				}
			}
		}
		// The list may hold a mix of display names and raw values, without duplicate removal.
		return assignedAccesses;
	}

	/**
	 * Returns the roles and entitlements that can be requested (add) or removed
	 * for the given identity, filtered, sorted and paginated by the request
	 * parameters.
	 */
	@POST
	@Path("/getAccessList")
	@Operation(summary = "Get list of accesses", description = "Getting an list of available accesses based on the filters", responses = @ApiResponse(description = "List of available accesses", content = @Content(schema = @Schema(implementation = AccessList.class))), requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = AccessListBody.class))))
	@SecurityRequirement(name = "bearerAuth")
	@Consumes("application/json")
	@Produces("application/json")
	public String getRemoveAccessList(Map<String, String> param)
			throws GeneralException, JSONException {
		// Rights are checked first. The method does not throw for a bad identity; it reports it
		// through "msg".
		authorize(new Authorizer[] { new OAuthRightAuthorizer(new String[] { "FullAccessServiceNowServiceCatalog" }) });
		String identityId = null;

		Identity identity = null;

		String identityName = param.get("identityName");

		String identityAttributeName = param.get("identityAttributeName");
		// Absent optional text parameters default to empty strings, so the later checks can test
		// them against "" instead of null.
		String filter = param.get("basicFilter") != null ? param.get("basicFilter") : "";
		String snAppList = "";
		String roleType = "";
		String entOwnerList = "";
		String entAttrDatalist = "";
		String snRemoveAppList = "";
		// AdvancedFilter - Description
		String snDescription = "";
		// Pagination
		int limit = 0;
		int offset = 0;
		// sorting of records on click of column header
		boolean sortOrderFromAdd = true;
		String orderColumnNameFromAdd = "name";
		boolean sortOrderFromRemove = true;
		String orderColumnNameFromRemove = "name";
		// limit is a page size capped at 250, and offset is a one-based page number. Both are used
		// only by the paging at the end, and 0 for either one disables paging.
		if (param.get("limit") != null) {
			limit = Integer.parseInt(param.get("limit"));
			if (limit > 250) {
				limit = 250;
			}
		}
		if (param.get("offset") != null) {
			offset = Integer.parseInt(param.get("offset"));
		}
		if (param.get("filterAddAccessApplication") != null) {
			snAppList = param.get("filterAddAccessApplication");
		}
		// AdvancedFilter - Description
		if (param.get("filterAddAccessDescription") != null) {
			snDescription = param.get("filterAddAccessDescription");
		}

		// List of removing application
		if (param.get("filterRemoveAccessApplication") != null) {
			snRemoveAppList = param.get("filterRemoveAccessApplication");
		}
		// Role types arrive as a comma-separated list. Whitespace is removed, so "business, it"
		// becomes "business,it" before the split.
		if (param.get("roleTypes") != null) {
			roleType = param.get("roleTypes");
			// remove unwanted whitespace
			roleType = roleType.replaceAll("\\s", "");

		}
		if (param.get("filterAddAccessOwner") != null) {
			entOwnerList = param.get("filterAddAccessOwner");
		}
		if (param.get("entAttrDatalist") != null) {
			entAttrDatalist = param.get("entAttrDatalist");
		}
		if (param.get("sortOrderFromAdd") != null) {
			// Any value other than exactly "asc" sorts descending. The remove flow has its own
			// order flag and column.
			sortOrderFromAdd = param.get("sortOrderFromAdd").equals("asc") ? true : false;
		}
		if (param.get("orderColumnNameFromAdd") != null) {
			orderColumnNameFromAdd = param.get("orderColumnNameFromAdd");
		}
		if (param.get("sortOrderFromRemove") != null) {
			sortOrderFromRemove = param.get("sortOrderFromRemove").equals("asc") ? true : false;
		}
		if (param.get("orderColumnNameFromRemove") != null) {
			orderColumnNameFromRemove = param.get("orderColumnNameFromRemove");
		}
		logger.debug("**filter**" + filter + "**snAppList**" + snAppList + "**snRemoveAppList**" + snRemoveAppList
				+ "**roleType**" + roleType + "**entOwnerList**" + entOwnerList + "**entAttrDatalist**"
				+ entAttrDatalist);
		// removeFilter narrows the remove list. calledFrom chooses add or remove in the
		// single-identity flow.
		String remFilter = param.get("removeFilter");
		String calledFrom = param.get("calledFrom");

		JSONObject joAccessList = new JSONObject();
		// identitySize "1" selects the single-identity flow. Every other value, including a
		// missing one, takes the multi-identity branch.
		String identitySize = param.get("identitySize");

		BranoBexContext context = BranoBexFactory.getCurrentContext();

		List<JSONObject> items = new ArrayList<JSONObject>();
		List<JSONObject> itemsRemove = new ArrayList<JSONObject>();

		// Getting business Roles
		List<Map<String, Object>> entDetails = null;
		// The default role type list is ["business"] when roleTypes is empty. The role queries
		// below only apply a type filter when roleTypes was given.
		String strRoleType = "business";
		List<String> arrRoleList = new ArrayList<>();
		if (!Util.isNullOrEmpty(roleType)) {
			arrRoleList = Arrays.asList((roleType.split(",")));
		} else {
			arrRoleList.add(strRoleType);
		}

		JSONObject itemsAll = new JSONObject();
		// The identity is resolved through the caller's attribute to an id first, then loaded by
		// id. An unmatched value leaves identity null.
		if (identityName != null && identityAttributeName != null) {
			QueryOptions qoSearchIdentity = new QueryOptions();
			qoSearchIdentity.addFilter(Filter.eq(identityAttributeName, identityName));

			Iterator itIdentitySearch = context.search(Identity.class, qoSearchIdentity,
					"id");
			if (itIdentitySearch.hasNext()) {
				identityId = (String) ((Object[]) itIdentitySearch.next())[0];
			}
			Util.flushIterator(itIdentitySearch);
		}

		if (identityId != null) {
			identity = context.getObjectById(Identity.class, identityId);
		}

		List<ManagedAttribute> entList = new ArrayList<ManagedAttribute>();
		List<Bundle> roleList = new ArrayList<Bundle>();
		List idEntitList = new ArrayList();
		List idRole = new ArrayList();

		// Single-identity flow. An unknown identity, the add flow and the remove flow are handled
		// in turn.
		if ("1".equals(identitySize)) {
			try {
				if (null == identity) {
					// An unknown identity only adds "msg": "invalidIdentityName". The Add list
					// stays empty and the Remove list is empty.
					itemsAll.put("msg", "invalidIdentityName");
				} else if ("add".equalsIgnoreCase(calledFrom)) {
					logger.debug("*Add roles and entitlement*");
					// The add search runs only when at least one of basic filter, application,
					// role types, owner or data classification is given. A description filter on
					// its own returns nothing.
					if ((!filter.equals(""))|| !(snAppList.equals("")) || !(roleType.equals("")) || !(entOwnerList.equals(""))
							|| !(entAttrDatalist.equals(""))) {

						QueryOptions queryOptionsForEntilements = new QueryOptions();
						// Query-side entitlement filters: the display name contains the basic
						// filter anywhere, and the application and owner names are matched
						// exactly.
						if (filter != "" && filter != null && !filter.isEmpty() && filter.length() > 0) {
							queryOptionsForEntilements.add(Filter.like("ManagedAttribute.displayName", filter,
									Filter.MatchMode.ANYWHERE));
						}

						if (snAppList != "" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0) {
							queryOptionsForEntilements
									.add(Filter.eq("ManagedAttribute.application.name", snAppList));
						}
						if (entOwnerList != "" && entOwnerList != null && !entOwnerList.isEmpty()
								&& entOwnerList.length() > 0) {
							queryOptionsForEntilements.add(Filter.eq("ManagedAttribute.owner.name", entOwnerList));
						}
						// Order by functionality
						queryOptionsForEntilements.setOrderAscending(sortOrderFromAdd);
						// The sort column falls back to displayName when the caller sent an empty
						// column name.
						queryOptionsForEntilements
								.setOrderBy(Util.isEmpty(orderColumnNameFromAdd) ? "displayName" : orderColumnNameFromAdd);
						// only requestable entitlements, no permissions
						queryOptionsForEntilements.addFilter(Filter.eq("requestable", true));
						queryOptionsForEntilements.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));
						logger.debug("Filter Qualification: " + queryOptionsForEntilements.toString());

						List<ManagedAttribute> maList = context.getObjects(ManagedAttribute.class,
								queryOptionsForEntilements);
						logger.debug("*Add roles and entitlement*" + maList);

						// In-memory entitlement filters. When a data classification is given, it
						// must equal the dataClassifications attribute ignoring case, and the
						// description filter is then not checked. Otherwise the en_US description
						// must contain the description filter ignoring case. With neither filter,
						// every loaded entitlement is kept.
						for (ManagedAttribute ent : maList) {
							if (entAttrDatalist != "" && entAttrDatalist != null && !entAttrDatalist.isEmpty()
									&& entAttrDatalist.length() > 0) {
								Attributes entAttr = ent.getAttributes();
								// check the individual entitlement data classifications
								if(entAttr!=null && entAttr.getString("dataClassifications")!=null && entAttr.getString("dataClassifications").equalsIgnoreCase(entAttrDatalist))
								entList.add(ent);
							}
							// AdvancedFilter - Description
							else if (snDescription != "" && snDescription != null && !snDescription.isEmpty()
									&& snDescription.length() > 0) {
								String entDescription = ent.getDescription("en_US");
								// check the individual entitlement description
								if(!Util.isNullOrEmpty(entDescription) && entDescription.toLowerCase().contains(snDescription.toLowerCase()))
									entList.add(ent);
							} else {
								entList.add(ent);

							}
						}

						// The role query uses the same sort flag and column as entitlements, with
						// the same displayName fallback.
						QueryOptions queryOptionsForRoles = new QueryOptions();
						// Order by functionality
						queryOptionsForRoles.setOrderAscending(sortOrderFromAdd);
						queryOptionsForRoles
								.setOrderBy(Util.isEmpty(orderColumnNameFromAdd) ? "displayName" : orderColumnNameFromAdd);
						// The basic filter matches either the role name or the role display name,
						// anywhere in the text.
						if (filter != "" && filter != null && !filter.isEmpty() && filter.length() > 0) {
							queryOptionsForRoles
									.add(Filter.or(
											Filter.like("Bundle.name", filter,
													Filter.MatchMode.ANYWHERE),
											Filter.like("Bundle.displayName",
													filter, Filter.MatchMode.ANYWHERE)));
						}
						// filter on role type
						if (!roleType.equals("") && roleType != null && roleType.length() > 0) {
							if (!Util.isNullOrEmpty(roleType)) {
								arrRoleList = Arrays.asList((roleType.split(",")));
							} else {
								arrRoleList.add(strRoleType);
							}
							// Role types restrict Bundle.type with an IN filter on the split list,
							// for example type IN ("business", "it").
							queryOptionsForRoles.add(Filter.in("Bundle.type", arrRoleList));
						}
						if (entOwnerList != "" && entOwnerList != null && !entOwnerList.isEmpty()
								&& entOwnerList.length() > 0) {
							queryOptionsForRoles.add(Filter.eq("Bundle.owner.name", entOwnerList));
						}
						logger.debug("Filter Qualification Role: " + queryOptionsForRoles.toString());
						List<Bundle> bundle = context.getObjects(Bundle.class, queryOptionsForRoles);

						// Disabled roles are skipped. With an application filter, a role is kept
						// when one of its simple entitlements belongs to that application
						// (compared ignoring case), and the loop breaks after the first matching
						// entitlement. Without an application filter, only the description filter
						// decides.
						for (Bundle bdl : bundle) {
							if(!bdl.isDisabled()) {
							if (snAppList != "" && snAppList != null && !snAppList.isEmpty()
									&& snAppList.length() > 0) {
								// fetching entitlements associated with role
								entDetails = RoleUtil.getAllSimpleEntitlements(bdl, context, new Locale("en", "US"),
										TimeZone.getTimeZone("IST"), context.getObjectByName(Identity.class, getAuthenticatedUser()));

								if (null != entDetails && !entDetails.isEmpty()) {
									for (Map details : entDetails) {
										if ((details.get("applicationName") != null)
												&& (details.get("applicationName") != "") && (details.get("applicationName").toString().equalsIgnoreCase(snAppList)) && !(bdl.isDisabled())) {
											// verifying the AdvancedFilter - Description
											if (snDescription != "" && snDescription != null && !snDescription.isEmpty()
													&& snDescription.length() > 0) {
												String bundleDescription = bdl.getDescription("en_US");
												// check the description
												if(!Util.isNullOrEmpty(bundleDescription) && bundleDescription.toLowerCase().contains(snDescription.toLowerCase()))
													roleList.add(bdl);
												break;
											} else {
												roleList.add(bdl);
												break;
											}
										}
									} 
								} 
							} else {
								// verifying the AdvancedFilter - Description
								if (snDescription != "" && snDescription != null && !snDescription.isEmpty()
										&& snDescription.length() > 0) {
									String bundleDescription = bdl.getDescription("en_US");
									// check the description
									if(!Util.isNullOrEmpty(bundleDescription) && bundleDescription.toLowerCase().contains(snDescription.toLowerCase()) && !(bdl.isDisabled()))
										roleList.add(bdl);
								}
								else {
									if(!bdl.isDisabled())
										roleList.add(bdl);
								}
							}
							}
						}

						// removing the entitlements already assigned to the identity
						if (identity != null) {
							// Entitlements the identity holds on all of its accounts are collected
							// as display names, or values when there is no display name. An
							// entitlement missing on some account stays requestable.
							QueryOptions queryOptionsForIdentityEntitlements = new QueryOptions();
							queryOptionsForIdentityEntitlements.addFilter(Filter.eq("identity.name",identity.getName()));
							queryOptionsForIdentityEntitlements.addFilter(Filter.eq("type","Entitlement"));
							List<IdentityEntitlement> idEntitlements = context
									.getObjects(IdentityEntitlement.class,
											queryOptionsForIdentityEntitlements);

							if (idEntitlements != null) {
								for (IdentityEntitlement idEnt : idEntitlements) {
									QueryOptions queryOptionsForManagedAttributes = new QueryOptions();
									queryOptionsForManagedAttributes.addFilter(Filter.eq("value", idEnt
											.getValue()));
									queryOptionsForManagedAttributes.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
									queryOptionsForManagedAttributes.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));
									List<ManagedAttribute> identityEntitlements = context
											.getObjects(ManagedAttribute.class,
													queryOptionsForManagedAttributes);
									for (ManagedAttribute singleEnt : identityEntitlements) {
										if (isAccessAssignedToAllAccounts( identity.getId(),
												singleEnt.getId())) {
											// fall back to the value when there is no display name
											if (singleEnt.getDisplayName() != null) {
												idEntitList.add(singleEnt.getDisplayName());
											} else {
												idEntitList.add(singleEnt.getValue());

											}
										}
									}
								}
							}
							// Each held key removes every entitlement in entList whose display
							// name, or value when it has no display name, is equal. index-- keeps
							// the loop on the element that moved into the removed slot, so
							// consecutive matches are not skipped.
							for (int j = 0; j < idEntitList.size(); j++) {
								for (int index = 0; index < entList.size(); index++) {
									if (entList.get(index).getDisplayName() != null) {
										if (idEntitList.get(j).equals(entList.get(index).getDisplayName())) {
											entList.remove(index--);
										}
									} else {
										if (idEntitList.get(j).equals(entList.get(index).getValue())) {
											entList.remove(index--);
										}
									}

								}
							}
							// REMOVING THE ALREADY ASSIGNED BUSINESS ROLES
							QueryOptions queryOptionsForAssignedRoles = new QueryOptions();
							// Held roles are the "assignedRoles" rows of the identity. Their
							// values are role names, compared with Bundle.getName to drop
							// already-assigned roles.
							queryOptionsForAssignedRoles.addFilter(Filter.eq("identity.name", identity.getName()));
							queryOptionsForAssignedRoles.addFilter(Filter.eq("name", "assignedRoles"));
							List<IdentityEntitlement> idRoles = context
									.getObjects(IdentityEntitlement.class,
											queryOptionsForAssignedRoles);
							if (idRoles != null) {
								for (IdentityEntitlement idbndl : idRoles) {
									idRole.add(idbndl.getValue());
								}
							}
							for (int i = 0; i < idRole.size(); i++) {
								for (int index = 0; index < roleList.size(); index++) {
									if (roleList.get(index).getName().toString().equals(idRole.get(i).toString())) {
										roleList.remove(index);
									}
								}
							}
						}

						// Output order is all roles first, then all entitlements, each in its
						// query sort order. The paging at the end works on this combined list.
						for (Bundle bndl : roleList) {
							JSONObject joBndl = new JSONObject();

							joBndl.put("id", bndl.getId());
							joBndl.put("name", bndl.getName());
							joBndl.put("displayName", bndl.getDisplayName());
							joBndl.put("description", bndl.getDescription("en_US"));
							joBndl.put("type", "Role");
							if (bndl.getOwner() != null) {
								joBndl.put("Owner", bndl.getOwner().getDisplayName());
							}

							items.add(joBndl);
						}
						for (ManagedAttribute entitlement : entList) {
							JSONObject joEnt = new JSONObject();
							// fall back to the value when there is no display name
							if (entitlement.getDisplayName() != null) {
								joEnt.put("name", entitlement.getDisplayName());
							} else {
								joEnt.put("name", entitlement.getValue());

							}
							joEnt.put("displayName", entitlement.getDisplayName());
							joEnt.put("application", entitlement.getApplication().getName());
							joEnt.put("description", entitlement.getDescription("en_US"));
							joEnt.put("attribute", entitlement.getAttribute());
							joEnt.put("value", entitlement.getValue());
							joEnt.put("type", "Entitlement");
							joEnt.put("id", entitlement.getId());
							if (entitlement.getOwner() != null) {
								joEnt.put("Owner", entitlement.getOwner().getDisplayName());
							}
							items.add(joEnt);
						}

					}
					
				} 
				else
				{
					//This block is for remove access
                   logger.debug("*Remove Access search Start*");
                   logger.debug("**remFilter**: "+remFilter+" **Remove Applicaiton**: "+snRemoveAppList+" **sortOrderFromRemove**: "+sortOrderFromRemove+" **orderColumnNameFromRemove**: "+orderColumnNameFromRemove);
				// Remove flow: lists access the identity currently holds. Entitlements can be
				// narrowed by application name and are ordered by orderColumnNameFromRemove, or
				// value when that is empty.
				QueryOptions qoRoleRem = new QueryOptions();
				QueryOptions queryOptionsForAssignedEntitlements = new QueryOptions();
				if (null != identity) {
					qoRoleRem.addFilter(Filter.eq("identity.name", identity.getName()));
					queryOptionsForAssignedEntitlements.addFilter(Filter.eq("identity.name", identity.getName()));
					queryOptionsForAssignedEntitlements.addFilter(Filter.eq("type","Entitlement"));
					qoRoleRem.addFilter(Filter.eq("name", "assignedRoles"));
					// The application filter applies to the held entitlement rows only. Roles are
					// filtered by application further below, through their simple entitlements.
					if (snRemoveAppList != "" && snRemoveAppList != null && !snRemoveAppList.isEmpty()
							&& snRemoveAppList.length() > 0) {
						queryOptionsForAssignedEntitlements
								.add(Filter.eq("application.name", snRemoveAppList));

					}
					// Order by functionality
					queryOptionsForAssignedEntitlements.setOrderAscending(sortOrderFromRemove);
					queryOptionsForAssignedEntitlements
							.setOrderBy(Util.isEmpty(orderColumnNameFromRemove) ? "value" : orderColumnNameFromRemove);
					List<IdentityEntitlement> idenEntitlements = context
							.getObjects(IdentityEntitlement.class,queryOptionsForAssignedEntitlements);
					logger.debug("*Assigned Identity entitlements* " + idenEntitlements);
					 if (idenEntitlements != null) {
					for (IdentityEntitlement idEnt : idenEntitlements) {
						// Each held row is mapped to catalog entitlements by value and application
						// name, leaving out Permission types.
						QueryOptions queryOptionsForAssignedManagedAttributes = new QueryOptions();
						queryOptionsForAssignedManagedAttributes.addFilter(Filter.eq("value", idEnt
								.getValue()));
						queryOptionsForAssignedManagedAttributes.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
						queryOptionsForAssignedManagedAttributes.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));
						List<ManagedAttribute> idenEntitlement = context
								.getObjects(ManagedAttribute.class, queryOptionsForAssignedManagedAttributes);
						if (idenEntitlement != null) {
							for (ManagedAttribute singleEnt : idenEntitlement) {
								// With removeFilter set, an entitlement is listed only when its
								// display name contains the filter ignoring case. Entitlements
								// without a display name are never listed in that case.
								if (!Util.isNullOrEmpty(remFilter)) {
									if (null != singleEnt.getDisplayName() && singleEnt.getDisplayName()
											.toLowerCase().contains(remFilter.toLowerCase())) {	
										logger.debug("*** Entitlement Name matching filter: "+singleEnt.getDisplayName());
										JSONObject joEnts = new JSONObject();
										// fall back to the value when there is no display name
										if (singleEnt.getDisplayName() != null) {
											joEnts.put("name", singleEnt.getDisplayName());
										} else {
											joEnts.put("name", singleEnt.getValue());

										}
										joEnts.put("displayName", singleEnt.getDisplayName());
										joEnts.put("application",
												singleEnt.getApplication().getName());
										joEnts.put("description", singleEnt.getDescription("en_US"));
										joEnts.put("attribute", singleEnt.getAttribute());
										joEnts.put("value", singleEnt.getValue());
										joEnts.put("type", "Entitlement");
										joEnts.put("id", singleEnt.getId());
										// account name, falling back to the entitlement name
										if (!Util.isNullOrEmpty(idEnt.getDisplayName())) {
											joEnts.put("account", idEnt.getDisplayName());
										} else {
											joEnts.put("account", idEnt.getName());
										}
										// nativeIdentifier and account come from the held
										// IdentityEntitlement row, so each item names the account
										// the entitlement is held on. applicationId lets the
										// client build a removal for that account.
										joEnts.put("nativeIdentifier", idEnt.getNativeIdentity());
										joEnts.put("applicationId",
												singleEnt.getApplication().getId());
										// adding owner
										if (singleEnt.getOwner() != null) {
											joEnts.put("Owner",
													singleEnt.getOwner().getDisplayName());
										}
										itemsRemove.add(joEnts);
									}
								} else {
									JSONObject joEnts = new JSONObject();
									// fall back to the value when there is no display name
									if (singleEnt.getDisplayName() != null) {
										joEnts.put("name", singleEnt.getDisplayName());
									} else {
										joEnts.put("name", singleEnt.getValue());

									}
									joEnts.put("displayName", singleEnt.getDisplayName());
									joEnts.put("application",
											singleEnt.getApplication().getName());
									joEnts.put("description", singleEnt.getDescription("en_US"));
									joEnts.put("attribute", singleEnt.getAttribute());
									joEnts.put("value", singleEnt.getValue());
									joEnts.put("type", "Entitlement");
									joEnts.put("id", singleEnt.getId());
									// account name, falling back to the entitlement name
									if (!Util.isNullOrEmpty(idEnt.getDisplayName())) {
										joEnts.put("account", idEnt.getDisplayName());
									} else {
										joEnts.put("account", idEnt.getName());

									}
									joEnts.put("nativeIdentifier", idEnt.getNativeIdentity());
									joEnts.put("applicationId",
											singleEnt.getApplication().getId());
									// adding owner
									if (singleEnt.getOwner() != null) {
										joEnts.put("Owner",
												singleEnt.getOwner().getDisplayName());
									}
									itemsRemove.add(joEnts);
								}
							}
						}
					}
					 }
					
					// Roles use a fixed sort on value. orderColumnNameFromRemove affects only the
					// entitlements above.
					qoRoleRem.setOrderAscending(sortOrderFromRemove);
					qoRoleRem.setOrderBy("value");
					List<IdentityEntitlement> idenRoles = context.getObjects(IdentityEntitlement.class,	qoRoleRem);
					logger.debug("******Assigned roles - Remove****** " + idenRoles);
					if (idenRoles != null) {
						for (IdentityEntitlement idbndl : idenRoles) {
							idRole.add(idbndl.getValue());
							QueryOptions qobndl = new QueryOptions();
							// Each held role name is loaded as a Bundle by name, and every
							// returned bundle is checked against the filters.
							qobndl.addFilter(Filter.eq("name", idbndl.getValue()));
							List<Bundle> idenbundles = context.getObjects(Bundle.class, qobndl);
							for (Bundle idbndls : idenbundles) {
							// skip roles whose display name and name both miss the filter
							if (!Util.isNullOrEmpty(remFilter)) {
								
								// A role passes removeFilter when its display name or its name
								// contains it ignoring case. Otherwise continue skips it.
								if ((idbndls.getDisplayName()== null) || !idbndls.getDisplayName().toLowerCase().contains(remFilter.toLowerCase())) {
									if((idbndls.getName()==null) || !idbndls.getName().toLowerCase().contains(remFilter.toLowerCase()))
									continue;
								}								
							}
							
							// With an application filter, a role is listed when one of its
							// entitlements belongs to that application.
							if (snRemoveAppList != "" && snRemoveAppList != null && !snRemoveAppList.isEmpty()
									&& snRemoveAppList.length() > 0) {
								// With an application filter, a held role is listed once when any
								// of its simple entitlements belongs to that application.
								// Otherwise the role is listed without further checks.
								entDetails = RoleUtil.getAllSimpleEntitlements(idbndls, context, new Locale("en", "US"),
										TimeZone.getTimeZone("IST"), context.getObjectByName(Identity.class, getAuthenticatedUser()));
								if (null != entDetails && !entDetails.isEmpty()) {
									for (Map details : entDetails) {
										if ((details.get("applicationName") != null)
												&& (details.get("applicationName") != "")
												&& (details.get("applicationName").toString()
														.equalsIgnoreCase(snRemoveAppList))) {
											JSONObject joRemBndl = new JSONObject();
											joRemBndl.put("name", idbndls.getName());
											joRemBndl.put("displayName", idbndls.getDisplayName());
											joRemBndl.put("description", idbndls.getDescription("en_US"));
											joRemBndl.put("type", "Role");
											joRemBndl.put("id", idbndls.getId());
											if (idbndls.getOwner() != null) {
												joRemBndl.put("Owner", idbndls.getOwner().getDisplayName());
											}
											itemsRemove.add(joRemBndl);
											break;
										}

									}
								
									
								}
							
							} else {
							JSONObject joRemBndl = new JSONObject();
							joRemBndl.put("name", idbndls.getName());
							joRemBndl.put("displayName", idbndls.getDisplayName());
							joRemBndl.put("description", idbndls.getDescription("en_US"));
							joRemBndl.put("type", "Role");
							joRemBndl.put("id", idbndls.getId());
							if (idbndls.getOwner() != null) {
								joRemBndl.put("Owner", idbndls.getOwner().getDisplayName());
							}
							itemsRemove.add(joRemBndl);
							}
						}
						}
					}
					logger.debug("*Remove Access search End*");
				}
			}
			} catch (GeneralException e) {
				// A GeneralException anywhere in the single-identity flow is logged and printed,
				// then swallowed. Whatever was added to items or itemsRemove so far is still
				// returned.
				logger.debug("Exception :"+e.toString());
				e.printStackTrace();
			}

		} else {
			// must need to work if multiple users selected.
			logger.debug("*Multiple users selected* ");
			// Same gate as the single-identity add flow: at least one of basic filter,
			// application, role types, owner or data classification is needed.
			if ((!filter.equals(""))|| !(snAppList.equals("")) || !(roleType.equals("")) || !(entOwnerList.equals(""))
					|| !(entAttrDatalist.equals(""))) {
				try {
					// Getting entitlements
					QueryOptions qo = new QueryOptions();
					QueryOptions qobndl = new QueryOptions();

					if (filter != "" && filter != null && !filter.isEmpty() && filter.length() > 0) {
						qo.add(Filter.like("ManagedAttribute.displayName", filter,
								Filter.MatchMode.ANYWHERE));
					}
					if (snAppList != "" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0) {
						qo.add(Filter.eq("ManagedAttribute.application.name", snAppList));
					}
					if (entOwnerList != "" && entOwnerList != null && !entOwnerList.isEmpty()
							&& entOwnerList.length() > 0) {
						qo.add(Filter.eq("ManagedAttribute.owner.name", entOwnerList));
					}
					// Order by functionality
					qo.setOrderAscending(sortOrderFromAdd);
					qo.setOrderBy("ManagedAttribute.displayName");
					// only requestable entitlements, no permissions
					qo.addFilter(Filter.eq("requestable", true));
					qo.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));
					logger.debug("Filter Qualification: " + qo.toString());
					List<ManagedAttribute> maList = context.getObjects(ManagedAttribute.class, qo);
					logger.debug("*Multiple users Entitlement to select* " + maList);
					for (ManagedAttribute ent : maList) {
						if (entAttrDatalist != "" && entAttrDatalist != null && !entAttrDatalist.isEmpty()
								&& entAttrDatalist.length() > 0) {
							Attributes entAttr = ent.getAttributes();
							// check the individual entitlement data classifications
							if(entAttr!=null && entAttr.getString("dataClassifications")!=null && entAttr.getString("dataClassifications").equalsIgnoreCase(entAttrDatalist))
							entList.add(ent);
						}
						// AdvancedFilter - Description
						else if (snDescription != "" && snDescription != null && !snDescription.isEmpty()
								&& snDescription.length() > 0) {
							String entDescription = ent.getDescription("en_US");
							// check the individual entitlement description
							if(!Util.isNullOrEmpty(entDescription) && entDescription.toLowerCase().contains(snDescription.toLowerCase()))
								entList.add(ent);
						} else {
							entList.add(ent);

						}
					}

					// Order by functionality
					qobndl.setOrderAscending(sortOrderFromAdd);
					// Unlike the single-identity path there is no displayName fallback here, so an
					// empty orderColumnNameFromAdd is passed to setOrderBy unchanged.
					qobndl.setOrderBy(orderColumnNameFromAdd);

					if (filter != "" && filter != null && !filter.isEmpty() && filter.length() > 0) {
						qobndl.add(Filter.or(
								Filter.like("Bundle.name", filter,
										Filter.MatchMode.ANYWHERE),
								Filter.like("Bundle.displayName",
										filter, Filter.MatchMode.ANYWHERE)));
					}
					if (!roleType.equals("") && roleType != null && roleType.length() > 0) {
						if (!Util.isNullOrEmpty(roleType)) {
							arrRoleList = Arrays.asList((roleType.split(",")));
						} else {
							arrRoleList.add(strRoleType);
						}
						qobndl.add(Filter.in("Bundle.type", arrRoleList));
					}
					if (entOwnerList != "" && entOwnerList != null && !entOwnerList.isEmpty()
							&& entOwnerList.length() > 0) {
						qobndl.add(Filter.eq("Bundle.owner.name", entOwnerList));
					}

					List<Bundle> bundle = context.getObjects(Bundle.class, qobndl);

					for (Bundle bdl : bundle) {
						if(!bdl.isDisabled()) {
						if (snAppList != "" && snAppList != null && !snAppList.isEmpty()
								&& snAppList.length() > 0) {
							// fetching entitlements associated with role
							entDetails = RoleUtil.getAllSimpleEntitlements(bdl, context, new Locale("en", "US"),
									TimeZone.getTimeZone("IST"), context.getObjectByName(Identity.class, getAuthenticatedUser()));

							if (null != entDetails && !entDetails.isEmpty()) {
								for (Map details : entDetails) {
									if ((details.get("applicationName") != null)
											&& (details.get("applicationName") != "") && (details.get("applicationName").toString().equalsIgnoreCase(snAppList)) && !(bdl.isDisabled())) {
										
										if (snDescription != "" && snDescription != null && !snDescription.isEmpty()
												&& snDescription.length() > 0) {
											String bundleDescription = bdl.getDescription("en_US");
											// check the description
											if(!Util.isNullOrEmpty(bundleDescription) && bundleDescription.toLowerCase().contains(snDescription.toLowerCase()))
												roleList.add(bdl);
											break;
										} else {
											roleList.add(bdl);
											break;
										}
									}
								}
							}
						} else {
							// verifying the AdvancedFilter - Description
							if (snDescription != "" && snDescription != null && !snDescription.isEmpty()
									&& snDescription.length() > 0) {
								String bundleDescription = bdl.getDescription("en_US");
								// check the description
								if(!Util.isNullOrEmpty(bundleDescription) && bundleDescription.toLowerCase().contains(snDescription.toLowerCase()) && !(bdl.isDisabled()))
									roleList.add(bdl);
							}
							else {
								if(!bdl.isDisabled())
									roleList.add(bdl);
							}
						}
						}
					}
					for (Bundle bndl : roleList) {
						JSONObject joBndl = new JSONObject();

						joBndl.put("id", bndl.getId());
						joBndl.put("name", bndl.getName());
						joBndl.put("displayName", bndl.getDisplayName());
						joBndl.put("description", bndl.getDescription("en_US"));
						joBndl.put("type", "Role");
						// adding owner
						if (bndl.getOwner() != null) {
							joBndl.put("Owner", bndl.getOwner().getDisplayName());
						}
						items.add(joBndl);
					}
					for (ManagedAttribute entitlement : entList) {
						JSONObject joEnt = new JSONObject();
						// fall back to the value when there is no display name
						if (entitlement.getDisplayName() != null) {
							joEnt.put("name", entitlement.getDisplayName());
						} else {
							joEnt.put("name", entitlement.getValue());
						}
						joEnt.put("displayName", entitlement.getDisplayName());
						joEnt.put("application", entitlement.getApplication().getName());
						joEnt.put("description", entitlement.getDescription("en_US"));
						joEnt.put("attribute", entitlement.getAttribute());
						joEnt.put("value", entitlement.getValue());
						joEnt.put("type", "Entitlement");
						joEnt.put("id", entitlement.getId());
						// adding owner
						if (entitlement.getOwner() != null) {
							joEnt.put("Owner", entitlement.getOwner().getDisplayName());
						}

						items.add(joEnt);
					}
				} catch (GeneralException e) {
					e.printStackTrace();
				}
			}
		}
		// adding items and pagination
		if (items != null) {

			// AddAllResultsCount is the total before paging. AddPaginatedResultsCount is set only
			// when paging applies.
			itemsAll.put("AddAllResultsCount", items.size());
			// Paging with a one-based page number. The last, partly filled page ends exactly at
			// the list size, and every other page takes limit items.
			if ((offset > 0) && (limit > 0) && (items.size() > 0)) {
				int leftover = (items.size() % limit);
				if ((leftover > 0) && (offset == (int) Math.ceil((double) items.size() / limit))) { // last page

					// Example: 23 items, limit 10, offset 3 give leftover 3 and ceil(2.3) = 3, so
					// this is the last page and subList(20, 30 - 7) returns items 20 to 22.
					items = items.subList((limit * (offset - 1)), ((limit * offset) - (limit - leftover)));
				} else {
					// A full page, including the last page when the item count is an exact
					// multiple of limit (leftover is 0), or an empty page past the last one.
					items = items.subList(Math.min(limit * (offset - 1), items.size()), Math.min(limit * offset, items.size()));
				}
				// Example for the clamped branch: 23 items, limit 10, offset 5 clamp both bounds
				// to 23 and give an empty page with a paginated count of 0.
				itemsAll.put("AddPaginatedResultsCount", items.size());
			}

			itemsAll.put("Add", items);
		}
		// adding remove items
		if (itemsRemove != null) {
			// Remove items are never paged. The list is empty outside the remove flow.
			itemsAll.put("Remove", itemsRemove);
		}

		// putting items in joAccessList
		if (itemsAll != null) {
			// Result shape is {"accessList": {"Add": [...], "Remove": [...], "AddAllResultsCount":
			// n, optional "AddPaginatedResultsCount" and "msg"}}.
			joAccessList.put("accessList", itemsAll);
		}
		logger.debug("*List to request access* "+joAccessList.toString());
		return joAccessList.toString();
	}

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
		// Jackson's convertValue maps the body keys onto the public fields of SearchRequest.
		ObjectMapper mapper = new ObjectMapper();
		SearchRequest body = mapper.convertValue(searchRequest, SearchRequest.class);
		BranoBexContext context = BranoBexFactory.getCurrentContext();
		// Req fields
		String identityType = body.identityType;
		// identityType picks the object type, "ROLE" or "ENTITLEMENT"; any other value returns
		// zero results. query holds field/operator/value filters, includes names the output
		// fields, and limit and offset are page size and one-based page.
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
		// Empty-list iterators so the variables are never null before a real search replaces them.
		Iterator rolesIterator = roles.iterator();
		Iterator entitlementsIterator = entitlements.iterator();
		// Roles search
		if (identityType.equals("ROLE")){
			for (SearchFilter filter : query) {
				// A name filter with operator LIKE uses the match mode from getMatchMode, and EQ
				// compares exactly. Other operators are ignored. Several filters add up with AND.
				if (filter.field.equals("name")){
					if (filter.operator.equals("LIKE")){
						qo.addFilter(Filter.like("name", filter.value, getMatchMode(filter.matchMode)));
					} else if (filter.operator.equals("EQ")){
						qo.addFilter(Filter.eq("name", filter.value));
					}
				}
				// A description filter cannot run in the query, so it only records the text for
				// the in-memory check below. A later description filter replaces an earlier one.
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
				// Query-side paging starts at row limit * (offset - 1) + 1. For example, limit 20
				// and page 3 give 41 with a result limit of 20.
				qo.setFirstRow(limit * (offset - 1) + 1);
				qo.setResultLimit(limit);
			}
			qo.setOrderBy("name");
			rolesIterator = context.search(Bundle.class, qo);
			while (rolesIterator != null && rolesIterator.hasNext()){
				Bundle bundle = (Bundle) rolesIterator.next();
				// Disabled roles are dropped after the page is fetched, so a page may hold fewer
				// than limit roles. The description check is a case-insensitive contains on the
				// en_US description.
				if (!bundle.isDisabled() && ((!roleDescriptionSearch || (roleDescriptionSearch && bundle.getDescription("en_US") != null && bundle.getDescription("en_US").toLowerCase().contains(roleSearchValue.toLowerCase()))))){
					JSONObject jsonRole = new JSONObject();
					// Only the fields listed in includes are written, in includes order. An
					// unknown field name writes "ERROR": "ERROR". A role's "name" is its display
					// name, or its name when there is none.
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
					// Each result is stored as a JSON string, so results is a list of strings and
					// not of objects.
					resultList.add(jsonRole.toString());
				}
			}
			// In-memory paging for description searches. Example: 45 matches, limit 20, page 3
			// give subList(40, 45), which is five entries; page 4 clamps to an empty list.
			if (roleDescriptionSearch && resultList.size() > 0) {
				int fromIndex = Math.min(limit * (offset - 1), resultList.size());
				int toIndex = Math.min(limit * offset, resultList.size());
				resultList = resultList.subList(fromIndex, toIndex);
			}
			Util.flushIterator(rolesIterator);
		} else if (identityType.equals("ENTITLEMENT")){ // Entitlements search
			for (SearchFilter filter : query) {
				// Entitlement name filters apply to displayName, not to value.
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
				// requestable "false" adds requestable = false. Any other value, including "true",
				// adds requestable = true.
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
				if (!managedAttr.isDisabled() && ((!entitlementDescriptionSearch || (entitlementDescriptionSearch && managedAttr.getDescription("en_US") != null && managedAttr.getDescription("en_US").toLowerCase().contains(entitlementSearchValue.toLowerCase()))))){
					JSONObject jsonEntitlement = new JSONObject();
					for (String field : fieldsIncluded) {
						switch (field) {
							case "name":
								// An entitlement's "name" is its display name only, with no
								// fallback to its value, so it can be absent from the JSON.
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
		// resultsCount is the size of the returned page, not the total number of matches.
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
		// Jackson maps the flat body onto CreateAccessRequestBody, including selectedAccounts and
		// snApprovalInfo.
		ObjectMapper mapper = new ObjectMapper();
		CreateAccessRequestBody body = mapper.convertValue(params, CreateAccessRequestBody.class);
		BranoBexContext context = BranoBexFactory.getCurrentContext();
		// The launcher defaults to the authenticated caller. It is replaced by the identity
		// matching snOpenedBy under identityAttributeName when one is found.
		String snSetUpUserName = getAuthenticatedUser();
		// identityName arrives as a value of identityAttributeName and is replaced by the matching
		// identity's name. When nothing matches, it stays as sent and is later used as a name.
		if (body.identityName != null && body.identityAttributeName != null) {
			QueryOptions qoSearchIdentity = new QueryOptions();
			qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.identityName));
			Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
			if (itIdentitySearh.hasNext()) {
				body.identityName = (String) itIdentitySearh.next()[0];
			}
			Util.flushIterator(itIdentitySearh);
		}
		if (body.snOpenedBy != null && body.identityAttributeName != null) {
			QueryOptions qoSearchIdentity = new QueryOptions();
			qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.snOpenedBy));
			Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
			if (itIdentitySearh.hasNext()) {
				snSetUpUserName = (String) itIdentitySearh.next()[0];
			}
			Util.flushIterator(itIdentitySearh);
		}
		ProvisioningPlan plan = new ProvisioningPlan();
		ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
		ProvisioningPlan.AttributeRequest attributes = new ProvisioningPlan.AttributeRequest();
		// arguments gathers per-item request arguments: comments, add date, remove date and the
		// assignment flag. It is attached to the attribute request only when non-empty.
		Attributes<String, Object> arguments = new Attributes<>();
		boolean assignment = false;

		// Comments are passed only when non-empty.
		if (body.comments != null && body.comments.length() > 0) {
			arguments.put("comments", body.comments);
		}
		/**
		 * START DATE
		 */
		if (body.startdate.length() > 0) {
			// startdate must be non-null, and an empty string means no start date. Text that ISO
			// date-time parsing rejects throws a GeneralException, and a date not in the future is
			// ignored.
			if (!isValidISODateTime(body.startdate)) {
				throw new GeneralException("Error when trying to parse value of input param 'startdate'");
			}
			Date startDateDt = Date.from(OffsetDateTime.parse(body.startdate).toInstant());
			if (null != startDateDt && startDateDt.after(new Date())) {
				arguments.put("addDate", startDateDt);
				assignment = true;
			}
		}

		/**
		 * END DATE
		 */
		if (body.enddate.length() > 0) {
			// enddate follows the same rules: an empty string means no end date, unparsable text
			// throws, and a past end date is dropped.
			if (!isValidISODateTime(body.enddate)) {
				throw new GeneralException("Error when trying to parse value of input param 'enddate'");
			}
			Date endDateDt = Date.from(OffsetDateTime.parse(body.enddate).toInstant());
			if (null != endDateDt && endDateDt.after(new Date())) {
				arguments.put("removeDate", endDateDt);
				assignment = true;
			}
		}
		/**
		 * IF END OR START DATE, denote this is an assignment.
		 */
		if (assignment) {
			// assignment is set when either date lies in the future, so a dated request is marked
			// as an assignment.
			arguments.put("assignment", true);
		}
		/**
		 * Add taskId into the account request for reference
		 */
		Attributes<String,Object> accountRequestAttrs = new Attributes<String,Object>();
		// externalTaskId is the key that getPendingApprovals, approveOrReject and the
		// approval-summary code later use to match items to this caller task.
		accountRequestAttrs.put("externalTaskId", body.taskId);
		accountRequest.setArguments(accountRequestAttrs);
		// Any action other than "Add" is treated as a removal.
		if (body.action.equals("Add")){

			// Roles are requested as a change to the assignedRoles attribute, with the role name
			// as value, on a fixed application literal and a Modify operation.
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
				// With selected accounts, a fresh UUID is set as the assignment id on both the
				// attribute request and the provisioning target, which ties the account choices to
				// this role. selectedAccounts must be non-null.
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
				// Entitlements target one account only: the selection of the first selected
				// account becomes the native identity, and the others are ignored. Without a
				// selection the account request names no account.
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
			// Removing a role mirrors adding one with a Remove operation. Provisioning targets are
			// not set for removals.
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
		// The plan's identity is loaded by the resolved name. An unknown identity ends the call
		// with a GeneralException before any workflow starts.
		plan.setIdentity(context.getObjectByName(Identity.class, body.identityName));
		if (plan.getIdentity() == null) {
			throw new GeneralException("Identity is missing in IIQ");
		}
		/* SoD */
		Workflow lcmWorkflow = null;
		String sodPolicyScheme="";
		// The SoD policy scheme is the initializer of the workflow's policyScheme variable. A
		// missing workflow or variable leaves it empty.
		lcmWorkflow = context.getObjectByName(Workflow.class, body.workflowName);
		if (lcmWorkflow != null && lcmWorkflow.getVariableDefinitions() != null){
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
		// The launcher must exist, otherwise getDisplayableName throws NullPointerException.
		Identity launcher = context.getObjectByName(Identity.class, snSetUpUserName);
		String launcherDisplayName = launcher.getDisplayableName();
		// Workflow inputs: the identity, the launcher, flow "AccessRequest", source "LCM", the
		// plan object and the adjusted policy scheme.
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
		Workflow wf = context.getObjectByName(Workflow.class, body.workflowName);
		if (wf == null) {
			throw new GeneralException("Workflow " + body.workflowName + " is missing in IIQ");
		}
		// The workflow must exist. Its name serves as both name and reference, and the case name
		// includes the identity and the current time so that runs stay distinct.
		wflaunch.setWorkflowName(wf.getName());
		wflaunch.setWorkflowRef(wf.getName());
		wflaunch.setCaseName("Run " + body.workflowName + " for: " + body.identityName + " (" + new Date() + ")");
		wflaunch.setVariables(wfArgs);
		Workflower workflower = new Workflower(context);


		// The workflow is launched here. The returned WorkflowLaunch supplies the task result and
		// the workflow context read below.
		WorkflowLaunch launch = workflower.launch(wflaunch);
		String taskResultId = launch.getTaskResult().getId();
		String accessRequestId = null;
		// The identity request id is read from the task result attribute when the workflow set
		// one.
		if ( null != launch.getTaskResult().getAttribute("identityRequestId") )
			accessRequestId =
					launch.getTaskResult().getAttribute("identityRequestId").toString();
		/* Without an id on the task result, look up the executing identity request
		 * of the target whose task result matches this launch
		 */
		if ( null == accessRequestId) {
			// Fallback lookup: executing identity requests of the target, each loaded by name and
			// compared on task result id.
			QueryOptions qo = new QueryOptions();
			qo.addFilter(Filter.eq("IdentityRequest.targetId",targetId));
			qo.addFilter(Filter.eq("IdentityRequest.executionStatus", "executing"));
			Iterator iterator = context.search(IdentityRequest.class, qo, "name");
			while ( iterator.hasNext() ) {
				Object[] values =(Object[])iterator.next();
				IdentityRequest ir = context.getObjectByName(IdentityRequest.class, (String)values[0]);
				// The task result ids are compared ignoring case. The loop stops at the first
				// match.
				if ( taskResultId.equalsIgnoreCase(ir.getTaskResultId())) {
					accessRequestId = (String)values[0];
					break;
				}
			}
			Util.flushIterator(iterator);
		}
		IdentityRequest ir = null;
		WorkflowContext wfcontext = launch.getWorkflowContext();
		List messages = null;
		// The block runs when the task did not succeed (a status is set and it is not Success), or
		// when an identity request was found.
		if ( ( ( launch.getTaskResult().getCompletionStatus() != null &&
				launch.getTaskResult().getCompletionStatus() != TaskResult.CompletionStatus.Success) ||
				null != accessRequestId ) ) {

			// On Error, the task messages are returned in "errors", added to the workflow case if
			// there is one, and the request id is cleared so the request is not updated.
			if ( launch.getTaskResult().getCompletionStatus() == TaskResult.CompletionStatus.Error ) {
				messages = launch.getTaskResult().getMessages();
				if ( null != wfcontext ) {
					wfcontext.getWorkflowCase().addMessages(messages);
				}
				accessRequestId=null;
			}
			String finalErrorMsg = "Failure in launchLCMProvisioning: ";
			// The identity request is tagged with the caller's ticket id, source "Service-Now",
			// the launcher's display name and requestProcessed "init". Approvals already given by
			// the caller are then added before the save and commit.
			if ( accessRequestId != null ) {
				ir =
						context.getObjectByName(IdentityRequest.class, accessRequestId);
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
		// JSONObject.put drops a key whose value is null. On failure the body is {} or holds only
		// "errors", and on success it holds only "identityRequestId".
		jo.put("identityRequestId", accessRequestId);
		jo.put("errors", messages);
		logger.debug("*Result from request creation* " + jo.toString());
		return jo.toString();
	}

  /**
   * Builds one ProvisioningTarget for the named role, holding one AccountSelection per selected
   * account, all under the given assignment id. The role must exist, since get(0) on an empty
   * result throws IndexOutOfBoundsException.
   */
  private List<ProvisioningTarget> getProvisioningTargets(String accessName, List<SelectedAccount> selectedAccounts,
      BranoBexContext context, String uid) throws GeneralException {
    QueryOptions queryOptions = new QueryOptions();
    queryOptions.addFilter(Filter.eq("name", accessName));
    List<Bundle> rolesResult = context.getObjects(Bundle.class, queryOptions);
    List<ProvisioningTarget> provisioningTargets = new ArrayList<ProvisioningTarget>();

    // Only the first role with that name is used. Role names are expected to be unique.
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
      // selection is the account chosen on the application identified by applicationName and
      // applicationId.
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
    // Jackson maps the body onto CreateMultipleAccessRequestsBody, whose items are full
    // CreateAccessRequestBody objects.
    CreateMultipleAccessRequestsBody body = mapper.convertValue(params, CreateMultipleAccessRequestsBody.class);

    final BranoBexContext context = BranoBexFactory.getCurrentContext();
    ProvisioningPlan plan = new ProvisioningPlan();
    HashMap<String, CreateAccessRequestBody> requestsMap = new HashMap<String, CreateAccessRequestBody>();
    // The launcher defaults to the authenticated caller, as in the single-item method.
    String snSetUpUserName = this.getAuthenticatedUser();
    if ((body.identityName != null) && (body.identityAttributeName != null)) {
      QueryOptions qoSearchIdentity = new QueryOptions();
      qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.identityName));
      Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
      if (itIdentitySearh.hasNext()) {
        body.identityName = (String) ((Object[]) itIdentitySearh.next())[0];
      }
      Util.flushIterator(itIdentitySearh);
    }
    if ((body.snOpenedBy != null) && (body.identityAttributeName != null)) {
      QueryOptions qoSearchIdentity = new QueryOptions();
      qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.snOpenedBy));
      Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
      if (itIdentitySearh.hasNext()) {
        snSetUpUserName = (String) ((Object[]) itIdentitySearh.next())[0];
      }
      Util.flushIterator(itIdentitySearh);
    }
    // Each item becomes its own account request in one shared plan, so all items go through a
    // single workflow launch and a single identity request.
    for (CreateAccessRequestBody request : body.items) {
      // Every item is forced onto the resolved top-level identity, whatever identity name it
      // carried. This also gives addSnowApprovalsToAccessRequest the resolved name later.
      request.identityName = body.identityName;
      ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
      ProvisioningPlan.AttributeRequest attributes = new ProvisioningPlan.AttributeRequest();
      Attributes<String, Object> arguments = new Attributes<String, Object>();
      boolean assignment = false;
      // The date rules are the same as for single requests: the text must be non-null, empty means
      // no date, unparsable text throws, and only future dates count.
      if (request.startdate.length() > 0) {
        if (!this.isValidISODateTime(request.startdate)) {
          throw new GeneralException("Error when trying to parse value of input param 'startdate'");
        }
        Date startDateDt = Date.from(OffsetDateTime.parse(request.startdate).toInstant());
        if (null != startDateDt && startDateDt.after(new Date())) {
          arguments.put("addDate", startDateDt);
          assignment = true;
        }
      }
      if (request.enddate.length() > 0) {
        if (!this.isValidISODateTime(request.enddate)) {
          throw new GeneralException("Error when trying to parse value of input param 'enddate'");
        }
        Date endDateDt = Date.from(OffsetDateTime.parse(request.enddate).toInstant());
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
            // Provisioning targets of several role items are appended to one list on the plan,
            // each with its own assignment id.
            if (plan.getProvisioningTargets() == null) {
              plan.setProvisioningTargets(new ArrayList<ProvisioningTarget>());
            }
            plan.getProvisioningTargets().addAll(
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
    // The identity must resolve by name, otherwise a GeneralException stops the batch before
    // launch.
    plan.setIdentity(context.getObjectByName(Identity.class, body.identityName));
    if (plan.getIdentity() == null) {
      throw new GeneralException("Identity is missing in IIQ");
    }
    Workflow lcmWorkflow = null;
    String sodPolicyScheme = "";

    lcmWorkflow = context.getObjectByName(Workflow.class, body.workflowName);

    if (lcmWorkflow != null && lcmWorkflow.getVariableDefinitions() != null) {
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
    if (wf == null) {
      throw new GeneralException("Workflow " + body.workflowName + " is missing in IIQ");
    }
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
        IdentityRequest identityRequest = context.getObjectByName(IdentityRequest.class, (String) values[0]);
        if (taskResultId.equalsIgnoreCase(identityRequest.getTaskResultId())) {
          accessRequestId = (String) values[0];
          break;
        }
      }
      Util.flushIterator(iterator);
    }

    IdentityRequest ir = null;
    WorkflowContext wfcontext = launch.getWorkflowContext();
    if ((launch.getTaskResult().getCompletionStatus() != null
        && launch.getTaskResult().getCompletionStatus() != TaskResult.CompletionStatus.Success)
        || null != accessRequestId) {
    }
    List<Message> messages = null;
    // On Error the task messages are returned in "errors" and the request id is cleared, so the
    // identity request is left untouched.
    if (launch.getTaskResult().getCompletionStatus() == TaskResult.CompletionStatus.Error) {
      messages = launch.getTaskResult().getMessages();
      if (null != wfcontext) {
        wfcontext.getWorkflowCase().addMessages(messages);
      }
      accessRequestId = null;
    } // Update access request process
    if (accessRequestId != null) {
      ir = context.getObjectByName(IdentityRequest.class, accessRequestId);
      ir.setExternalTicketId(body.reqId);
      ir.setSource("Service-Now");
      ir.setRequesterDisplayName(launcherDisplayName);
      ir.getAttributes().put("requestProcessed", "init");

      // updateSnowApprovals records the approvals of every item in body.items on this one identity
      // request.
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
    // Returns the same {identityRequestId, errors} JSON as the single-item endpoint, wrapped in a
    // 200 response.
    return Response.ok(jo.toString(), "application/json").build();
  }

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
        authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});
        // Status starts as SUCCESS. Any error or warning added below switches it to ERROR.
        ValidationResponse validationResponse = new ValidationResponse();
        validationResponse.status = "SUCCESS";
        List<ValidationError> validationErrors = new ArrayList<>();
        validationResponse.errors = validationErrors;
        List<Map> map = null;
        List<Map> removeMap = null;
        Identity identity = null;
        String identityId = null;
        // identityName, identityAttributeName and lcmWorkflow must be present, since toString is
        // called on each.
        String identityName = params.get("identityName").toString();
        String identityAttributeName = params.get("identityAttributeName").toString();
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        String lcmWorkflowName = params.get("lcmWorkflow").toString();
        boolean lcmIsValid = false;
        boolean lcmPolicyIsValid = true;
        Workflow lcmWorkflow = null;
        String sodPolicyScheme = "";
        // Workflow checks: a workflow without variables, or without a non-empty policyScheme
        // initializer, makes lcmPolicyIsValid false. A workflow that is not found leaves
        // lcmPolicyIsValid true and lcmIsValid false.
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
        // map holds items to add and removeMap items to remove. The literal "false" marks a list
        // as absent.
        if (!params.get("map").toString().equals("false")) {
            map = (List) params.get("map");
        }
        if (!params.get("removeMap").toString().equals("false")) {
            removeMap = (List) params.get("removeMap");
        }
        if (identityName != null && identityAttributeName != null) {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(identityAttributeName, identityName));
            Iterator itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "id");
            if (itIdentitySearh.hasNext()) {
                identityId = (String) ((Object[]) itIdentitySearh.next())[0];
            }
            Util.flushIterator(itIdentitySearh);
        }
        // identityName is replaced by the matched identity's real name, which the
        // IdentityEntitlement queries below filter on.
        if (identityId != null) {
            identity = context.getObjectById(Identity.class, identityId);
            identityName = identity.getName();
        }
        // Only the first failing check is reported, in this order: unknown identity, misconfigured
        // workflow, unknown workflow. The deeper checks run only when all three pass.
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
                    // Each map entry must carry type, name and id. The id is compared with
                    // entitlement ids, and the name with role names.
                    String accessType = map.get(i).get("type").toString();
                    String accessName = map.get(i).get("name").toString();
                    String accessId = map.get(i).get("id").toString().trim();
                    if (accessType.equals("Role")) {
                        //Check if role is already assigned
                        logger.debug("* Validation if role is assigned* ");
                        // A role already in assignedRoles gives one ROLE_ERROR naming the role's
                        // display name, or its name when the display name is blank.
                        QueryOptions qon = new QueryOptions();
                        qon.addFilter(Filter.eq("identity.id", identity.getId()));
                        qon.addFilter(Filter.eq("name", "assignedRoles"));
                        List<IdentityEntitlement> idRoles = context.getObjects(IdentityEntitlement.class, qon);
                        if (idRoles != null) {
                            for (IdentityEntitlement idbndl : idRoles) {
                                if (accessName.equals(idbndl.getValue())) {
                                    String roleNameString = "";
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
                                    break;
                                }
                            }
                        }
                    } else {
                        //Check if entitlement is already assigned
                        QueryOptions qoe = new QueryOptions();
                        // The identity's held entitlements are mapped back to catalog entitlements
                        // by value and application name.
                        qoe.addFilter(Filter.eq("identity.name", identityName));
                        qoe.addFilter(Filter.eq("type", "Entitlement"));
                        List<IdentityEntitlement> idEntitlements = context.getObjects(IdentityEntitlement.class, qoe);
                        if (idEntitlements != null) {
                            for (IdentityEntitlement idEnt : idEntitlements) {
                                QueryOptions qom = new QueryOptions();
                                qom.addFilter(Filter.eq("value", idEnt.getValue()));
                                qom.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
                                List<ManagedAttribute> idenEntitlement = context.getObjects(ManagedAttribute.class, qom);
                                for (ManagedAttribute singleEnt : idenEntitlement) {
                                    // An entitlement is reported as already assigned only when its
                                    // id equals the requested id and the identity holds it on all
                                    // accounts.
                                    if (isAccessAssignedToAllAccounts(identity.getId(),singleEnt.getId()) && accessId.equals(singleEnt.getId())) {
                                        String displayName = getEntitlementDisplayNameById(context, singleEnt.getId());
                                        String entitlementErrorMessage = "The entitlement " + displayName + " you have selected is already assigned.";
                                        ValidationError entitlementError = new ValidationError();
                                        entitlementError.type = "ENTITLEMENT_ERROR";
                                        entitlementError.message = entitlementErrorMessage;

                                        validationErrors.add(entitlementError);
                                        validationResponse.status = "ERROR";
                                        logger.debug(entitlementErrorMessage);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Pending checks: every executing identity request of the identity is scanned item by
            // item against both lists.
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
                            // A pending role needs an equal value and an Add operation. A pending
                            // entitlement needs its value, name and application to equal the
                            // requested value, "atribute" and application.
                            if (accessType.equals("Role")) {
                                if (reqItem.getValue() != null) {
                                    String reqItemValue = reqItem.getValue().toString();
                                    if (null != reqItemValue && reqItemValue.equals(accessName)) {
                                        if (reqItem.getOperation().toString().equals("Add")) {
                                            String displayName = getRoleDisplayNameByName(context, accessName);
                                            String pendingRoleErrorMessage = "The role " + displayName + " you have selected has already been requested in a pending access request. Access Request Id: " + idReq.getName();
                                            ValidationError roleError = new ValidationError();
                                            roleError.type = "ROLE_ERROR";
                                            roleError.message = pendingRoleErrorMessage;

                                            validationErrors.add(roleError);
                                            validationResponse.status = "ERROR";
                                            logger.debug(pendingRoleErrorMessage);
                                            break;
                                        }
                                    }
                                }

                            } else {
                                // Entitlement entries are read under the key "atribute", so the
                                // caller must send that exact key.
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
                    // Remove entries are matched the same way, but against pending Remove
                    // operations.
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
            // A trial plan mirrors the requested adds and removes, so policy violations can be
            // detected before a real request is made.
            ProvisioningPlan plan = new ProvisioningPlan();
            plan.setIdentity(identity);

            if (map != null && map instanceof List) {
                for (int i = 0; i < map.size(); i++) {
                    String accessType = map.get(i).get("type").toString();
                    String accessName = map.get(i).get("name").toString();
                    ObjectMapper mapper = new ObjectMapper();
                    // selectedAccounts is converted from the raw map with Jackson. Role items with
                    // selections get provisioning targets just as in request creation.
                    List<SelectedAccount> selectedAccounts = mapper.convertValue(map.get(i).get("selectedAccounts"), new TypeReference<List<SelectedAccount>>() {
                    });
                    if (accessType.equals("Role")) {
                        ProvisioningPlan.AccountRequest accountRequestRole = new ProvisioningPlan.AccountRequest();
                        accountRequestRole.setApplication("IIQ");
                        accountRequestRole.setOp(ProvisioningPlan.ObjectOperation.Modify);
                        ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest();
                        attr.setName("assignedRoles");
                        attr.setOp(ProvisioningPlan.Operation.Add);
                        attr.setValue(accessName);
                        if(selectedAccounts != null && selectedAccounts.size() > 0) {
                            String uniqueAssignmentUID = Util.uuid();
                            attr.setAssignmentId(uniqueAssignmentUID);
                            if (plan.getProvisioningTargets() == null) {
                                plan.setProvisioningTargets(new ArrayList<ProvisioningTarget>());
                            }
                            plan.getProvisioningTargets().addAll(getProvisioningTargets(accessName, selectedAccounts, context, uniqueAssignmentUID));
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
                        // Remove entitlement entries must carry nativeIdentifier, which picks the
                        // account the value is removed from. An empty value leaves the account
                        // unset.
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
            // The plan is compiled into a ProvisioningProject, and both are passed to the review
            // workflow.
            Provisioner provisioner = new Provisioner(context);
            ProvisioningProject project = provisioner.compile(plan, null);
            HashMap launchArgsMap = new HashMap();
            launchArgsMap.put("identityName", identity.getName());
            launchArgsMap.put("plan", plan);
            launchArgsMap.put("project", project);
            launchArgsMap.put("policyScheme", sodPolicyScheme);
            // Fixed arguments: optimistic provisioning off, flow RolesRequest, violations allowed
            // with decision ignore, and no review comments required.
            launchArgsMap.put("optimisticProvisioning", "false");
            launchArgsMap.put("flow", "RolesRequest");
            launchArgsMap.put("requireViolationReviewComments", "false");
            launchArgsMap.put("allowRequestsWithViolations", "true");
            launchArgsMap.put("violationReviewDecision", "ignore");
            WorkflowLaunch wflaunch = new WorkflowLaunch();
            // The workflow named "Identity Request Violation Review" must exist, otherwise
            // wf.getName throws. Its context argument policyViolations is read after launch.
            Workflow wf = context.getObjectByName(Workflow.class, "Identity Request Violation Review");
            wflaunch.setWorkflowName(wf.getName());
            wflaunch.setWorkflowRef(wf.getName());
            wflaunch.setVariables(launchArgsMap);
            Workflower workflower = new Workflower(context);
            WorkflowLaunch launch = workflower.launch(wflaunch);
            // policyViolations is a list of maps, and each one becomes one error or warning entry.
            List<Map> policyViolations = (List<Map>) launch.getWorkflowContext().getArguments().get("policyViolations");
            validationResponse.sodPolicyScheme = sodPolicyScheme;
            if (policyViolations != null) {
                for (Map policyViolation : policyViolations) {
                    ViolationDetailer detailer = null;
                    PolicyViolation violation = convertPolicyViolationMap(policyViolation);
                    if (violation != null) {
                        detailer = new ViolationDetailer(getContext(), violation, new Locale("en", "US"), TimeZone.getTimeZone("IST"));
                    }
                    String rightItem = null;
                    String leftItem = null;
                    List<String> violatedItems = new ArrayList<String>();
                    // SOD violations name roles. The first right and left bundles label the
                    // message, and violatedItems lists each role on both sides followed by its
                    // entitlements, through getEntitlementsFromRole.
                    if (policyViolation.get("policyType").toString().equals("SOD")) {
                        List<String> rightMap = (List<String>)policyViolation.get("rightBundles");
                        List<String> leftMap = (List<String>)policyViolation.get("leftBundles");
                        rightItem = rightMap.get(0).toString();
                        leftItem = leftMap.get(0).toString();
                        rightMap.forEach(role -> violatedItems.addAll(getEntitlementsFromRole(role)));
                        leftMap.forEach(role -> violatedItems.addAll(getEntitlementsFromRole(role)));
                    } else if (policyViolation.get("policyType").toString().equals("EntitlementSOD")) {
                        // EntitlementSOD violations list entitlements under a single key. Entries
                        // 0 and 1 label the message, so at least two entries are needed, and every
                        // entry's display name goes into violatedItems.
                        List<Map> rightEntMap = (List<Map>)policyViolation.get("entitlements");
                        List<Map> leftEntMap = (List<Map>)policyViolation.get("entitlements");
                        rightItem = getEntitlementDisplayNameByName(context, rightEntMap.get(0).get("value").toString(), rightEntMap.get(0).get("application").toString());
                        leftItem = getEntitlementDisplayNameByName(context, leftEntMap.get(1).get("value").toString(), leftEntMap.get(1).get("application").toString());
                        for (Map entitlement : (List<Map>)policyViolation.get("entitlements"))
                        {
                            violatedItems.add(getEntitlementDisplayNameByName(context, entitlement.get("value").toString(), entitlement.get("application").toString()));
                        }
                    }
                    // Advanced policies always produce ADVANCED_POLICY_ERROR, whatever the scheme,
                    // and skip the scheme checks.
                    if (policyViolation.get("policyType").toString().equals("Advanced")) {
                        String advancedViolationErrorMessage = "Policy Violations " + policyViolation.get("policyName") + " occurred : Please remove related access from user.";
                        validationErrors.add(getValidationErrorDetails("ADVANCED_POLICY_ERROR", detailer, advancedViolationErrorMessage, identityAttributeName, false, violatedItems));
                        validationResponse.status = "ERROR";
                        continue;
                    }
                    // Scheme "fail" gives POLICY_ERROR and sets hasSodError. Schemes "continue"
                    // and "interactive" give POLICY_WARNING with isWarning true but still set
                    // status ERROR. Any other scheme adds nothing for SOD or EntitlementSOD
                    // violations.
                    if (sodPolicyScheme.equals("fail")) {
                        String policyErrorMessage = "Policy Violation " + policyViolation.get("policyName") + " occurred: Please remove " + rightItem + " or " + leftItem + " from user (whichever you have selected for this user).";
                        validationErrors.add(getValidationErrorDetails("POLICY_ERROR", detailer, policyErrorMessage, identityAttributeName, false, violatedItems));
                        validationResponse.status = "ERROR";
                        validationResponse.hasSodError = true;
                        continue;
                    }
                    if (sodPolicyScheme.equals("continue") || sodPolicyScheme.equals("interactive")) {
                        String policyWarningMessage = "Policy Violation " + policyViolation.get("policyName") + " occurred between " + rightItem + " and " + leftItem + ".";
                        validationErrors.add(getValidationErrorDetails("POLICY_WARNING", detailer, policyWarningMessage, identityAttributeName,true, violatedItems));
                        validationResponse.status = "ERROR";
                        validationResponse.hasSodError = true;
                    }


                }
            }

        }
        return validationResponse;
    }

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
        // detailer must be non-null, because its policy supplies the owner type, the owners and
        // the policy type.
        policyWarning.policyViolationOwnerType = detailer.getPolicy().getViolationOwnerType().name();

        Identity policyViolationOwner = detailer.getPolicy().getViolationOwner();
        if (policyViolationOwner != null) {
            // Owners are reported in the caller's key space: the identity name when
            // identityAttributeName is "name", otherwise the value of that attribute.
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
            // The owner name from the map is loaded as an identity. An unknown name sets the owner
            // to null.
            String owner = (String) violationMap.get("policyOwner");
            violation.setOwner(getContext().getObjectByName(Identity.class, owner));
            violation.setPolicyName((String) violationMap.get("policyName"));
            violation.setConstraintName((String) violationMap.get("ruleName"));
            violation.setDescription((String) violationMap.get("description"));
            // The description falls back to constraintDescription when the map has no description.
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
            Bundle b = context.getObjectByName(Bundle.class, roleName);
            if (null != b) {
                // The role's own label comes first: its display name, or its name when the display
                // name is empty.
                entitlements.add(Util.isNullOrEmpty(b.getDisplayName()) ? b.getName() : b.getDisplayName());
            }
            // The simple entitlements of the role are fetched with the same fixed locale, time
            // zone and caller identity as elsewhere.
            entDetails = RoleUtil.getAllSimpleEntitlements(b, context, new Locale("en", "US"), TimeZone.getTimeZone("IST"),
                    context.getObjectByName(Identity.class, getAuthenticatedUser()));

            if (null != entDetails && !entDetails.isEmpty()) {
                for (Map details : entDetails) {
                    // Each simple entitlement adds its displayValue. A null displayValue would
                    // throw from toString.
                    entitlements.add(details.get("displayValue").toString());
                }
            }
        } catch (GeneralException e) {
            // A GeneralException is logged, and the entries collected so far are returned.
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

        // Rights are checked here, because approveOrReject itself does not call authorize.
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

        // Same flow as approval, with the Reject action.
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
        // The default status is 202 Accepted for a decision made now. A decision that was already
        // made returns 409 Conflict with its details instead.
        Response.Status statusCode = Response.Status.ACCEPTED;
        //Check if approveRequestBody is empty
        if (!Util.isEmpty(approveRequestBody)) {
            // The body is converted to ApproveRequest with Jackson before the mandatory checks.
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            // Create object mapper
            ObjectMapper mapper = new ObjectMapper();
            ApproveRequest approveRequest = mapper.convertValue(approveRequestBody, ApproveRequest.class);
            try {
                //check for mandatory attributes
                checkForMandatoryAttribute("Approval Item Id", approvalItemId);
                // All five values are required. The first missing one yields 400 with the message
                // "<name> must be provided".
                checkForMandatoryAttribute("identityRequestId", approveRequest.identityRequestId);
                checkForMandatoryAttribute("externalTaskId", approveRequest.externalTaskId);
                checkForMandatoryAttribute("externalTicketId", approveRequest.externalTicketId);
                checkForMandatoryAttribute("approverId", approveRequest.approverId);
            } catch (GeneralException ge) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON)
                        .entity(new branobex.rest.model.Error(ge)).build();
            }

            // A live work item is looked up by id. When it no longer exists, the closed-approval
            // path below is tried instead.
            WorkItem workItem = context.getObjectById(WorkItem.class, approvalItemId);
            if (workItem != null) {
                ApprovalSet approvalSet = workItem.getApprovalSet();
                List<ApprovalItem> itemToApprove = approvalSet.getItems();
                boolean taskFound = false;
                // WorkItem will be used to approve so we need to add ApproverID, any comments and attributes.
                for (ApprovalItem appItem : itemToApprove) {
                    // Every approval item whose externalTaskId equals the request's is decided,
                    // not just the first. Items of other tasks in the same work item are left
                    // untouched.
                    if (approveRequest.externalTaskId.equals(appItem.getAttribute("externalTaskId"))) {
                        taskFound = true;
                        // build the comments to set on this approval item
                        List<Comment> approvalComments = new ArrayList<>();
                        // A system comment records the decision and the work item name under the
                        // approver id. The caller's own comment is added after it.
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
                            // Approve sets state Finished and calls approve(). Reject sets state
                            // Rejected and calls reject().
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
                // No matching item means the work item belongs to another task, which gives a 400.
                if (!taskFound) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .type(MediaType.APPLICATION_JSON)
                            .entity(new branobex.rest.model.Error("The workItem Id " + approvalItemId
                                    + " does not belongs to RITM  " + approveRequest.externalTaskId)).build();
                }
                // Finish the work item here
                Workflower wfSNApprovalFinish = new Workflower(context);
                // finish is called once on the work item, after all matching items have been
                // decided.
                wfSNApprovalFinish.finish(workItem);
                approvalResponse.alreadyApproved = false;
                approvalResponse.state = "Approve".equals(action) ? WorkItem.State.Finished : WorkItem.State.Rejected;
                // The approver id is expanded into an IdentityOrWorkGroup when it resolves.
                // Otherwise approvedBy stays unset.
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
                    // A state set by checkForAlreadyClosedWorkItem means the decision was already
                    // made, and it is reported with 409 CONFLICT.
                    statusCode = Response.Status.CONFLICT;
                } else {
                    // There is neither a live work item nor a closed approval for this task, which
                    // gives a 404.
                    return Response.status(Response.Status.NOT_FOUND)
                            .type(MediaType.APPLICATION_JSON)
                            .entity(new branobex.rest.model.Error("No pending or closed approvals found for given data")).build();
                }
            }
        } else {
            // An empty or missing body returns 400 before anything is looked up.
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON)
                    .entity(new branobex.rest.model.Error("Request body must be provided")).build();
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

        // Only one approvalMode and one approvalStatus exist on the response, shared by all items.
        PendingApprovals pendingApprovals = new PendingApprovals();
        List<PendingApprovalItem> pendingItems = new ArrayList<>();
        BranoBexContext context = BranoBexFactory.getCurrentContext();

        // At least one of requestId and identityRequestId is required, otherwise 422.
        if (Util.isNullOrEmpty(requestId) && Util.isNullOrEmpty(identityRequestId)) {
            return Response.status(422).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new branobex.rest.model.Error("Either requestId or identityRequestId must be provided.")).build();
        }
        // taskId is required as well, but its absence throws a GeneralException instead of
        // returning a status response.
        if (Util.isNullOrEmpty(taskId)) {
            throw new GeneralException("TaskId must be provided");
        }

        QueryOptions queryOptionsIdentity = new QueryOptions();
        // When both ids are given, both filters apply, so the request must match both the ticket
        // id and the name.
        if (requestId != null && !requestId.isEmpty()) {
            queryOptionsIdentity.add(Filter.eq("externalTicketId", requestId));
        }
        if (identityRequestId != null && !identityRequestId.isEmpty()) {
            queryOptionsIdentity.add(Filter.eq("name", identityRequestId));
        }

        // Requests are loaded as full objects so their items can be scanned.
        List<IdentityRequest> identityRequestList = context.getObjects(IdentityRequest.class, queryOptionsIdentity);

        try {
            for (IdentityRequest identityRequest : identityRequestList) {

                String idRequestId = identityRequest.getName();
                List<IdentityRequestItem> requestItemList = identityRequest.getItems();
                // Only request items whose externalTaskId equals taskId are considered.
                for (IdentityRequestItem idRequestItem : requestItemList) {
                    String externalTaskId = (idRequestItem.getAttribute("externalTaskId") != null)
                            ? idRequestItem.getAttribute("externalTaskId").toString() : null;
                    if (externalTaskId != null && externalTaskId.equals(taskId)) {
                        // Pending items list their open approvals. Any other provisioning state is
                        // reported in approvalStatus, and the last such item wins.
                        if (idRequestItem.getProvisioningState().toString().equals("Pending")) {
                            QueryOptions queryOptions = new QueryOptions();
                            // Work items are found by identityRequestId equal to the request's
                            // name.
                            queryOptions.add(Filter.eq("identityRequestId", idRequestId));
                            List<WorkItem> workitems = context.getObjects(WorkItem.class, queryOptions);
                            for (WorkItem item : workitems) {
                                ApprovalSet appSet = item.getApprovalSet();
                                Identity ownerObj = item.getOwner();
                                // The work item's owner is shown as the approver, with email and
                                // display name from its attributes.
                                Attributes<String, Object> identityAttributes = ownerObj.getAttributes();
                                List<ApprovalItem> itemToApprove = appSet.getItems();
                                for (ApprovalItem approvalItem : itemToApprove) {
                                    String approvalItemTaskID = (approvalItem.getAttribute("externalTaskId") != null)
                                            ? approvalItem.getAttribute("externalTaskId").toString() : null;
                                    // Only approval items of this task produce entries. Each entry
                                    // pairs the work item with the approval item's display value.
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
                                        // Workgroup approvers are expanded with their members.
                                        if (ownerObj.isWorkgroup()) {
                                            populateWorkGroupMembers(context, ownerObj, approver);
                                        }
                                        pendingApprovalItem.approver = approver;
                                        pendingApprovalItem.identityRequestId = (item.getAttribute("identityRequestId") != null)
                                                ? item.getAttribute("identityRequestId").toString() : null;
                                        pendingApprovalItem.state = idRequestItem.getProvisioningState().toString();
                                        pendingApprovalItem.requestId = identityRequest.getExternalTicketId();
                                        pendingApprovalItem.taskId = approvalItemTaskID;
                                        // approvalMode is a single value on the response,
                                        // overwritten by each matching work item.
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
            // resultsCount equals the number of pending entries listed.
            pendingApprovals.resultsCount = pendingItems.size();
            pendingApprovals.approvalItems = pendingItems;
        } catch (Exception exception) {
            // Any exception during the scan returns 406 with the error.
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

            // A null or empty list records nothing and still returns 200.
            if (!Util.isEmpty(auditEventsBody)) {
                for (Map<String, Object> auditEventMap : auditEventsBody) {
                    AuditEvent auditEvent = mapper.convertValue(auditEventMap, AuditEvent.class);

                    String action = auditEvent.getAction();
                    // Events are written only when the action is non-empty and enabled for
                    // auditing. Others are skipped without error.
                    if (Util.isNotNullOrEmpty(action) && Auditor.isEnabled(action)) {
                        branobex.object.AuditEvent event = new branobex.object.AuditEvent();
                        event.setAction(action);
                        event.setTarget(auditEvent.getTarget());
                        event.setInterface(auditEvent.getEventInterface());
                        event.setClientHost(auditEvent.getClientHost());
                        event.setApplication(auditEvent.getApplication());
                        event.setInstance(auditEvent.getInstance());
                        // Attributes default to an empty set when the caller sent none.
                        event.setAttributes(convertMapToAttributes(auditEvent.getAttributes()));
                        event.setAttributeName(auditEvent.getAttributeName());
                        event.setAttributeValue(auditEvent.getAttributeValue());
                        event.setAccountName(auditEvent.getAccountName());

                        // Server host and source are set only when given, and left unset
                        // otherwise.
                        if (Util.isNotNullOrEmpty(auditEvent.getServerHost())) {
                            event.setServerHost(auditEvent.getServerHost());
                        }
                        if (Util.isNotNullOrEmpty(auditEvent.getSource())) {
                            event.setSource(auditEvent.getSource());
                        }
                        Auditor.log(event);
                        // Each event is committed on its own, so when a later one fails the
                        // earlier ones remain while the response is 500.
                        context.commitTransaction();

                    }
                }
            }
        } catch (Exception ex) {
            // Any failure returns 500 with the exception message as a plain body.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ex.getMessage())
                    .build();
        }

        return Response.ok("The audit event successfully recorded into IdentityIQ").build();
    }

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
        this.authorize(new Authorizer[]{new OAuthRightAuthorizer("FullAccessServiceNowServiceCatalog")});
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        List<branobex.rest.model.AccountSelection> accountSelections = new ArrayList<>();

        for (Map<String, String> identitySelectionMap : identitiesAccessSelectionList) {
            ObjectMapper mapper = new ObjectMapper();
            // Unknown properties are ignored, so the caller may send extra keys.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            IdentityAccessSelection identitySelection = mapper.convertValue(identitySelectionMap, IdentityAccessSelection.class);
            logger.info("Fetching linked account info for " + identitySelection.identityName);
            logger.debug("identitySelection " + identitySelection);
            Identity identity = null;
            String identityId = null;

            // The identity is resolved through the caller's attribute. Selections whose identity
            // is not found are left out of the response without any error.
            if (!Util.isNullOrEmpty(identitySelection.identityName) && !Util.isNullOrEmpty(identitySelection.identityAttributeName)) {
                QueryOptions qoSearchIdentity = new QueryOptions();

                qoSearchIdentity.addFilter(Filter.eq(identitySelection.identityAttributeName, identitySelection.identityName));
                Iterator itIdentitySearch = context.search(Identity.class, qoSearchIdentity, "id");

                if(itIdentitySearch.hasNext()){
                    identityId = (String) ((Object[]) itIdentitySearch.next())[0];
                    logger.info("Identity found with id: " + identityId);
                }
                Util.flushIterator(itIdentitySearch);
            }

            if (identityId != null) {
                identity = context.getObjectById(Identity.class, identityId);
            }

            // The output echoes the caller's selection keys and adds the identity id.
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

                    // accounts lists the provisioning targets for this identity and access.
                    // multiAccount is the string "true" when there is at least one.
                    accessBody.accounts = getProvisioningTargets(identity.getId(), access.id);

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
     * Asks AdditionalQuestionsService which accounts the identity could receive the access on, and
     * converts the targets of the first account selection into model objects. Returns an empty
     * list when there are no questions or selections. getAccessItem throws ObjectNotFoundException
     * for an unknown id.
     */
    private List<branobex.rest.model.ProvisioningTarget> getProvisioningTargets(String identityId, String accessId) throws GeneralException {
        logger.debug("Fetching provisioning targets for Access Id: " + accessId);
        Map<String, Object> inputs = new HashMap<>();
        List<String> identities = new ArrayList<>();
        identities.add(identityId);
        inputs.put("identityIds", identities);
        // Inputs in the form AdditionalQuestionsRequest takes: one identity id and an empty list
        // of other added roles.
        inputs.put("otherAddedRoles", new ArrayList<>());
        BranoBexObject accessItem = getAccessItem(accessId);

        if (accessItem != null) {
            logger.debug("Access item found with Access Id: " + accessId);
            AccessItemResource.AdditionalQuestionsRequest request = new AccessItemResource.AdditionalQuestionsRequest(inputs);
            // The service works through an AccessItemResource built from the access id and this
            // resource.
            AccessItemResource accessItemResource = new AccessItemResource(accessId, this);
            AdditionalQuestionsService service = new AdditionalQuestionsService(accessItemResource);
            AdditionalQuestionsService.AdditionalQuestions questions = service.getAdditionalQuestions(accessItem, request);
            if (questions != null && questions.getAccountSelections() != null) {
                // Only the first account selection is used, since a single identity is requested
                Iterator iterator = questions.getAccountSelections().iterator();
                if (iterator.hasNext()) {
                    IdentityAccountSelection identityAccountSelection = (IdentityAccountSelection)iterator.next();
                    List<branobex.rest.model.ProvisioningTarget> provisioningTargets = new ArrayList<>();

                    // Each target keeps its application id, application name and account infos.
                    for(IdentityAccountSelection.ProvisioningTarget iiqProvisioningTarget: identityAccountSelection.getProvisioningTargets()) {
                        branobex.rest.model.ProvisioningTarget provisioningTarget = new branobex.rest.model.ProvisioningTarget(iiqProvisioningTarget.getApplicationId(), iiqProvisioningTarget.getApplicationName(), iiqProvisioningTarget.getAccountInfos());
                        provisioningTargets.add(provisioningTarget);
                    }
                    logger.debug("Provisioning targets for Access Id: " + accessId + "are " + provisioningTargets);
                    return provisioningTargets;
                }
            }
        }
        // Used when the service returns no questions or no selections.
        return new ArrayList<>();
    }

    private BranoBexObject getAccessItem(String accessItemId) throws GeneralException {
        BranoBexObject accessItem = null;
        // The id is tried as a role first, then as an entitlement.
        accessItem = this.getContext().getObjectById(Bundle.class, accessItemId);
        if (accessItem == null) {
            accessItem = this.getContext().getObjectById(ManagedAttribute.class, accessItemId);
        }

        if (accessItem == null) {
            logger.error("Unable to find matching Bundle or ManagedAttribute for ID: " + accessItemId);
            // Neither type matched, so the call throws ObjectNotFoundException.
            throw new ObjectNotFoundException(new Message("Unable to find matching Bundle or ManagedAttribute for ID: " + accessItemId, new Object[0]));
        } else {
            return accessItem;
        }
    }

    /**
     * True when every account info of every provisioning target has an existing assignment, and
     * also when there are no targets at all. Example: two accounts where one lacks an assignment
     * give false.
     */
    private boolean isAccessAssignedToAllAccounts(String identityId, String accessId) throws GeneralException {
        boolean isEntitlementAssignedToAllAccounts = true;

        List<branobex.rest.model.ProvisioningTarget> provisioningTargets = getProvisioningTargets(identityId, accessId);
        if (provisioningTargets.size() > 0) {
            for(branobex.rest.model.ProvisioningTarget provisioningTarget : provisioningTargets) {
                for(IdentityAccountSelection.ProvisioningTarget.AccountInfo accountInfo: provisioningTarget.getAccountInfos()) {
                    // An empty existing-assignment value marks an account without the access.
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
     * Copies every entry into a new Attributes. A null or empty map gives an empty Attributes.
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
     * Throws "<attributeName> must be provided" for a null or empty value, and approveOrReject
     * returns that message as a 400.
     */
    private void checkForMandatoryAttribute(String attributeName, String attributeValue) throws GeneralException {
        if(Util.isNullOrEmpty(attributeValue)){
            throw new GeneralException(attributeName + " must be provided");
        }
    }

    /**
     * Fills approvalResponse when the identity request's approval summaries show this work item
     * already decided for the caller's task. It leaves state null otherwise, which approveOrReject
     * turns into 404.
     */
    private void checkForAlreadyClosedWorkItem(BranoBexContext context, String approvalItemId, ApproveRequest approveRequest, ApproveResponse approvalResponse) throws GeneralException {
        QueryOptions identityRequestQueryOptions = new QueryOptions();
        identityRequestQueryOptions.add(new Filter[]{Filter.eq("externalTicketId", approveRequest.externalTicketId)});
        // The identity request is looked up by name, using identityRequestId.
        IdentityRequest identityRequest = context.getObjectByName(IdentityRequest.class, approveRequest.identityRequestId);
        if(identityRequest != null){
            List<WorkflowSummary.ApprovalSummary> approvalSummaries = identityRequest.getApprovalSummaries();
            if(!Util.isEmpty(approvalSummaries)){
                // Only summaries whose work item id equals the path id are kept.
                List<WorkflowSummary.ApprovalSummary> completedApprovalSummaries = approvalSummaries.stream().filter(summury -> approvalItemId.equals(summury.getWorkItemId())).collect(Collectors.toList());
                if(!Util.isEmpty(completedApprovalSummaries)){
                    for(WorkflowSummary.ApprovalSummary completedApprovalSummary: completedApprovalSummaries){
                        List<ApprovalItem> approvalItems = completedApprovalSummary.getApprovalSet().getItems();
                        if(!Util.isEmpty(approvalItems)){
                            for(ApprovalItem approvalItem: approvalItems){
                                String externalTaskId = approvalItem.getAttribute("externalTaskId") != null ? approvalItem.getAttribute("externalTaskId").toString() : null;
                                // An item matches on externalTaskId with any state other than
                                // Pending. When several match, the last one fills the response.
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

                                    // The stored comments are copied first.
                                    List<Comment> comments = approvalItem.getComments();
                                    approvalResponse.approvalComments = new ArrayList<>();
                                    if(!Util.isEmpty(comments)){
                                        for(Comment comment : comments){
                                            approvalResponse.approvalComments.add(comment.getComment());
                                        }
                                    }
                                    // A closing line with the summary's state is always appended.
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
     * Marks the DTO as a workgroup and lists its members. Each member's manager is expanded
     * through getManagerIdentity, which in turn expands the members of a workgroup manager.
     */
    private void populateWorkGroupMembers(BranoBexContext context, Identity identity, IdentityOrWorkGroup identityOrWorkGroup) throws GeneralException {
        identityOrWorkGroup.isWorkGroup = true;
        Iterator<Object[]> members = ObjectUtil.getWorkgroupMembers(context, identity, null);
        List<IdentityOrWorkGroup> workGroupMembers = new ArrayList<>();
        while(members.hasNext()) {
            Object[] memberObject = members.next();

            // Each row holds the member Identity at index 0.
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
     * Builds the manager DTO without a manager of its own, so the chain stops after one level,
     * except that a workgroup manager also gets its members.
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
     * Returns the first matching role's display name, or its name, or "" when no role has that
     * name.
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

    /**
     * Returns the first entitlement with that id: its display name, or its name, or "" when none
     * matches.
     */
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
     * Matches by value and application name. It falls back to the entitlement's name, not its
     * value, and returns "" when nothing matches.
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
    /**
     * Identity name set on the request during authentication: the REST attribute when present,
     * otherwise the OAuth attribute. At least one must be set, since toString is called on the
     * result.
     */
    private String getAuthenticatedUser(){
        Object attribute = request.getAttribute("branobex.rest.identityName") == null ? request.getAttribute("branobex.oauth.identityName") : request.getAttribute("branobex.rest.identityName");
        return attribute.toString();
    }

    /**
     * Accepts any text that DateTimeFormatter.ISO_DATE_TIME can parse, that is a date and time
     * with an optional offset and zone id. Only unparsable text is rejected.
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
     * Maps the literal strings "Filter.MatchMode.START", "Filter.MatchMode.END" and
     * "Filter.MatchMode.EXACT". Anything else means ANYWHERE, and a null string throws
     * NullPointerException.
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

    /**
     * Adds the approvals of each item to the same identity request, reusing one task result for
     * all items.
     */
    private void updateSnowApprovals(CreateMultipleAccessRequestsBody body, BranoBexContext context, IdentityRequest identityRequest, TaskResult taskResult){
        logger.debug("Create multiple access request body " + body);
        for(CreateAccessRequestBody accessRequestBody: body.items){
            addSnowApprovalsToAccessRequest(accessRequestBody, context, identityRequest, taskResult);
        }
    }

    /**
     * Records approvals given in the caller's system as finished Approval work items and as
     * approval summaries on the request or the workflow summary.
     */
    private void addSnowApprovalsToAccessRequest(CreateAccessRequestBody body, BranoBexContext context,
                                                 IdentityRequest identityRequest, TaskResult taskResult) {
        logger.debug("Create access request body " + body);
        // snApprovalInfo must be non-null. An empty list records nothing.
        if (body.snApprovalInfo.isEmpty()) {
            logger.info("No approvals are present for access request " + identityRequest.getName());
            return;
        }

        Identity targetIdentity = null;
        Identity requester = null;
        try {
            // The target is looked up by name, and the requester by snOpenedBy under
            // identityAttributeName.
            targetIdentity = getIdentity(body.identityName, "name");
            requester = getIdentity(body.snOpenedBy, body.identityAttributeName);
        } catch (GeneralException e) {
            logger.error("Requested identity " + body.identityName + " not found in IIQ", e);
            logger.warn("Skipping creating approval summary as " + body.identityName + " is missing in IIQ ");
            return;
        }

        // The task result must carry a workflowSummary.
        WorkflowSummary summary = (WorkflowSummary) taskResult.getAttribute("workflowSummary");
        List<WorkflowSummary.ApprovalSummary> approvalSummaries = summary.getInteractions();

        // When the summary's step is "end", summaries are read from and written to the identity
        // request. Otherwise they go to the summary's interactions.
        if (summary.getStep().equals("end")) {
            approvalSummaries = identityRequest.getApprovalSummaries();
        }
        if (approvalSummaries == null) approvalSummaries = new ArrayList<>();

        for (SnApproval snApproval : body.snApprovalInfo) {
            // Only approvals whose isApprovedInSN is "yes" are recorded, and isApprovedInSN must
            // be non-null.
            if (snApproval.isApprovedInSN.isEmpty() || !snApproval.isApprovedInSN.equals("yes")) {
                logger.debug("Skipping creating approval summary for " + snApproval.snApprover
                        + " as it is whether not approved or no longer needed");
                continue;
            }

            Identity approver = null;
            try {
                approver = getIdentity(snApproval.snApprover, body.identityAttributeName);
            } catch (GeneralException e) {
                logger.error("Requested identity " + body.identityName + " not found in IIQ", e);
                logger.warn("Skipping creating approval summary as " + body.identityName + " is missing in IIQ ");
                continue;
            }
            // Target, requester and approver must all resolve, otherwise the approval is skipped
            // with a warning.
            if (targetIdentity == null || requester == null || approver == null) {
                logger.warn("Skipping creating approval summary as required " +
                        "\"target identity\"/ \"requester identity\"/ \"approver identity\" is missing in IIQ ");
                continue;
            }


            // Date time conversion starting for approval start and end dates
            Date snApprovalStartDt = null, snApprovalEndDt = null;
            // Approval times are parsed as "yyyy-MM-dd HH:mm:ss" in UTC. A null value leaves the
            // date unset, and an unparsable one skips that approval.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (snApproval.snApprovalStartDate != null) {
                try {
                    snApprovalStartDt = sf.parse(snApproval.snApprovalStartDate);
                } catch (ParseException e) {
                    logger.error("Error occurred while parsing ServiceNow approval start date", e);
                    logger.warn("Skipping creating approval summary as ServiceNow approval start date "
                            + snApproval.snApprovalStartDate + " is not valid");
                    continue;
                }
            }
            if (snApproval.snApprovalEndDate != null) {
                try {
                    snApprovalEndDt = sf.parse(snApproval.snApprovalEndDate);
                } catch (ParseException e) {
                    logger.error("Error occurred while parsing ServiceNow approval end date", e);
                    logger.warn("Skipping creating approval summary as ServiceNow approval end date "
                            + snApproval.snApprovalEndDate + " is not valid");
                    continue;
                }
            }
            // Date time conversion finished for approval start and end dates

            String description = null;
            // The description needs both the task id and the identity name, otherwise the approval
            // is skipped.
            if (!Util.isNullOrEmpty(body.taskId) && !Util.isNullOrEmpty(body.identityName)) {
                description = "ServiceNow Catalog Approval - RITM : " + body.taskId + " - Account Changes for User: "
                        + body.identityName;
            } else {
                logger.warn("Skipping creating approval summary as ServiceNow approval description is not available ");
                continue;
            }
            try {
                // Creating work-item for ServiceNow approval start
                logger.debug("creating work-item for ServiceNow approval "+approver.getName());
                // A new Approval work item, owned by the approver and requested by the requester,
                // stands for the external approval. It targets the identity and uses Workflower as
                // its handler.
                WorkItem workItem = new WorkItem();
                workItem.setType(WorkItem.Type.Approval);
                workItem.setOwner(approver);
                workItem.setRequester(requester);
                Sequencer sequencer = new Sequencer();
                // The work item name comes from Sequencer.
                workItem.setName(sequencer.generateId(context, workItem));
                workItem.setRenderer("lcmWorkItemRenderer.xhtml");
                workItem.setLevel(WorkItem.Level.Normal);
                workItem.setTarget(targetIdentity);
                workItem.setTargetClass(Identity.class.getName());
                workItem.setDescription(description);
                workItem.setHandler("branobex.api.Workflower");
                // The identity request id on the work item is the request's reference name, which
                // getPendingApprovals uses to find work items.
                workItem.setIdentityRequestId(identityRequest.getReferenceName());

                Attributes attributes = new Attributes();
                workItem.setAttributes(attributes);

                // The single approval item carries the action, the application, the identity name,
                // "<type> <name>" as value and the task id under externalTaskId, so the task-based
                // lookups can match it.
                ApprovalSet approvalSet = new ApprovalSet();
                ApprovalItem approvalItem = new ApprovalItem();
                approvalItem.setOperation(body.action);
                approvalItem.setApplication(body.application);
                approvalItem.setNativeIdentity(body.identityName);
                approvalItem.setValue(body.accessType + " " + body.accessName);
                approvalItem.setAttribute("externalTaskId", body.taskId);
                approvalItem.setAttribute("flow", "AccessRequest");
                approvalItem.setAttribute("interface", "LCM");
                approvalItem.setAttribute("operation", "EntitlementAdd");

                approvalSet.add(approvalItem);
                attributes.put("approvalSet", approvalSet);
                attributes.put("identityDisplayName", targetIdentity.getDisplayableName());
                attributes.put("identityName", targetIdentity.getName());

                // The work item is saved and committed in its own transaction, then reloaded by
                // name, and that stored object is passed to finish.
                context.startTransaction();
                context.saveObject(workItem);
                context.commitTransaction();
                logger.debug("work-item with name " + workItem.getName() + " created successfully for ServiceNow approval " + approver.getName());
                // Creating work-item for ServiceNow approval finished

                WorkItem createdWorkItem = context.getObjectByName(WorkItem.class, workItem.getName());

                // Approving work-item start
                logger.debug("Approving workitem " + workItem.getName());
                ApproveRequest approval = new ApproveRequest();
                // The approval item is approved before finish is called.
                approvalItem.approve();
                logger.debug("Workitem " + workItem.getName() + " approved successfully");
                // Approving work-item finished

                if (!snApproval.snApprovalComments.isEmpty()) {
                    approval.comments += snApproval.snApprovalComments;
                }
                Workflower wfSNApprovalFinish = new Workflower(context);
                wfSNApprovalFinish.finish(createdWorkItem);

                // Creating approval summary start
                logger.debug("adding approval summary for workitem " + workItem.getName() + " in list");
                // The summary marks the work item Finished by the approver, with the external
                // start and end dates and, when present, the external comment.
                WorkflowSummary.ApprovalSummary approvalSummary = new WorkflowSummary.ApprovalSummary();
                approvalSummary.setOwner(approver.getName());
                approvalSummary.setRequest(description);
                approvalSummary.setWorkItemId(createdWorkItem.getId());
                approvalSummary.setWorkItemType(workItem.getType());
                approvalSummary.setCompleter(approver.getName());
                approvalSummary.setState(WorkItem.State.Finished);
                approvalSummary.setStartDate(snApprovalStartDt);
                approvalSummary.setEndDate(snApprovalEndDt);
                approvalSummary.setApprovalSet(workItem.getApprovalSet());
                List<Comment> comments = new ArrayList<>();

                if (!snApproval.snApprovalComments.isEmpty()) {
                    comments.add(new Comment(snApproval.snApprovalComments, snApproval.snApprover));
                    approvalSummary.setComments(comments);
                }
                approvalSummaries.add(approvalSummary);
                // Creating approval summary finished

            } catch (GeneralException e) {
                // A failure is logged and only that approval is skipped. The others continue.
                logger.error("Failed to create and approve workitem", e);
            }
        }

        // Summaries are written back only when the list is non-empty: onto the identity request at
        // step "end", otherwise onto the summary and the task result. The caller saves the
        // identity request afterwards.
        if (!approvalSummaries.isEmpty()) {
            if (summary.getStep().equals("end")) {
                identityRequest.setAttribute("approvalSummaries", approvalSummaries);
            } else {
                summary.setInteractions(approvalSummaries);
                taskResult.setAttribute("workflowSummary", summary);
            }
        }
    }


    /**
     * Returns the first identity whose identityAttributeName equals the value, or null when none
     * matches or either argument is empty. Both arguments must be non-null.
     */
    private Identity getIdentity(String identityAttributeValue, String identityAttributeName) throws GeneralException {
        logger.debug("Fetching identity with identityAttributeValue=" + identityAttributeValue + " and identityAttributeName =" + identityAttributeName);
        Identity identity = null;
        // An empty argument only logs a warning and returns null.
        if (identityAttributeValue.isEmpty() || identityAttributeName.isEmpty()) {
            logger.warn("Invalid identity attribute name " + identityAttributeName + " or Invalid identity attribute value " + identityAttributeValue);
        } else {
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            QueryOptions queryOptions = new QueryOptions();
            queryOptions.addFilter(Filter.eq(identityAttributeName, identityAttributeValue));
            Iterator iterator = context.search(Identity.class, queryOptions);
            if (iterator.hasNext()) {
                identity = (Identity) iterator.next();
            }
            Util.flushIterator(iterator);
        }
        return identity;
    }

    /**
     * Get list of requestable roles and entitlements matching the native search filter,
     * excluding those the identity already has.
     *
     * @return an JSON object with list of Access Objects.
     * @throws GeneralException
     */
    @POST
    @Path("/getAccessListNativeSearch")
    @Consumes("application/json")
    @Produces("application/json")
    @Operation(summary = "Get list of accesses in the native search", description = "Getting an list of available accesses based on the filters", responses = {
            @ApiResponse(description = "List of available accesses in the native search", content = @Content(schema = @Schema(implementation = AccessList.class)))
    }, requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = AccessListBody.class))))
    @SecurityRequirement(name = "bearerAuth")
    public String getAccessListNativeSearch(final Map<String, String> param) throws GeneralException, JSONException
    {
        // Rights Authorization
        this.authorize(new Authorizer[]
                {new OAuthRightAuthorizer(new String[] {
                        "FullAccessServiceNowServiceCatalog"
                })});
        // This endpoint has the same paging defaults and 250 cap as getRemoveAccessList, but a
        // single sort column for both types.
        String identityId = null;
        Identity identity = null;
        String roleType="";
        int limit = 0;
        int offset = 0;
        boolean sortOrderFromAdd = true;
        String sortColumnBy = "name";
        String identityName = param.get("identityName");
        String identityAttributeName = param.get("identityAttributeName");
        String filter = param.get("basicFilter") != null ? param.get("basicFilter") : "";
        // limit is a page size capped at 250, and offset is a one-based page number.
        if (param.get("limit") != null) {
            limit = Integer.parseInt(param.get("limit"));
            if (limit > 250) {
                limit = 250;
            }
        }
        if (param.get("offset") != null) {
            offset = Integer.parseInt(param.get("offset"));
        }
        // Whitespace is removed from the comma-separated role types before the split.
        if (param.get("roleTypes") != null) {
            roleType = param.get("roleTypes");
            roleType = roleType.replaceAll("\\s", "");
        }
        // sortColumnBy orders entitlements and roles. The order is always ascending.
        if (param.get("sortColumnBy") != null) {
            sortColumnBy = param.get("sortColumnBy");
        }
        logger.debug("Filter string " + filter + " with limit " + limit + ", offset " + offset);
        JSONObject joAccessList = new JSONObject();
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        List<JSONObject> items = new ArrayList<JSONObject>();
        List<Object[]> maList = new ArrayList<Object[]>();
        List<Map<String,Object>> entDetails=null;
        String strRoleType = "business";
        List<String> arrRoleList = new ArrayList<String>();
        JSONObject itemsAll = new JSONObject();
        // The identity is resolved by the caller's attribute to an id, then loaded.
        if (identityName != null && identityAttributeName != null) {
            QueryOptions qoSearchIdentity  = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(identityAttributeName, identityName));
            Iterator itIdentitySearch = context.search(Identity.class, qoSearchIdentity, "id");
            if (itIdentitySearch.hasNext()) {
                identityId = (String) ((Object[]) itIdentitySearch.next())[0];
            }
            Util.flushIterator(itIdentitySearch);
        }
        if (identityId != null) {
            identity = context.getObjectById(Identity.class, identityId);
        }
        List<ManagedAttribute> entList= new ArrayList<>();
        List<Bundle> roleList = new ArrayList<>();
        List idEntitList=new ArrayList();
        List idRole=new ArrayList();
        try {
            // An unknown identity only adds "msg": "invalidIdentityName".
            if (null == identity) {
                itemsAll.put("msg", "invalidIdentityName");
            } else {
                logger.debug("Input filter string " + filter);
                // At least one of filter and roleTypes is needed. Otherwise only an error is
                // logged and the lists stay empty.
                if (filter.equals("") && roleType.equals("")) {
                    logger.error("Native search filter and role types should not be empty : ");
                } else {
                    // All requestable, non-Permission entitlements are loaded, then filtered in
                    // memory by a case-insensitive contains on the en_US description or the
                    // displayable name.
                    QueryOptions queryOptionsForEntilements = new QueryOptions();
                    queryOptionsForEntilements.setOrderAscending(sortOrderFromAdd);
                    queryOptionsForEntilements.setOrderBy(Util.isEmpty(sortColumnBy) ? "displayName" : sortColumnBy);
                    queryOptionsForEntilements.addFilter(Filter.eq("requestable",true));
                    queryOptionsForEntilements.addFilter(Filter.ne("ManagedAttribute.type","Permission"));
                    logger.debug("Filter query string " + queryOptionsForEntilements.toString());
                    List<ManagedAttribute> requestableEntitlements = context.getObjects(ManagedAttribute.class, queryOptionsForEntilements);
                    logger.debug("Retrieved Entitlement list " + requestableEntitlements);
                  //filter based on search string
                    for (ManagedAttribute ent:requestableEntitlements)
                    {
                        // With an empty filter, every entitlement that has a description or a
                        // displayable name passes, since every string contains "".
                        String entDescription = ent.getDescription("en_US");
                        String displayName  = ent.getDisplayableName();
                        if ((!Util.isNullOrEmpty(entDescription) && entDescription.toLowerCase().contains(filter.toLowerCase())) || (!Util.isNullOrEmpty(displayName) && displayName.toLowerCase().contains(filter.toLowerCase())))
                        {
                            entList.add(ent);
                    }
                    }
                    logger.debug("Final Entitlement list "+entList);
                    //Get roles for the search
                    QueryOptions queryOptionsForRoles = new QueryOptions();
                    queryOptionsForRoles.setOrderAscending(sortOrderFromAdd);
                    queryOptionsForRoles.setOrderBy(Util.isEmpty(sortColumnBy) ? "displayName" : sortColumnBy);
                    //Get roles matching roleType filter
                    if (!(roleType.equals("")) && roleType != null && roleType.length() > 0)
                    {
                        // Role types restrict Bundle.type with an IN filter. Without them, roles
                        // of every type are loaded.
                        if (!Util.isNullOrEmpty(roleType)) {
                            arrRoleList = Arrays.asList(roleType.split(","));
                        } else {
                            arrRoleList.add(strRoleType);
                        }
                        queryOptionsForRoles.add(new Filter[]{
                                Filter.in("Bundle.type", arrRoleList)
                        });
                    }
                    logger.debug("Filter Qualification Role: " + queryOptionsForRoles.toString());
                    List<Bundle> bundle = context.getObjects(Bundle.class, queryOptionsForRoles);
                    //filter based on search string
                    for (Bundle bdl: bundle)
                    {
                        // Enabled roles pass when their description or label (display name, else
                        // name) contains the filter ignoring case.
                        if(bdl.isDisabled()!=true)
                        {
                            String bundleDescription  = bdl.getDescription("en_US");
                            String bundleName ;
                            if (!Util.isEmpty(bdl.getDisplayName()))
                                bundleName= bdl.getDisplayName();
                            else
                                bundleName= bdl.getName();

                            if ((!Util.isNullOrEmpty(bundleDescription) && bundleDescription.toLowerCase().contains(filter.toLowerCase())&& bdl.isDisabled()!=true )|| (!Util.isNullOrEmpty(bundleName) && bundleName.toLowerCase().contains(filter.toLowerCase()) && bdl.isDisabled()!=true))
                            {
                                roleList.add(bdl);
                            }

                        }
                    }
                    logger.debug("Role List "+roleList);
//Identity Entitlements Remove
                    if(identity!=null)
                    {
                        // Held entitlements are removed by display name or value. Unlike
                        // getRemoveAccessList there is no all-accounts check here, so any held
                        // entitlement is removed.
                        QueryOptions queryOptionsForIdentityEntitlements = new QueryOptions();
                        queryOptionsForIdentityEntitlements.addFilter(Filter.eq("identity.name",identity.getName()));
                        queryOptionsForIdentityEntitlements.addFilter(Filter.eq("type","Entitlement"));
                        List<IdentityEntitlement> idEntitlements=context.getObjects(IdentityEntitlement.class,queryOptionsForIdentityEntitlements);
                        if(idEntitlements!=null)
                        {
                            for(IdentityEntitlement idEnt:idEntitlements)
                            {
                                QueryOptions queryOptionsForManagedAttributes = new QueryOptions();
                                queryOptionsForManagedAttributes.addFilter(Filter.eq("value",idEnt.getValue()));
                                queryOptionsForManagedAttributes.addFilter(Filter.eq("ManagedAttribute.application.name",idEnt.getAppName()));
                                queryOptionsForManagedAttributes.addFilter(Filter.ne("ManagedAttribute.type","Permission"));
                                List<ManagedAttribute> identityEntitlements=context.getObjects(ManagedAttribute.class,queryOptionsForManagedAttributes);
                                for (ManagedAttribute singleEnt: identityEntitlements)
                                {
                                    if(singleEnt.getDisplayName()!=null)
                                        idEntitList.add(singleEnt.getDisplayName());
                                    else
                                        idEntitList.add(singleEnt.getValue());
                                }
                            }
                        }
                        // index-- keeps the inner loop on the element that moved into the removed
                        // slot.
                        for (int j=0;j<idEntitList.size();j++)
                        {
                            for(int index=0;index<entList.size();index++)
                            {
                                if(entList.get(index).getDisplayName()!=null)
                                {
                                    if(idEntitList.get(j).equals(entList.get(index).getDisplayName()))
                                        entList.remove(index--);
                                }
                                else
                                {
                                    if(idEntitList.get(j).equals(entList.get(index).getValue()))
                                        entList.remove(index--);
                                }
                            }
                        }
                        //Identity Roles Remove
                        QueryOptions queryOptionsForAssignedRoles = new QueryOptions();
                        // Held roles are the assignedRoles rows, whose values are role names.
                        queryOptionsForAssignedRoles.addFilter(Filter.eq("identity.name",identity.getName()));
                        queryOptionsForAssignedRoles.addFilter(Filter.eq("name","assignedRoles"));
                        List<IdentityEntitlement> idRoles = context.getObjects(IdentityEntitlement.class,queryOptionsForAssignedRoles);
                        if(idRoles!=null)
                        {
                            for(IdentityEntitlement idbndl:idRoles)
                            {
                                idRole.add(idbndl.getValue());
                            }
                        }
                        for(int i=0;i<idRole.size();i++)
                        {
                            for(int index=0;index<roleList.size();index++)
                            {

                                if(roleList.get(index).getName().toString().equals(idRole.get(i).toString()))
                                {
                                    roleList.remove(index);
                                }
                            }
                        }
                    }
                    // Output order is roles first, then entitlements, each in query order.
                    for(Bundle bndl : roleList){
                        JSONObject joBndl = new JSONObject();
                        joBndl.put("id",bndl.getId());
                        joBndl.put("name", bndl.getName());
                        joBndl.put("displayName", bndl.getDisplayName());
                        joBndl.put("description", bndl.getDescription("en_US"));
                        joBndl.put("type", "Role");
                        if (bndl.getOwner()!=null)
                        {
                            joBndl.put("Owner", bndl.getOwner().getDisplayName());
                        }
                        items.add(joBndl);
                    }
                    for(ManagedAttribute entitlement : entList)
                    {
                        JSONObject joEnt = new JSONObject();
                        if (entitlement.getDisplayName() != null) {
                            joEnt.put("name", entitlement.getDisplayName());
                        }
                        else
                        {
                            joEnt.put("name", entitlement.getValue());
                        }
                        joEnt.put("displayName", entitlement.getDisplayName());
                        joEnt.put("application", entitlement.getApplication().getName());
                        joEnt.put("description", entitlement.getDescription("en_US"));
                        joEnt.put("attribute", entitlement.getAttribute());
                        joEnt.put("value", entitlement.getValue());
                        joEnt.put("type", "Entitlement");
                        joEnt.put("id",entitlement.getId());
                       	if (entitlement.getOwner()!=null)
                        {
                            joEnt.put("Owner", entitlement.getOwner().getDisplayName());
                        }
                        items.add(joEnt);
                    }
                    logger.debug("items :"+items);
                }
            }
        }catch(GeneralException e){
            // A GeneralException is logged, and partial items are still returned.
            logger.error("Exception : "+ e.toString());
            e.printStackTrace();
        }
        if (items != null) {
            // AddAllResultsCount is the total before paging.
            itemsAll.put("AddAllResultsCount",items.size());
            // The paging is the same as in getRemoveAccessList. Example: 23 items, limit 10,
            // offset 3 give subList(20, 23).
            if(offset > 0 && limit > 0 && items.size() > 0)
            {
                int leftover = items.size() % limit;
                if(leftover > 0 && offset == (int)Math.ceil((double)items.size() / limit))
                {
                    items = items.subList(limit*(offset-1),(limit*offset)-(limit-leftover));
                }
                else
                {
                    items = items.subList(Math.min(limit*(offset-1), items.size()), Math.min(limit*offset, items.size()));
                }
                itemsAll.put("AddPaginatedResultsCount", items.size());
            }
            itemsAll.put("Add", items);
        }
        if (itemsAll != null) {
            joAccessList.put("accessList", itemsAll);
        }
        logger.debug("List to request access " + joAccessList.toString());
        return joAccessList.toString();
    }

    @GET
    @Path("/getAccessObject")
    @Consumes("application/json")
    @Produces("application/json")
    @Operation(summary = "Get Access Object details from access object ID for native search", description = "Getting details of the Access Object by ID for native search", responses = {
            @ApiResponse(description = "Details of the access object", content = @Content(schema = @Schema(implementation = SearchAccessObject.class)))
    }, requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = SearchAccessObject.class))))
    @SecurityRequirement(name = "bearerAuth")
    public SearchAccessObject getAccessObjectDetails(@QueryParam("accessObjectId") String accessObjectId)
            throws GeneralException, JSONException
    {
        logger.error("Entering getAccessObject for ID `" + accessObjectId + "`.");
        // An empty id returns 404 before the rights check and before any lookup.
        if (Util.isEmpty(accessObjectId) || Util.isEmpty(accessObjectId)) {
            logger.error("accessObjectId should not be empty");
            throw new WebApplicationException("accessObjectId should not be empty", 404);
        }
        SearchAccessObject searchObj = new SearchAccessObject();
        try
        {
            authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            // The id is tried as a role first, then as an entitlement.
            Bundle aoRole = context.getObjectById(Bundle.class, accessObjectId);
            ManagedAttribute aoEnt = null;
            if (aoRole != null)
            {
                searchObj.id = aoRole.getId();
                searchObj.name = aoRole.getName();
                searchObj.displayName = aoRole.getDisplayName();
                searchObj.description = aoRole.getDescription("en_US");
                searchObj.type = "Role";
                if (aoRole.getOwner() != null)
                    searchObj.Owner = aoRole.getOwner().getDisplayName();
            }
            else
            {
                 aoEnt = context.getObjectById(ManagedAttribute.class, accessObjectId);
                if (aoEnt != null)
                {
                    // The entitlement's name is its display name, or its value when there is none.
                    if(aoEnt.getDisplayName()!=null)
                        searchObj.name = aoEnt.getDisplayName();
                    else
                        searchObj.name = aoEnt.getValue();
                    searchObj.displayName = aoEnt.getDisplayName();
                    searchObj.application = aoEnt.getApplication().getName();
                    searchObj.description = aoEnt.getDescription("en_US");
                    searchObj.attribute = aoEnt.getAttribute();
                    searchObj.value = aoEnt.getValue();
                    searchObj.type = "Entitlement";
                    searchObj.id = aoEnt.getId();
                    if (aoEnt.getOwner() != null)
                        searchObj.Owner = aoEnt.getOwner().getDisplayName();
                }
                else{
                    logger.error("The access object for id `" + accessObjectId + "`  is not found");
                    throw new WebApplicationException("The access object for id `" + accessObjectId + "`  is not found", 404);
                }
            }

        }
        catch (WebApplicationException e)
        {
            // The 404 for an unknown id is rethrown unchanged. Any other exception is logged, and
            // the object is returned as filled so far.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("Exception occur getAccessObject " + e.getMessage() + ", Exception " + e.getCause());

        }
        return searchObj;
    }
}
