package branobex.rest;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.authorization.Authorizer;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.ManagedAttribute;
import branobex.object.QueryOptions;
import branobex.object.Workflow;
import branobex.rest.model.ApplicationNameList;
import branobex.rest.model.Entitlement;
import branobex.rest.model.IdentityOrWorkGroup;
import branobex.rest.model.Role;
import branobex.rest.model.RoleDetails;
import branobex.rest.model.RoleDetailsBody;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.web.modeler.RoleUtil;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name = "bearerAuth", type = SecuritySchemeType.HTTP, scheme = "bearer", description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {
    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);
    /**
     * This constant is not used within this class.
     */
    private static final String LCM_PROVISIONING_WF_END_STEP = "end";
    private static final String IDENTITY_ATTRIBUTE_NAME = "name";
    /**
     * Every endpoint requires this OAuth right before doing any work.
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
        // The response body is a small map holding the version and the system-wide scoping flag,
        // serialized as JSON.
        Map<String, Object> IIQMetadata = new HashMap<String, Object>();
        // Any failure while authorizing becomes a plain-text 401 carrying the exception message,
        // instead of propagating the exception.
        try {
            authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        } catch (Exception ex) {
            return Response.status(401).type(MediaType.TEXT_PLAIN).entity(ex.getMessage()).build();
        }
        // A missing or empty User-Agent header is logged as null.
        final List<String> userAgents = headers.getRequestHeader("user-agent");
        final String userAgent = userAgents != null && !userAgents.isEmpty() ? userAgents.get(0) : null;
        logger.info("User agent - " + userAgent);
        BranoBexFactory.getCurrentContext();
        IIQMetadata.put("version", "3.2.0");

        Configuration sysConfig = Configuration.getSystemConfig();
        // This reports the global scopingEnabled setting from the system configuration. Clients
        // can use it to decide whether to call the scoped identity list.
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
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        // The role name comes from the "roleName" key of the JSON body. A missing key yields null,
        // which is passed straight to the lookup.
        String name = (String)param.get("roleName");
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        List<JSONObject> items = new ArrayList<JSONObject>();
        List<Map<String, Object>> entDetails = null;
        new RoleUtil();
        // An unknown role name gives an empty JSON array, not an error, because entDetails stays
        // null.
        Bundle bundle = (Bundle)context.getObjectByName(Bundle.class, name);
        if(null != bundle) {
            // The authenticated user's Identity is passed as the requester. The locale and time
            // zone are fixed values, not taken from the caller.
            entDetails = RoleUtil.getAllSimpleEntitlements(bundle, context, new Locale("en_US"), TimeZone.getTimeZone("IST"), (Identity)context.getObjectByName(Identity.class, getAuthenticatedUser()));
        }
        if(null != entDetails && !entDetails.isEmpty()) {
            // Only these six keys of each entitlement map are copied to the output. Any other keys
            // are dropped, and a missing key becomes a null value.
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

        logger.trace("Entering getRoleByName for roleName `" + roleName + "`.");
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        //Getting role By Name
        Bundle bundle = (Bundle)context.getObjectByName(Bundle.class, roleName);

        // A missing role is reported as 404, even though the annotation lists 400.
        if (bundle == null) {
            logger.error("The role with name '" + roleName + "' is not found");
            throw new WebApplicationException("The role with name '" + roleName + "' is not found", Response.Status.NOT_FOUND);
        }

        // Owner fields are null when the role has no owner.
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

        logger.trace("Entering getEntitlement for application `" + application + "`, entitlementAttribute `" + entitlementAttribute + ", entitlementValue `" + entitlementValue + "`.");
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        QueryOptions queryOptions = new QueryOptions();
        // The entitlement is matched on all three of attribute name, application name and value.
        // Only the first match is used if several rows qualify.
        queryOptions.addFilter(Filter.eq("attribute", entitlementAttribute));
        queryOptions.add(Filter.eq("ManagedAttribute.application.name", application));
        queryOptions.add(Filter.eq("value", entitlementValue));
        Iterator iterator = context.search(ManagedAttribute.class, queryOptions);

        // When nothing matches, the method falls through to the 404 below rather than returning
        // null.
        if (iterator.hasNext()) {
            ManagedAttribute entitlement =  (ManagedAttribute) iterator.next();
            Application entitlementApplication = entitlement.getApplication();
            Identity entitlementOwner = entitlement.getOwner();

            return new Entitlement(entitlement.getId ()
                    , entitlement.getValue()
                    , entitlement.getType()
                    , entitlement.isRequestable()
                    , entitlement.getDisplayName()
                    , entitlementApplication != null ? entitlementApplication.getName() : null
                    , entitlementOwner != null ? entitlementOwner.getId() : null
                    , entitlementOwner != null ? entitlementOwner.getName() : null);
        }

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
        // The name is passed twice, once as the name and once as the user name field. "Active" is
        // the inverse of the inactive flag.
        IdentityOrWorkGroup identityOrWorkGroup = new IdentityOrWorkGroup(identity.getId()
                , identity.getName ()
                , identityAttributes.getString("email")
                , identityAttributes.getString("displayName")
                , identity.getName()
                , !identity.isInactive()
                , identity.getManager() != null ? getManagerIdentity(context, identity.getManager()) : null);

        // Members are filled in only for workgroups; plain identities carry no member list.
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
        // A missing workflow name returns 404 rather than 400.
        if(Util.isNullOrEmpty(workFlowName)) {
            return Response.status(404).type(MediaType.APPLICATION_JSON_TYPE).entity(new Error("The workFlow name must be mandatory.")).build();
        }
        BranoBexContext context = BranoBexFactory.getCurrentContext();

        Workflow lcmWorkflow = (Workflow)context.getObjectByName(Workflow.class, workFlowName);
        // The security officer name is read from the initializer of the workflow variable
        // "securityOfficerName". A missing workflow, a missing variable or an empty initializer
        // all give 404.
        Workflow.Variable variable = lcmWorkflow != null ? lcmWorkflow.getVariableDefinition("securityOfficerName") : null;
        String securityOfficerName = variable != null ? variable.getInitializer() : null;

        if (Util.isNullOrEmpty(securityOfficerName) ) {
            return Response.status(404).type(MediaType.APPLICATION_JSON_TYPE).entity(new Error("Security Officer is not found.")).build();
        }
        // The officer may be an identity or a workgroup. If it is a workgroup, its members are
        // added below.
        Identity securityOfficerIdentity = ObjectUtil.getIdentityOrWorkgroup(context, securityOfficerName);
        if (securityOfficerIdentity == null) {
            return Response.status(404).type(MediaType.APPLICATION_JSON_TYPE).entity(new Error("Security Officer is not found.")).build();
        }
        Attributes<String, Object> identityAttributes = securityOfficerIdentity.getAttributes();

        IdentityOrWorkGroup securityOfficerIdentityOrWorkGroup = new IdentityOrWorkGroup(securityOfficerIdentity.getId()
                , securityOfficerIdentity.getName ()
                , identityAttributes.getString("email")
                , identityAttributes.getString("displayName")
                , securityOfficerIdentity.getName()
                , !securityOfficerIdentity.isInactive()
                , securityOfficerIdentity.getManager() != null ? getManagerIdentity(context, securityOfficerIdentity.getManager()) : null);

        // Check if security Officer is workgroup or not.
        if (securityOfficerIdentity.isWorkgroup()) {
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

        logger.trace("Entering getIdentityList for identityAttributeName `" + identityAttributeName + "` and requesterIdentityAttributeValue `" + requesterIdentityAttributeValue + "`.");
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        List<IdentityOrWorkGroup> identityList = new ArrayList<>();
        IdentityOrWorkGroup requesterIdentity = null;
        // The requester is looked up first because its user name drives the scoped search below.
        // If no requester matches, or either query value is empty, the request stops with 404 and
        // an error body, and no scoped search runs.
        try {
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
        context.setUserName( requesterIdentity != null ? requesterIdentity.userName : null);
        ArrayList<Filter> filterList = new ArrayList<Filter>();
        // Each ServiceNow user name adds one equality filter on the same attribute, and all of
        // them are ORed into one query. A list of {"a","b"} gives attribute == "a" OR attribute ==
        // "b". An empty list leaves no filter, and only the requester is returned.
        for(String snowUsername : serviceNowUserList) {
            filterList.add(Filter.eq(identityAttributeName, snowUsername));
        }

        if (filterList.size() > 0) {
            Filter filter = Filter.or(filterList);
            queryOptions.addFilter(filter);
            Iterator<Identity> identityIterator = context.search(Identity.class, queryOptions);
            while (identityIterator.hasNext()) {
                Identity identity = (Identity)identityIterator.next();
                // The requester was already added first, so the requester's own identity is
                // skipped here to avoid returning it twice. The check also relies on
                // requesterIdentity being non-null, which holds after the lookup above succeeds.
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
            // With no filters the search is skipped entirely. An unfiltered query would otherwise
            // return every identity in scope.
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
        // Both the attribute name and the value must be non-empty. Otherwise the request fails
        // with 404, not 400.
        if (!Util.isEmpty(identityAttributeName) && !Util.isEmpty(identityAttributeValue)) {
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            QueryOptions queryOptions = new QueryOptions();
            // The attribute name from the query is used directly as the filter property. If
            // several identities match, only the first is returned.
            queryOptions.addFilter(Filter.eq(identityAttributeName, identityAttributeValue));
            Iterator iterator = context.search(Identity.class, queryOptions);

            if (iterator.hasNext()) {
                Identity identity =  (Identity) iterator.next();

                Attributes<String, Object> identityAttributes = identity.getAttributes();
                return new IdentityOrWorkGroup(identity.getId()
                        , identity.getName ()
                        , identityAttributes.getString("email")
                        , identityAttributes.getString("displayName")
                        , identity.getName()
                        , !identity.isInactive()
                        , identity.getManager() != null ? getManagerIdentity(context, identity.getManager()) : null);
            } else {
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
        authorize(new OAuthRightAuthorizer(FULL_ACCESS_SERVICENOW_SERVICE_CATALOG));
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        JSONObject joAppList = new JSONObject();
        List<String> applicationList = new ArrayList<String>();
        QueryOptions qor = new QueryOptions();
        List<QueryOptions.Ordering> orderings = new ArrayList<QueryOptions.Ordering>();
        // Ordering by application name, together with distinct, produces each application name
        // once and sorted. The projection asks for only the application.name column.
        QueryOptions.Ordering o = new QueryOptions.Ordering("application.name", true);
        orderings.add(o);
        qor.setOrderings(orderings);
        qor.setDistinct(true);
        // Only applications with at least one requestable managed attribute appear in the list.
        qor.addFilter(Filter.eq("requestable", true));
        // A projected search yields an Object[] per row, not ManagedAttribute objects. Index 0 is
        // the single requested column, the application name.
        Iterator iterator = context.search(ManagedAttribute.class, qor, "application.name");
        Object[] values = null;
        for(;iterator.hasNext();) {
            values = (Object[])((Object[])iterator.next());
            String appName = (String)values[0];
            applicationList.add(appName);
        }
        // The iterator is flushed so the underlying result set is released, even though the loop
        // already consumed every row.
        Util.flushIterator(iterator);
        joAppList.put("applicationList",applicationList);
        return joAppList.toString();
    }
}
