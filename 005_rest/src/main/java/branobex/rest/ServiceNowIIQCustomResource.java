package branobex.rest;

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

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

import branobex.api.IdentityService;
import branobex.api.ObjectUtil;
import branobex.api.Provisioner;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.api.Workflower;
import branobex.object.Application;
import branobex.object.ApprovalItem;
import branobex.object.ApprovalSet;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Comment;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityEntitlement;
import branobex.object.IdentityRequest;
import branobex.object.IdentityRequestItem;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;
import branobex.object.QueryOptions;
import branobex.object.QueryOptions.Ordering;
import branobex.object.TaskResult;
import branobex.object.WorkItem;
import branobex.object.Workflow;
import branobex.object.WorkflowLaunch;
import branobex.object.WorkflowSummary;
import branobex.persistence.Sequencer;
import branobex.rest.model.AccessList;
import branobex.rest.model.AccessListBody;
import branobex.rest.model.ApplicationNameList;
import branobex.rest.model.Approve;
import branobex.rest.model.AuditEvent;
import branobex.rest.model.ConfigurationResponse;
import branobex.rest.model.CreateAccessRequest;
import branobex.rest.model.CreateAccessRequestBody;
import branobex.rest.model.CreateMultipleAccessRequestsBody;
import branobex.rest.model.Entitlement;
import branobex.rest.model.EntitlementOwnerList;
import branobex.rest.model.FilterList;
import branobex.rest.model.IdentityOrWorkGroup;
import branobex.rest.model.PendingApprovalItem;
import branobex.rest.model.PendingApprovals;
import branobex.rest.model.Reject;
import branobex.rest.model.Role;
import branobex.rest.model.RoleDetails;
import branobex.rest.model.RoleDetailsBody;
import branobex.rest.model.SearchFilter;
import branobex.rest.model.SearchRequest;
import branobex.rest.model.SearchResponse;
import branobex.rest.model.SnApproval;
import branobex.rest.model.ValidationBody;
import branobex.rest.model.ValidationError;
import branobex.rest.model.ValidationResponse;
import branobex.server.Auditor;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;
import branobex.web.modeler.RoleUtil;
import branobex.workflow.WorkflowContext;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(
        name = "bearerAuth",
        type = SecuritySchemeType.HTTP,
        scheme = "bearer",
        description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token"
)
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource{

    /**
     * One logger shared by all instances; it is the only static state and is used only for trace,
     * debug, info, warn and error output.
     */
    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);

    /**
     * Marked hidden so the generated OpenAPI document does not list this field or the password
     * field below it as request parameters.
     */
    @Parameter(hidden = true)
    private String authnUsername;

    @Parameter(hidden = true)
    private String authnPassword;

    /**
     * Ping method for IIQ
     *
     * @return String response from server
     */
    @GET
    @Path("/Ping")
    @Operation(
            summary = "Ping request to IIQ",
            description = "Checking an IIQ health status",
            responses = { @ApiResponse(
                    description = "Service is ok",
                    content = @Content(examples = @ExampleObject("Ping from IIQ")))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    public String getPing() throws GeneralException {


        // Returns a fixed text without opening a context or querying anything, so a reply shows
        // only that the resource is reachable and answered the call.
        return "Ping from IIQ";

    }


    /**
     * Fetches the simple entitlements of the role with the given name.
     *
     * @param param request body holding the role name
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/getRoleDetails")
    @Operation(
            summary = "Get role details",
            description = "Getting details of the role by details",
            responses = { @ApiResponse(
                    description = "Details of the role",
                    content = @Content(schema = @Schema(implementation = RoleDetails.class)))},
            requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = RoleDetailsBody.class)))
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getRoleEntDetails(Map<String, String> param ) throws GeneralException, JSONException {

        // The request body is a flat JSON object; only its roleName key is read. Other keys in the
        // body are ignored.
        String name = param.get("roleName");

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        List<JSONObject> items = new ArrayList<JSONObject>();
        Bundle b = null;
        List<java.util.Map<String, Object>> entDetails = null;
        // When no role has this name, entDetails stays null, the loop below is skipped, and the
        // method returns an empty JSON array.
        b = context.getObjectByName(Bundle.class, name);
        if(null != b){
            // The simple entitlements are resolved with an en_US locale, the IST time zone and the
            // calling identity, which is looked up by the name that getAuthenticatedUser reads
            // from the request attributes.
            entDetails = RoleUtil.getAllSimpleEntitlements(b, context, new Locale("en", "US"),TimeZone.getTimeZone("IST"),context.getObjectByName(Identity.class, this.getAuthenticatedUser()));
        }

        if(null != entDetails && !entDetails.isEmpty()){
            // Each detail map is copied key by key into a new JSONObject. With org.json, putting a
            // null value removes the key, so a detail without a description simply lacks that key
            // in the output.
            for (Map details : entDetails) {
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

   // List.toString joins the JSONObjects' own JSON text with commas inside square brackets, so two
   // entries become a valid JSON array such as [{"value":"a"}, {"value":"b"}].
   return items.toString();
    }

    /**
     * Gets a Role from IIQ instance by Name.
     *
     * @param roleName - The name of the Role to retrieve. Required.
     * @return - A {@link Role} object containing details of a role.
     */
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
                            content = @Content(schema = @Schema(implementation = Role.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public Role getRoleByName(@PathParam("roleName") String roleName) throws GeneralException, JSONException {
        // Trace-level entry log; it only prints when trace logging is enabled for this class.
        logger.trace("Entering getRoleByName for roleName `" + roleName + "`.");
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        // Looks the role up by its unique name; the result is either one Bundle or null.
        Bundle bundle = context.getObjectByName(Bundle.class, roleName);

        if (bundle != null) {
            // Owner id and owner name are passed as null when the role has no owner, so the
            // serialized Role always carries both owner fields.
            return new Role(bundle.getId(), bundle.getName(), bundle.getDisplayName(),
                    bundle.getOwner() != null ? bundle.getOwner().getId() : null,
                    bundle.getOwner() != null ? bundle.getOwner().getName() : null);
        }

        logger.error("The role with name '" + roleName + "' is not found");
        // A role that is not found is reported to the caller as HTTP status 404 carrying this
        // message, after the same text has been logged at error level.
        throw new WebApplicationException("The role with name '" + roleName + "' is not found", 404);
    }

    /**
     * Gets an Entitlement from IIQ instance. Searches by Application, Type, and Value
     *
     * @param application - The name of the Application associated to the entitlement. Required.
     * @param entitlementAttribute - The attribute of the entitlement. Required.
     * @param entitlementValue - The entitlement value. Required.
     * @return - An {@link Entitlement} object containing details of an entitlement.
     */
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
                            content = @Content(schema = @Schema(implementation = Entitlement.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public Entitlement getEntitlement(@QueryParam("application") String application,
                                      @QueryParam("entitlementAttribute") String entitlementAttribute,
                                      @QueryParam("entitlementValue") String entitlementValue) throws GeneralException, JSONException {
        logger.trace("Entering getEntitlement for application `" + application + "`, entitlementAttribute `" + entitlementAttribute + ", entitlementValue `" + entitlementValue + "`.");
        BranoBexContext context = BranoBexFactory.getCurrentContext();

        QueryOptions queryOptions = new QueryOptions();
        // The three conditions select one entitlement by attribute name, owning application name
        // and value; for example attribute groups, application AD and value APS_test.
        queryOptions.addFilter(Filter.eq("attribute", entitlementAttribute));
        queryOptions.add(Filter.eq("ManagedAttribute.application.name", application));
        queryOptions.add(Filter.eq("value", entitlementValue)) ;

        Iterator iterator = context.search(ManagedAttribute.class, queryOptions);

        // Only the first search result is used. When several managed attributes match, which one
        // comes first is not fixed by any ordering here.
        if (iterator.hasNext()) {
            ManagedAttribute entitlement = (ManagedAttribute)iterator.next();
            Application entitlementApplication = entitlement.getApplication();
            Identity entitlementOwner = entitlement.getOwner();
            // Application name and owner id and name fall back to null when the entitlement has no
            // application or no owner, so the response shape stays the same.
            return new Entitlement(entitlement.getId(), entitlement.getValue(), entitlement.getType(), entitlement.isRequestable(), entitlement.getDisplayName(),
                    entitlementApplication != null ? entitlementApplication.getName() : null,
                    entitlementOwner != null ? entitlementOwner.getId() : null,
                    entitlementOwner != null ? entitlementOwner.getName() : null);
        }

        logger.error("The entitlement`" + entitlementValue + "` with type '" + entitlementAttribute + "' from Application `" + application+ "` is not found");
        throw new WebApplicationException("The entitlement`" + entitlementValue + "` with type '" + entitlementAttribute + "' from Application `" + application+ "` is not found", 404);
    }

    /**
     * Gets an Identity or workGroup from IIQ instance.
     *
     * @param identityId - The id of the Identity or workGroup. Required.
     * @return - An {@link IdentityOrWorkGroup} object containing details of an identity or workGroup.
     */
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
                            content = @Content(schema = @Schema(implementation = IdentityOrWorkGroup.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public IdentityOrWorkGroup getIdentityOrWorkGroup(@PathParam("identityId") String identityId) throws GeneralException, JSONException {
        logger.trace("Entering getIdentityOrWorkGroup for identityId `" + identityId + "`.");
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        // ObjectUtil resolves the id to either a regular identity or a workgroup; null means
        // neither exists, which ends in the 404 below.
        Identity identity = ObjectUtil.getIdentityOrWorkgroup(context,identityId);

        if (identity != null) {
            Attributes<String, Object> identityAttributes = identity.getAttributes();
            // Email and display name come from the identity's attribute map, the active flag is
            // the negation of isInactive, and the manager id is null when no manager is set.
            IdentityOrWorkGroup identityOrWorkGroup = new IdentityOrWorkGroup(identity.getId(), identity.getName(),
                    identityAttributes.getString("email"), identityAttributes.getString("displayName"), identity.getName(),
                    (!identity.isInactive()), (identity.getManager() != null ? identity.getManager().getId() : null));

            // Only workgroups get the member list; for plain identities isWorkGroup keeps its
            // default and workGroupMembers is not set.
            if(identity.isWorkgroup()) {
                identityOrWorkGroup.isWorkGroup = true;
                // Each row returned for the workgroup is an Object array whose first element is
                // the member Identity; only the member ids are collected.
                Iterator<Object[]> members = ObjectUtil.getWorkgroupMembers(context, identity, null);
                List<String> workGroupMembers = new ArrayList<>();

                while (members.hasNext()) {
                    Object[] memberObject = (Object[])members.next();
                    Identity firstValue = (Identity) memberObject[0];
                    workGroupMembers.add(firstValue.getId());
                }
                identityOrWorkGroup.workGroupMembers = workGroupMembers;
            }

            return identityOrWorkGroup;
        }

        logger.error("The identity or workGroup with id '" + identityId + "' is not found");
        throw new WebApplicationException("The identity or workGroup with id '" + identityId + "' is not found", 404);
    }

    /**
     * Finds an Identity by their identityAttributeName and identityAttributeValue.
     *
     * @param identityAttributeName - The attribute name. (EG: userName or Email)
     * @param identityAttributeValue - The attribute value. (EG: if userName use user1)
     * @return - An {@link IdentityOrWorkGroup} object containing details of an identity.
     */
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
                            content = @Content(schema = @Schema(implementation = IdentityOrWorkGroup.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Produces(MediaType.APPLICATION_JSON)
    public IdentityOrWorkGroup searchIdentity(@QueryParam("identityAttributeName") String identityAttributeName,
                                              @QueryParam("identityAttributeValue") String identityAttributeValue)
            throws GeneralException, JSONException {
        logger.trace("Entering searchIdentity for identityAttributeName `" + identityAttributeName + "` " +
                "and identityAttributeValue `" + identityAttributeValue + "`.");

        // Both query parameters are required; an empty or missing one is rejected with status 404
        // before any context or query is opened.
        if (Util.isEmpty(identityAttributeName) || Util.isEmpty(identityAttributeValue)) {
            logger.error("identityAttributeName or identityAttributeValue should not be empty");
            throw new WebApplicationException("identityAttributeName or identityAttributeValue should not be empty", 404);
        }

        BranoBexContext context = BranoBexFactory.getCurrentContext();
        QueryOptions queryOptions = new QueryOptions();
        // The caller's attribute name becomes the filter property as given, so it must name a
        // searchable Identity property, for example name or email.
        queryOptions.addFilter(Filter.eq(identityAttributeName, identityAttributeValue));

        Iterator iterator = context.search(Identity.class, queryOptions);
        // Only the first matching identity is returned, even when the attribute value is shared by
        // several identities.
        if (iterator.hasNext()) {
            Identity identity = (Identity) iterator.next();
            Attributes<String, Object> identityAttributes = identity.getAttributes();

            return new IdentityOrWorkGroup(identity.getId(), identity.getName(),
                    identityAttributes.getString("email"), identityAttributes.getString("displayName"), identity.getName(),
                    (!identity.isInactive()), (identity.getManager() != null ? identity.getManager().getId() : null)
            );
        }

        logger.error("The identity that matches search criteria `" + identityAttributeName + " equals " + identityAttributeValue + "`  is not found");
        throw new WebApplicationException("The identity that matches search criteria `" + identityAttributeName + " equals " + identityAttributeValue + "`  is not found", 404);
    }

    /**
     * API Call which will fetch the names of applications that have
     * requestable entitlements.
     *
     * @return String response from IIQ.
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/getApplicationList")
    @Operation(
            summary = "Get IIQ applications' names",
            description = "Getting all list of requestable IIQ applications' names",
            responses = { @ApiResponse(
                    description = "List of the applications' names",
                    content = @Content(schema = @Schema(implementation = ApplicationNameList.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getApplicationList() throws GeneralException, JSONException {

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        JSONObject joAppList = new JSONObject();

        List<String> applicationList = new ArrayList<String>();

        // App List
        QueryOptions qor = new QueryOptions();
        // The search projects a single column, application.name, with distinct rows ordered
        // ascending, so each returned row is a one-element Object array and each application
        // appears once.
        List<Ordering> orderings = new ArrayList<Ordering>();
        Ordering o = new Ordering("application.name", true);
        orderings.add(o);
        qor.setOrderings(orderings);
        qor.setDistinct(true);
        // Restricts the list to applications that own at least one requestable managed attribute.
        qor.addFilter(Filter.eq("requestable", true));
        Iterator it = context.search(ManagedAttribute.class, qor,
                "application.name");

        Object[] values = null;
        while (it.hasNext()) {
            values = (Object[]) it.next();
            String appName = (String) values[0];
            applicationList.add(appName);
        }
        // The iterator is flushed after the loop so the search result set is not left open once
        // all rows have been read.
        Util.flushIterator(it);

        // JSONObject wraps the Java list as a JSON array, giving output such as
        // {"applicationList":["AD","LDAP"]}.
        joAppList.put("applicationList", applicationList);

        return joAppList.toString();
    }


    /**
     * API Call which will fetch the owners of requestable entitlements and of roles from IIQ.
     *
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/getEntitlementOwner")
    @Operation(
            summary = "Get entitlements and their owners",
            description = "Getting all list of entitlements names and their owners",
            responses = { @ApiResponse(
                    description = "List of the entitlements and their owners",
                    content = @Content(schema = @Schema(implementation = EntitlementOwnerList.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getEntitlementOwner() throws GeneralException, JSONException {

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        JSONObject joOwnerList = new JSONObject();

        // Entitlement Owner List
        QueryOptions qor = new QueryOptions();
        List<Ordering> orderings = new ArrayList<Ordering>();
        // Results are ordered by owner display name and made distinct over the projected columns,
        // so each owner name and display name pair appears once per query.
        Ordering o = new Ordering("owner.displayName", true);
        orderings.add(o);
        qor.setOrderings(orderings);
        qor.setDistinct(true);
        qor.addFilter(Filter.eq("requestable", true));
        // Only requestable entitlements that have an owner count; rows without an owner would
        // otherwise yield null names.
        qor.addFilter(Filter.notnull("owner"));

        List<Map<String, String>> ownerList = new ArrayList<Map<String, String>>();
        List<String> entOwnerList = new ArrayList<String>();

        // The order of this projection list fixes the column order of every row: index 0 is
        // owner.name and index 1 is owner.displayName. The same list is reused for the role query
        // below.
        List<String> attributes = new ArrayList<String>();
        attributes.add("owner.name");
        attributes.add("owner.displayName");

        Iterator it = context.search(ManagedAttribute.class, qor,
                attributes);

        String ownerName = null;
        String ownerDisplayName = null;
        Object[] values = null;

        while (it.hasNext()) {
            values = (Object[]) it.next();
            ownerName = (String) values[0];
            ownerDisplayName = (String) values[1];
            Map<String, String> ownerMap = new HashMap<String, String>();
            ownerMap.put("identityName", ownerName);
            ownerMap.put("identityDisplayName", ownerDisplayName);
            ownerList.add(ownerMap);
            // Owner names seen on entitlements are kept so that the role pass below can skip
            // owners already listed.
            entOwnerList.add(ownerName);

        }
        Util.flushIterator(it);

        // The second query searches roles with the same ordering and projection but without the
        // requestable condition, so owners of any owned role are considered.
        QueryOptions qor1 = new QueryOptions();
        qor1.setOrderings(orderings);
        qor1.setDistinct(true);
        qor1.addFilter(Filter.notnull("owner"));
        it = context.search(Bundle.class, qor1, attributes);
        while (it.hasNext()) {
            values = (Object[]) it.next();
            ownerName = (String) values[0];
            ownerDisplayName = (String) values[1];
            // Role owners already listed as entitlement owners are skipped. entOwnerList is not
            // extended in this loop, so repeats among role owners are held back only by the
            // distinct flag.
            if (!entOwnerList.contains(ownerName)) {
                Map<String, String> ownerMap = new HashMap<String, String>();
                ownerMap.put("identityName", ownerName);
                ownerMap.put("identityDisplayName", ownerDisplayName);
                ownerList.add(ownerMap);
            }

        }
        Util.flushIterator(it);

        // The output key is entOwnerList and each entry is an object with identityName and
        // identityDisplayName, for example
        // {"entOwnerList":[{"identityName":"jdoe","identityDisplayName":"J Doe"}]}.
        joOwnerList.put("entOwnerList", ownerList);

        return joOwnerList.toString();
    }



    /**
     * API Call which will fetch lists of application names and entitlement owners from IIQ.
     *
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/getFilterLists")
    @Operation(
            summary = "Get lists for filters",
            description = "Getting lists of applications' names and entitlements with their owners for filtering",
            responses = { @ApiResponse(
                    description = "Lists for filtering (NOTE: `joAppList` and `joEntOwnerList` values are JSON encoded)",
                    content = @Content(schema = @Schema(implementation = FilterList.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getFilterLists() throws GeneralException, JSONException {


    	// Debug marker logged on each call to this endpoint.
    	logger.debug("****Inside filter list method****");

        BranoBexFactory.getCurrentContext();

        JSONObject joFilterList = new JSONObject();
         JSONObject joFilterLists = new JSONObject();

        // Both values are the JSON text strings returned by the two endpoint methods, not nested
        // objects, so a client must parse joAppList and joEntOwnerList a second time after reading
        // this response.
        joFilterList.put("joAppList",this.getApplicationList());
        joFilterList.put("joEntOwnerList",this.getEntitlementOwner());
        // The two lists are wrapped once more under filterList, giving
        // {"filterList":{"joAppList":"...","joEntOwnerList":"..."}}.
        joFilterLists.put("filterList",joFilterList);

        return joFilterLists.toString();


    }

    /**
     * Get configuration settings from IIQ, as of right now only `enableRoleSunAssign`
     *
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/getConfiguration")
    @Operation(
            summary = "Get configuration info",
            description = "Get IdentityIQ configuration options",
            responses = { @ApiResponse(
                    description = "Get IdentityIQ configuration options",
                    content = @Content(schema = @Schema(implementation = ConfigurationResponse.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getConfiguration() throws GeneralException, JSONException {

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        JSONObject response = new JSONObject();

        // Reads one key from the system configuration. If the key is unset the value is null,
        // org.json drops it, and the response is an empty object {}.
        response.put("enableRoleSunAssign", context.getConfiguration().get("enableRoleSunAssign"));

        return response.toString();
    }


    /**
     * API Call which will fetch lists of accesses to add or remove for an identity from IIQ.
     *
     * @param param filters and paging values
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/getAccessList")
    @Operation(
            summary = "Get list of accesses",
            description = "Getting an list of available accesses based on the filters",
            responses = { @ApiResponse(
                    description = "List of available accesses",
                    content = @Content(schema = @Schema(implementation = AccessList.class)))},
            requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = AccessListBody.class)))
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getRemoveAccessList(Map<String, String> param) throws GeneralException, JSONException {

        // The body is a flat map of strings: identityName with identityAttributeName locates the
        // target, the filter* keys narrow the add search, removeFilter and
        // filterRemoveAccessApplication narrow the remove list, calledFrom picks the branch, and
        // limit and offset page the add list.
        String identityId = null;
        Identity identity = null;
        String identityName = param.get("identityName");
        String identityAttributeName = param.get("identityAttributeName");
        String filter = param.get("basicFilter");
        String snAppList = "";
        String roleType = "";
        String entOwnerList = "";
        String entAttrDatalist = "";
        String snRemoveAppList ="";
        String snDescription = "";
        // Zero for both means no paging; the add list is only sliced when both are positive.
        int limit = 0;
        int offset = 0;

       // The page size is capped at 250, so a limit of 1000 becomes 250. A non-numeric value makes
       // Integer.parseInt throw NumberFormatException, which leaves the method.
       if(param.get("limit") != null){
            limit = Integer.parseInt(param.get("limit"));
           if(limit > 250){
                limit = 250;
           }
       }

        // Offset is used as a 1-based page number by the slicing at the end of the method, not as
        // a row index.
        if(param.get("offset") != null) {
            offset = Integer.parseInt(param.get("offset"));
        }

        if(param.get("filterAddAccessApplication") != null){
            snAppList = param.get("filterAddAccessApplication");
        }

        if(param.get("filterAddAccessDescription") != null){
        	snDescription = param.get("filterAddAccessDescription");
        }

        if(param.get("filterRemoveAccessApplication") != null){
        	snRemoveAppList = param.get("filterRemoveAccessApplication");
        }


        // All whitespace is removed from the comma-separated role types, so "business, it" becomes
        // "business,it" before it is split.
        if(param.get("roleTypes") != null){
            roleType = param.get("roleTypes");
            roleType = roleType.replaceAll("\\s","");
        }

        if(param.get("filterAddAccessOwner") != null){
            entOwnerList = param.get("filterAddAccessOwner");
        }

        if(param.get("entAttrDatalist") != null){
            entAttrDatalist = param.get("entAttrDatalist");
        }

        logger.debug("**filter**"+filter+"**snAppList**"+snAppList
                +"**snRemoveAppList**"+snRemoveAppList
        		+"**roleType**"+roleType
                +"**entOwnerList**"+entOwnerList+"**entAttrDatalist**"+entAttrDatalist);

        // calledFrom equal to add, in any letter case, selects the add search; any other value
        // selects the listing of access to remove.
        String remFilter = param.get("removeFilter");
        String calledFrom = param.get("calledFrom");

        JSONObject joAccessList = new JSONObject();
        // identitySize equal to 1 selects the single-identity path with subtraction of held access
        // and a remove list; any other value selects the multi-user path, which only builds the
        // add list. The key must be present in the body.
        String identitySize = param.get("identitySize");

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        Map<String, Object> entDetail = new HashMap<String, Object>();
        Map<String, Object> bundleDetail = new HashMap<String, Object>();

        List<JSONObject> items = new ArrayList<JSONObject>();
        List<JSONObject> itemsRemove = new ArrayList<JSONObject>();
        List<java.util.Map<String, Object>> entDetails = null;

        // Defaults the role types to business when none were given. The bundle query below only
        // filters on type when roleType is non-empty, and in that case the list is rebuilt from
        // roleType first.
        String strRoleType = "business";
        List<String> arrRoleList = new ArrayList<String>();

         if(!Util.isNullOrEmpty(roleType)){
         	arrRoleList =  Arrays.asList(roleType.split(","));
         }else{
         	arrRoleList.add(strRoleType);
         }

        JSONObject itemsAll = new JSONObject();

        // The target is located by searching identities where the named attribute equals
        // identityName and projecting only the id column; the first match wins and identityId
        // stays null when there is none.
        if ((identityName != null) && (identityAttributeName != null)) {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(identityAttributeName, identityName));

            Iterator itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "id");
            if (itIdentitySearh.hasNext()) {
                Object[] valuesSearchIdentiy = (Object[]) itIdentitySearh.next();
                identityId = (String) valuesSearchIdentiy[0];
            }
        }

        // The full Identity object is loaded only after the id search succeeded; otherwise
        // identity stays null and the single-user path reports invalidIdentityName.
        if (identityId != null) {
            identity = context.getObjectById(Identity.class, identityId);
        }

        // entList and roleList collect the candidate entitlements and roles to offer; idEntitList
        // and idRole collect what the target already holds, used to drop those candidates.
        List<ManagedAttribute> entList = new ArrayList<ManagedAttribute>();
        List<Bundle> roleList = new ArrayList<Bundle>();

        List idEntitList = new ArrayList();
        List idRole = new ArrayList();

        // Every query in this branch runs inside one try block; a GeneralException stops the
        // search, is logged, and the response is still built from whatever lists were filled so
        // far.
        if(identitySize.equals("1")){
        	try {
        		// An unknown identity puts msg invalidIdentityName into the result; the Add and
        		// Remove keys are still added later with empty lists.
        		if(null == identity){
        			itemsAll.put("msg","invalidIdentityName");
        		}else{
	                if(calledFrom.equalsIgnoreCase("add")){
	                logger.debug("*Add roles and entitlement*");
                    // The add search runs only when at least one of text filter, application, role
                    // type, owner or data classification is given. The description filter alone
                    // does not start it, so a request carrying only filterAddAccessDescription
                    // returns an empty Add list.
                    if(!filter.equals("") || !snAppList.equals("") || !roleType.equals("") || !entOwnerList.equals("") || !entAttrDatalist.equals("")){
	                QueryOptions qo = new QueryOptions();
	                QueryOptions qor = new QueryOptions();

	                // The text filter matches the entitlement display name anywhere, so filter adm
	                // matches Domain Admins.
	                if(filter!="" && filter != null && !filter.isEmpty() && filter.length() > 0){
	                    qo.add(Filter.like("ManagedAttribute.displayName", filter,
	                            Filter.MatchMode.ANYWHERE));
	                }
	                if(snAppList!="" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0){
	                    qo.add(Filter.eq("ManagedAttribute.application.name", snAppList));
	                }

	                if(entOwnerList!="" && entOwnerList != null && !entOwnerList.isEmpty() && entOwnerList.length() > 0){
	                    qo.add(Filter.eq("ManagedAttribute.owner.name", entOwnerList));
	                }

	                // Only requestable entitlements are offered, and managed attributes of type
	                // Permission are always excluded.
	                qo.addFilter(Filter.eq("requestable", true));
	                qo.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));

	                logger.debug("Filter Qualification: " + qo.toString());


	                List<ManagedAttribute> maList = context.getObjects(ManagedAttribute.class, qo);

	                logger.debug("*Add roles and entitlement*"+maList);
	                // Candidates are filtered again in memory: a data classification filter takes
	                // precedence and compares the dataClassifications attribute
	                // case-insensitively; otherwise a description filter keeps entitlements whose
	                // en_US description contains the text in any case; otherwise every queried
	                // entitlement is kept. With both filters given, the description filter is not
	                // applied.
	                for (ManagedAttribute ent : maList)
	                {
	                    if(entAttrDatalist!="" && entAttrDatalist != null && !entAttrDatalist.isEmpty() && entAttrDatalist.length() > 0){
	                        Attributes entAttr = ent.getAttributes();
	                        if(entAttr != null){
	                            if(entAttr.getString("dataClassifications") != null ){
	                                if(entAttr.getString("dataClassifications").equalsIgnoreCase(entAttrDatalist)){
	                                    entList.add(ent);
	                                }
	                            }
	                        }
	                    }
	                    else if(snDescription!="" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0){
	                        String entDescription = ent.getDescription("en_US");
	                        if((!Util.isNullOrEmpty(entDescription)) && (entDescription.toLowerCase().contains(snDescription.toLowerCase()))){
	                            entList.add(ent);
	                        }
	                    }
	                    else{
                                entList.add(ent);
	                    }
	                }

	                // The role query matches the text filter against either the role name or its
	                // display name, each anywhere in the value.
	                QueryOptions qobndl = new QueryOptions();

                        if(filter!="" && filter != null && !filter.isEmpty() && filter.length() > 0){
                            qobndl.add(Filter.or(Filter.like("Bundle.name", filter,Filter.MatchMode.ANYWHERE),
                                                 Filter.like("Bundle.displayName", filter,Filter.MatchMode.ANYWHERE)));
                        }

        				// The role types become an IN condition on Bundle.type, so "business,it"
        				// keeps roles of either type.
        				if(!roleType.equals("") && roleType != null && roleType.length() > 0){

        					if(!Util.isNullOrEmpty(roleType)){
        					 	arrRoleList =  Arrays.asList(roleType.split(","));
        					 }else{
        					 	arrRoleList.add(strRoleType);
        					 }
                            qobndl.add(Filter.in("Bundle.type", arrRoleList));
                        }

                        // The owner filter uses the same identity name for roles as it does for
                        // entitlements.
                        if(entOwnerList!="" && entOwnerList != null && !entOwnerList.isEmpty() && entOwnerList.length() > 0){
                            qobndl.add(Filter.eq("Bundle.owner.name", entOwnerList));
                        }

                                     logger.debug("Filter Qualification Role: " + qobndl.toString());


                                     List<Bundle> bundle = context.getObjects(Bundle.class, qobndl);

	                for (Bundle bdl : bundle)
	                {

        	                    // Disabled roles are never offered; the same check repeated inside
        	                    // the nested branches does not change the outcome.
        	                    if (!bdl.isDisabled()) {

                                    // With an application filter, a role qualifies only when one
                                    // of its simple entitlements belongs to that application,
                                    // compared ignoring case. The break after the first matching
                                    // entry keeps the role from being added more than once, and
                                    // the description filter is then applied to the role itself.
                                    if(snAppList!="" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0){

                                        entDetails = RoleUtil.getAllSimpleEntitlements(bdl, context, new Locale("en", "US"),TimeZone.getTimeZone("IST"),context.getObjectByName(Identity.class, this.getAuthenticatedUser()));

                                        if(null != entDetails && !entDetails.isEmpty()){
                                            for (Map details : entDetails) {
                                                if(details.get("applicationName") != null && details.get("applicationName") != ""){
                                                   if(details.get("applicationName").toString().equalsIgnoreCase(snAppList)){
                                                    if (!bdl.isDisabled()) {
                                                        if(snDescription!="" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0){
                                                        String bundleDescription = bdl.getDescription("en_US");
                                                        if((!Util.isNullOrEmpty(bundleDescription)) && (bundleDescription.toLowerCase().contains(snDescription.toLowerCase()))){
                                                    		roleList.add(bdl);
                                                        }
                                                    	}
                                                        else{
                                                    		roleList.add(bdl);
                                                        }
                                                        break;
                                                    }
                                                   }
                                                }
                                            }
                                        }
                                    }
				                    else
				                    {
				                        // Without an application filter, the role is kept when its
				                        // en_US description contains the description text in any
				                        // case, or unconditionally when no description filter was
				                        // given.
				                        if(snDescription!="" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0){
				                            String bundleDescription = bdl.getDescription("en_US");
				                            if((!Util.isNullOrEmpty(bundleDescription)) && (bundleDescription.toLowerCase().contains(snDescription.toLowerCase()))){
				                                if(!bdl.isDisabled()){
    				                                roleList.add(bdl);
                                                }
				                            }
				                        }
				                        else
				                        {
                                            if(!bdl.isDisabled()){
    				                            roleList.add(bdl);
                                            }
				                        }
				                    }
				                }
	                }
	             // From here the candidates are reduced by what the target identity already holds,
	             // so the add list offers only access the identity does not have.
	             if(identity!=null)
	             {

                         if(identity!=null){
                                // Queries the identity's held entitlements of type Entitlement by
                                // identity name; roles are handled separately by the assignedRoles
                                // query further down.
                                qor.addFilter(Filter.eq("identity.name", identity.getName()));
                         }
	                 qor.addFilter(Filter.eq("type", "Entitlement"));
	                 List<IdentityEntitlement> idEntitlements = context.getObjects(IdentityEntitlement.class, qor);
	                 if(idEntitlements != null)
	                 {
	                     for (IdentityEntitlement idEnt : idEntitlements)
	                     {
    	                     // Each held entitlement is mapped back to its managed attribute by
    	                     // value and application name, excluding Permission types, and its
    	                     // display name, or its value when it has none, becomes the key
    	                     // compared against the candidates.
    	                     QueryOptions qom = new QueryOptions();
    	                     qom.addFilter(Filter.eq("value", idEnt.getValue()));
    	                     qom.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
                             qom.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));
    	                     List<ManagedAttribute> idenEntitlement = context.getObjects(ManagedAttribute.class, qom);

    	                     for (ManagedAttribute singleEnt : idenEntitlement)
    	                     {
	                             if((singleEnt.getDisplayName() != null))
	                             {
	                                 idEntitList.add(singleEnt.getDisplayName());
	                             }
	                             else
	                             {
	                                 idEntitList.add(singleEnt.getValue());
	                             }
    	                     }
	                     }
	                 }
                            // Candidates are dropped by comparing names, not ids: an entitlement
                            // is dropped when its display name, or value when it has no display
                            // name, equals a held key. Two entitlements with the same display name
                            // in different applications are therefore treated alike.
                            for ( int j = 0; j < idEntitList.size(); j++)
                            {

                                for ( int index = 0; index < entList.size(); index++ )
                                {
                                    if((entList.get(index).getDisplayName() != null))
                                    {
                                        if (idEntitList.get(j).equals(entList.get(index).getDisplayName()))
                                        {
                                            entList.remove(index);
                                        }
                                    }

                                    else
                                    {
                                        if (idEntitList.get(j).equals(entList.get(index).getValue()))
                                        {
                                            entList.remove(index);
                                        }
                                    }
                                }
                                }



	                 // Held roles are read as IdentityEntitlement rows named assignedRoles; their
	                 // values are role names.
	                 QueryOptions qon = new QueryOptions();

                             if(null != identity){
                             qon.addFilter(Filter.eq("identity.name", identity.getName()));
                             }
	                 qon.addFilter(Filter.eq("name", "assignedRoles"));
	                 List<IdentityEntitlement> idRoles = context.getObjects(IdentityEntitlement.class, qon);

	                 if(idRoles != null)
	                 {
	                     for (IdentityEntitlement idbndl : idRoles)
	                     {
                             idRole.add(idbndl.getValue());
	                     }
	                 }
                            // A candidate role is dropped when its name equals the name of an
                            // assigned role.
                            for ( int i = 0; i < idRole.size(); i++)
                            {
                                for ( int index = 0; index < roleList.size(); index++ )
                                {
                                    if (roleList.get(index).getName().toString().equals(idRole.get(i).toString()))
                                    {
                                        roleList.remove(index);
                                    }
                                }
                            }
	             }

                        // Roles are appended before entitlements, so the paging at the end slices
                        // a list that holds all matching roles first and then all matching
                        // entitlements.
                        for (Bundle bndl : roleList) {
                            JSONObject joBndl = new JSONObject();
                            joBndl.put("id", bndl.getId());
                            joBndl.put("name", bndl.getName());
                            joBndl.put("displayName", bndl.getDisplayName());
                            joBndl.put("description", bndl.getDescription("en_US"));
                            // Action
                            joBndl.put("type", "Role");
                            if(bndl.getOwner() != null) {
                                joBndl.put("Owner", bndl.getOwner().getDisplayName());
                            }
                            items.add(joBndl);
                        }

                        // The name key falls back to the raw value when the entitlement has no
                        // display name, while displayName is copied as is and is therefore dropped
                        // by org.json when it is null.
                        for (ManagedAttribute entitlement : entList) {
                            JSONObject joEnt = new JSONObject();
                            if((entitlement.getDisplayName() != null))
                            {
                                joEnt.put("name", entitlement.getDisplayName());
                            }else{
                                joEnt.put("name", entitlement.getValue());
                            }

                            joEnt.put("displayName", entitlement.getDisplayName());
                            // The application name is read without a null check, so every listed
                            // entitlement must belong to an application.
                            joEnt.put("application", entitlement
                                    .getApplication().getName());
                            joEnt.put("description", entitlement.getDescription("en_US"));
                            joEnt.put("attribute", entitlement.getAttribute());
                            joEnt.put("value", entitlement.getValue());

                            // Action
                            joEnt.put("type", "Entitlement");
                            joEnt.put("id", entitlement.getId());
                            if(entitlement.getOwner() != null) {
                                joEnt.put("Owner", entitlement.getOwner().getDisplayName());
                            }
                            items.add(joEnt);
                        }

                    }

	            }else{
	                // The remove branch lists access the target identity holds: its entitlements
	                // first, then its assigned roles, all into itemsRemove.
	                logger.debug("*Remove Access search Start*");
	                logger.debug("remFilter: " + remFilter+" Remove Applicaiton: " + snRemoveAppList);

	                QueryOptions qoRoleRem = new QueryOptions();
	                QueryOptions qoEntRem = new QueryOptions();

                	if(null != identity){
                    	// Both queries are scoped to the target identity by name; the entitlement
                    	// query takes type Entitlement and the role query takes rows named
                    	// assignedRoles.
                    	qoRoleRem.addFilter(Filter.eq("identity.name", identity.getName()));
                        qoEntRem.addFilter(Filter.eq("identity.name", identity.getName()));

                        qoEntRem.addFilter(Filter.eq("type","Entitlement"));
                        qoRoleRem.addFilter(Filter.eq("name", "assignedRoles"));

                        // The remove-side application filter narrows held entitlements through
                        // their application name.
                        if(snRemoveAppList!="" && snRemoveAppList != null && !snRemoveAppList.isEmpty() && snRemoveAppList.length() > 0){
            	            qoEntRem.add(Filter.eq("application.name", snRemoveAppList));
            	        }

                    	List<IdentityEntitlement> idenEntitlements = context.getObjects(IdentityEntitlement.class, qoEntRem);
                    	logger.debug("*Assigned Identity entitlements* "+idenEntitlements);

                    	if(idenEntitlements != null)
                    	{
                    	    // Each held entitlement is resolved to its managed attribute by value
                    	    // and application, excluding Permission types, and each match becomes
                    	    // one entry in the remove list.
                    	    for (IdentityEntitlement idEnt : idenEntitlements)
                    	    {
            			        QueryOptions qoma = new QueryOptions();
            			        qoma.addFilter(Filter.eq("value", idEnt.getValue()));
            			        qoma.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
                                qoma.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));

                            	List<ManagedAttribute> idenEntitlement = context.getObjects(ManagedAttribute.class, qoma);
                            	if(idenEntitlement != null)
                            	{
                        	        for (ManagedAttribute singleEnt : idenEntitlement)
                        	        {
                                        // With a remove text filter, only entitlements whose
                                        // display name contains the text in any case are listed;
                                        // an entitlement without a display name never matches a
                                        // filter. Without a filter every resolved entitlement is
                                        // listed.
                                        if(!Util.isNullOrEmpty(remFilter))
                                        {
                            				if ((singleEnt.getDisplayName() != null) && (singleEnt.getDisplayName().toLowerCase().contains(remFilter.toLowerCase())))
                        				     {
                        					    logger.debug("*** Entitlement Name matching filter: "+singleEnt.getDisplayName());

                                                JSONObject joEnts = new JSONObject();
                        	                    if((singleEnt.getDisplayName() != null))
                        	                    {
                        	                        joEnts.put("name", singleEnt.getDisplayName());
                        	                    }else{
                        	                        joEnts.put("name", singleEnt.getValue());
                        	                    }

                                                joEnts.put("displayName", singleEnt.getDisplayName());
                                                joEnts.put("application", singleEnt
                                                        .getApplication().getName());
                                                joEnts.put("description", singleEnt.getDescription("en_US"));
                                                joEnts.put("attribute", singleEnt.getAttribute());
                                                joEnts.put("value", singleEnt.getValue());

                                                // Action
                                                joEnts.put("type", "Entitlement");
                                                joEnts.put("id", singleEnt.getId());
                                                if(singleEnt.getOwner() != null) {
                                                    joEnts.put("Owner", singleEnt.getOwner().getDisplayName());
                                                }
                                                itemsRemove.add(joEnts);
                        				     }
                                        }else{
                                            JSONObject joEnts = new JSONObject();
                                            if((singleEnt.getDisplayName() != null))
                                            {
                                                joEnts.put("name", singleEnt.getDisplayName());
                                            }else{
                                                joEnts.put("name", singleEnt.getValue());
                                            }

                                            joEnts.put("displayName", singleEnt.getDisplayName());
                                            joEnts.put("application", singleEnt
                                                    .getApplication().getName());
                                            joEnts.put("description", singleEnt.getDescription("en_US"));
                                            joEnts.put("attribute", singleEnt.getAttribute());
                                            joEnts.put("value", singleEnt.getValue());

                                            // Action
                                            joEnts.put("type", "Entitlement");
                                            joEnts.put("id", singleEnt.getId());
                                            if(singleEnt.getOwner() != null) {
                                                joEnts.put("Owner", singleEnt.getOwner().getDisplayName());
                                            }
                                            itemsRemove.add(joEnts);
                                        }
        					        }
                		        }
        	    		    }
        		        }

			        // Each assigned role row is looked up as a Bundle by name to build its remove
			        // entry; the name is also recorded in idRole.
			        List<IdentityEntitlement> idenRoles = context.getObjects(IdentityEntitlement.class, qoRoleRem);
			        logger.debug("*Assigned roles* "+idenRoles);
                    if(idenRoles != null)
                    {
                        for (IdentityEntitlement idbndl : idenRoles)
                        {
                            idRole.add(idbndl.getValue());
                            QueryOptions qobndl = new QueryOptions();
                            qobndl.addFilter(Filter.eq("name", idbndl.getValue()));
                            List<Bundle> idenbundles = context.getObjects(Bundle.class, qobndl);

                            for (Bundle idbndls : idenbundles)
                            {
        				        // With a remove text filter, a role matches on its display name or
        				        // its name. Only in that case does the application filter apply,
        				        // keeping the role when one of its simple entitlements belongs to
        				        // that application; without a text filter every assigned role is
        				        // listed regardless of the application filter.
        				        if(!Util.isNullOrEmpty(remFilter)){
                                    if(((idbndls.getDisplayName() != null) && (idbndls.getDisplayName().toLowerCase().contains(remFilter.toLowerCase()))) || ((idbndls.getName()!=null) && (idbndls.getName().toLowerCase().contains(remFilter.toLowerCase()))))
                					{
                                        if(snRemoveAppList!="" && snRemoveAppList != null && !snRemoveAppList.isEmpty() && snRemoveAppList.length() > 0){
            					            entDetails = RoleUtil.getAllSimpleEntitlements(idbndls, context, new Locale("en", "US"),TimeZone.getTimeZone("IST"),context.getObjectByName(Identity.class, this.getAuthenticatedUser()));
            					            if(null != entDetails && !entDetails.isEmpty()){
            					                for (Map details : entDetails) {
            					                    if(details.get("applicationName") != null && details.get("applicationName") != ""){
            					                       if(details.get("applicationName").toString().equalsIgnoreCase(snRemoveAppList)){

                                                			JSONObject joRemBndl = new JSONObject ();
                                                			joRemBndl.put("name", idbndls.getName());
                                                			joRemBndl.put("displayName", idbndls.getDisplayName());
                                                			joRemBndl.put("description", idbndls.getDescription("en_US"));

                                                			// Action
                                                			joRemBndl.put("type", "Role");
                                                			joRemBndl.put("id", idbndls.getId());
                                                			if(idbndls.getOwner() != null) {
                                                				joRemBndl.put("Owner", idbndls.getOwner().getDisplayName());
                                                			}
                                                			itemsRemove.add(joRemBndl);
                                                			// Stops scanning the role's entitlements after the
                                                			// first match, so each role is listed once.
                                                			break;

            					                       }
            					                    }
            					                }
            					            }
                                        }else{
                                            JSONObject joRemBndl = new JSONObject ();
                                			joRemBndl.put("name", idbndls.getName());
                                			joRemBndl.put("displayName", idbndls.getDisplayName());
                                			joRemBndl.put("description", idbndls.getDescription("en_US"));

                                			// Action
                                			joRemBndl.put("type", "Role");
                                			joRemBndl.put("id", idbndls.getId());
                                			if(idbndls.getOwner() != null) {
                                				joRemBndl.put("Owner", idbndls.getOwner().getDisplayName());
                                			}
                                			itemsRemove.add(joRemBndl);

                                        }
                					}
                                }else{
                                    JSONObject joRemBndl = new JSONObject ();
                                	joRemBndl.put("name", idbndls.getName());
                                	joRemBndl.put("displayName", idbndls.getDisplayName());
                                	joRemBndl.put("description", idbndls.getDescription("en_US"));

                                	// Action
                                	joRemBndl.put("type", "Role");
                                	joRemBndl.put("id", idbndls.getId());
                                	if(idbndls.getOwner() != null) {
                                		joRemBndl.put("Owner", idbndls.getOwner().getDisplayName());
                                	}
                                	itemsRemove.add(joRemBndl);

                                }
	                        }

                        }

                    }
                	}
        	    	logger.debug("*Remove Access search End*");
	            }


	        }

	    }catch (GeneralException e) {
	            logger.debug("Exception :"+e.toString());
				e.printStackTrace();
			}
        }
        else{
            	// The multi-user path runs the same add search as the single-user path, but there
            	// is no target identity, so nothing is subtracted and the Remove list stays empty.
            	logger.debug("*Multiple users selected* ");

                if(!filter.equals("") || !snAppList.equals("") || !roleType.equals("") || !entOwnerList.equals("") || !entAttrDatalist.equals(""))
                {

                try {
                     QueryOptions qo = new QueryOptions();
                     QueryOptions qor = new QueryOptions();

                     // The same three entitlement query conditions as the single-user add search:
                     // display name contains the filter, application name and owner name.
                     if(filter!="" && filter != null && !filter.isEmpty() && filter.length() > 0){
                         qo.add(Filter.like("ManagedAttribute.displayName", filter,
                                 Filter.MatchMode.ANYWHERE));
                    }
                     if(snAppList!="" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0){
                         qo.add(Filter.eq("ManagedAttribute.application.name", snAppList));
                     }

                     if(entOwnerList!="" && entOwnerList != null && !entOwnerList.isEmpty() && entOwnerList.length() > 0){
                         qo.add(Filter.eq("ManagedAttribute.owner.name", entOwnerList));
                     }

                     // As in the single-user path, only requestable entitlements are queried and
                     // Permission types are excluded.
                     qo.addFilter(Filter.eq("requestable", true));
                     qo.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));

                     logger.debug("Filter Qualification: " + qo.toString());

		             List<ManagedAttribute> maList = context.getObjects(ManagedAttribute.class, qo);

		             logger.debug("*Multiple users Entitlement to select* "+maList);
		             // Same in-memory precedence as in the single-user path: data classification
		             // first, then description, else keep.
		             for (ManagedAttribute ent : maList)
	                {

                        if(entAttrDatalist!="" && entAttrDatalist != null && !entAttrDatalist.isEmpty() && entAttrDatalist.length() > 0){
                            Attributes entAttr = ent.getAttributes();
                            if(entAttr != null){
                                if(entAttr.getString("dataClassifications") != null ){
                                    if(entAttr.getString("dataClassifications").equalsIgnoreCase(entAttrDatalist)){
                                        entList.add(ent);
                                    }
                                }
                            }
                        }
	                    else if(snDescription!="" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0){
	                        String entDescription = ent.getDescription("en_US");
	                        if((!Util.isNullOrEmpty(entDescription)) && (entDescription.toLowerCase().contains(snDescription.toLowerCase()))){
	                            entList.add(ent);
	                        }
	                    }
	                    else{
                                entList.add(ent);
	                        }
	                }

                             // The role query is built the same way as in the single-user path:
                             // name or display name, role types and owner.
                             QueryOptions qobndl = new QueryOptions();

                             if(filter!="" && filter != null && !filter.isEmpty() && filter.length() > 0){
                                 qobndl.add(Filter.or(Filter.like("Bundle.name", filter,Filter.MatchMode.ANYWHERE),
                                                      Filter.like("Bundle.displayName", filter,Filter.MatchMode.ANYWHERE)));
                             }
				if(!roleType.equals("") && roleType != null && roleType.length() > 0){
        					if(!Util.isNullOrEmpty(roleType)){
        					 	arrRoleList =  Arrays.asList(roleType.split(","));
        					 }else{
        					 	arrRoleList.add(strRoleType);
        					 }
                                 qobndl.add(Filter.in("Bundle.type", arrRoleList));
                             }

                             if(entOwnerList!="" && entOwnerList != null && !entOwnerList.isEmpty() && entOwnerList.length() > 0){
                                 qobndl.add(Filter.eq("Bundle.owner.name", entOwnerList));
                             }

                             List<Bundle> bundle = context.getObjects(Bundle.class, qobndl);

	                for (Bundle bdl : bundle)
	                {

                        // Same role rules as in the single-user path: skip disabled roles, require
                        // a matching application through the role's simple entitlements when an
                        // application filter is set, then apply the description filter.
                        if (!bdl.isDisabled()) {
                                if(snAppList!="" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0){
                                    entDetails = RoleUtil.getAllSimpleEntitlements(bdl, context, new Locale("en", "US"),TimeZone.getTimeZone("IST"),context.getObjectByName(Identity.class, this.getAuthenticatedUser()));

                                    if(null != entDetails && !entDetails.isEmpty()){
                                        for (Map details : entDetails) {
                                            if(details.get("applicationName") != null && details.get("applicationName") != ""){
                                               if(details.get("applicationName").toString().equalsIgnoreCase(snAppList)){
                                               if (!bdl.isDisabled()) {
                                                   if(snDescription!="" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0){
                                                       String bundleDescription = bdl.getDescription("en_US");
                                                       if((!Util.isNullOrEmpty(bundleDescription)) && (bundleDescription.toLowerCase().contains(snDescription.toLowerCase()))){
                                                           roleList.add(bdl);
                                                       }
                                                   }
                                                   else{
                                                       roleList.add(bdl);
                                                   }
                                                   break;
                                               }
                                               }
                                            }
                                        }
                                    }
                                }
				                    else{
                                        if(snDescription!="" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0){
                                            String bundleDescription = bdl.getDescription("en_US");
                                            if((!Util.isNullOrEmpty(bundleDescription)) && (bundleDescription.toLowerCase().contains(snDescription.toLowerCase())) && !bdl.isDisabled()){
                                                roleList.add(bdl);
                                            }
                                        }
                                        else{
                                                if(!bdl.isDisabled()){
                                                roleList.add(bdl);
                                                }
    				                    }
				                }
                        }
	                }

                        // Roles are serialized before entitlements with the same fields as in the
                        // single-user path.
                        for (Bundle bndl : roleList) {
                            JSONObject joBndl = new JSONObject();
                            joBndl.put("id", bndl.getId());
                            joBndl.put("name", bndl.getName());
                            joBndl.put("displayName", bndl.getDisplayName());
                            joBndl.put("description", bndl.getDescription("en_US"));
                            // Action
                            joBndl.put("type", "Role");
                            if(bndl.getOwner() != null) {
                                joBndl.put("Owner", bndl.getOwner().getDisplayName());
                            }
                            items.add(joBndl);
                        }

                        // Entitlement entries use the display name, falling back to the value, as
                        // name, and read the application name without a null check.
                        for (ManagedAttribute entitlement : entList) {
                            JSONObject joEnt = new JSONObject();
                            if((entitlement.getDisplayName() != null))
                            {
                                joEnt.put("name", entitlement.getDisplayName());
                            }else{
                                joEnt.put("name", entitlement.getValue());
                            }

                            joEnt.put("displayName", entitlement.getDisplayName());
                            joEnt.put("application", entitlement
                                    .getApplication().getName());
                            joEnt.put("description", entitlement.getDescription("en_US"));
                            joEnt.put("attribute", entitlement.getAttribute());
                            joEnt.put("value", entitlement.getValue());

                            // Action
                            joEnt.put("type", "Entitlement");
                            joEnt.put("id", entitlement.getId());
                            if(entitlement.getOwner() != null) {
                                joEnt.put("Owner", entitlement.getOwner().getDisplayName());
                            }
                            items.add(joEnt);
                        }

                        }catch (GeneralException e) {
                            // A GeneralException in the multi-user search is printed and the
                            // method still returns whatever items were built.
                            e.printStackTrace();
                            }

                }
            }

            if (items!=null)
            {
                // AddAllResultsCount is the size before paging, so a client can compute the page
                // count from it.
                itemsAll.put("AddAllResultsCount", items.size());
                // Paging happens only when offset and limit are both positive and there is at
                // least one item. For 23 items and limit 10, uneven is 3 and itemsTotal is 1 plus
                // ceil(2.3), that is 4.
                if(offset > 0 && limit > 0 && items.size() > 0){
                    int uneven = items.size() % limit;
                    int itemsTotal = 1 + (int) Math.ceil(items.size() / (double) limit);
                    // The last page is the one where offset equals itemsTotal minus 1. Continuing
                    // the example, offset 3 takes subList(20, 30 minus 7), that is items 20 to 22,
                    // while offset 2 takes the full page subList(10, 20).
                    if ((uneven > 0) && (offset == (itemsTotal - 1)))
                    {
                        items = items.subList(limit * (offset - 1), (limit * offset) - (limit - uneven));
                    }else{
                        items = items.subList(limit * (offset - 1), limit * offset);
                    }
                    // AddPaginatedResultsCount is the size of the returned page, present only when
                    // paging was applied.
                    itemsAll.put("AddPaginatedResultsCount", items.size());
                }
                itemsAll.put("Add",items);
            }

            if (itemsRemove!=null)
            {
                // Remove is always present; it is an empty array for the add branch and for
                // multi-user calls.
                itemsAll.put("Remove",itemsRemove);
            }

            if (itemsAll!=null)
            {
                // The final shape is
                // {"accessList":{"AddAllResultsCount":n,"Add":[...],"Remove":[...]}}, plus msg or
                // AddPaginatedResultsCount when those were set.
                joAccessList.put("accessList",itemsAll);
            }

            logger.debug("*List to request access* "+joAccessList.toString());
            return joAccessList.toString();
    }


    /**
     * API Call which will search roles or entitlements in IIQ by the given filters.
     *
     * @param searchRequest search type, filters, included fields and paging values
     * @return Reponse with list of accesses
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/search")
    @Operation(
            summary = "Get list of accesses",
            description = "Getting an list of available accesses based on the filters. Possible values for operator and matchMode",
            responses = { @ApiResponse(
                    description = "List of available accesses",
                    content = @Content(schema = @Schema(implementation = SearchResponse.class)))},
            requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = SearchRequest.class)))
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SearchResponse searchAccesses(Map<String, String> searchRequest) throws GeneralException, JSONException {

        // Jackson converts the incoming body into SearchRequest fields: identityType, query
        // filters, includes, limit and offset.
        ObjectMapper mapper = new ObjectMapper();
        SearchRequest body = mapper.convertValue(searchRequest, branobex.rest.model.SearchRequest.class);

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        // identityType must be ROLE or ENTITLEMENT; any other value skips both branches and
        // returns zero results.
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

        List<branobex.object.Bundle> roles = new ArrayList<>();
        List<branobex.object.ManagedAttribute> entitlements = new ArrayList<>();
        // The iterators start over empty lists so they are never null before a search replaces
        // them.
        Iterator rolesIterator = roles.iterator();
        Iterator entitlementsIterator = entitlements.iterator();

        if (identityType.equals("ROLE")) {
            for (SearchFilter filter : query) {
                // For roles, only name filters with operator LIKE or EQ become query conditions;
                // LIKE takes its match mode from getMatchMode and other operators are ignored.
                if (filter.field.equals("name")) {
                    if (filter.operator.equals("LIKE")) {
                        qo.addFilter(Filter.like("name", filter.value, getMatchMode(filter.matchMode)));
                    } else if (filter.operator.equals("EQ")) {
                        qo.addFilter(Filter.eq("name", filter.value));
                    }
                }
                // The description is not added to the query; the flag makes the loop below filter
                // on the en_US description in memory, and the search value comes from the last
                // description filter given.
                if (filter.field.equals("description")) {
                    roleDescriptionSearch = true;
                    roleSearchValue = filter.value;
                }
                if (filter.field.equals("owner")) {
                    qo.addFilter(Filter.eq("Bundle.owner.name", filter.value));
                }
            }

            // Without a description filter, paging is done by the query: limit 20 with offset 3
            // sets first row 41 and at most 20 rows. With a description filter, every matching
            // role is fetched and sliced after filtering.
            if (!roleDescriptionSearch) {
                qo.setFirstRow(limit * (offset - 1) + 1);
                qo.setResultLimit(limit);
            }
            // Ordering by name keeps the pages stable between calls.
            qo.setOrderBy("name");

            rolesIterator = context.search(branobex.object.Bundle.class, qo);

            while ((rolesIterator != null) && (rolesIterator.hasNext())) {
                Bundle bundle = (Bundle) rolesIterator.next();
                // Disabled roles are skipped after the paged query, so a query page can yield
                // fewer than limit results.
                if (!bundle.isDisabled() && (!roleDescriptionSearch || (roleDescriptionSearch && bundle.getDescription("en_US") != null &&
                        bundle.getDescription("en_US").toLowerCase().contains(roleSearchValue.toLowerCase())))) {
                    JSONObject jsonRole = new JSONObject();
                    // The includes list controls which keys are written and in what order. The
                    // name key uses the display name when present, otherwise the name, and an
                    // unknown field name writes an ERROR key instead.
                    for (String field : fieldsIncluded) {
                        switch (field) {
                            case "name":
                                jsonRole.put("name", (bundle.getDisplayName() != null) ? bundle.getDisplayName() : bundle.getName());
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
                    // Each result is stored as JSON text, so results is a list of strings that the
                    // client must parse one by one.
                    resultList.add(jsonRole.toString());
                }
            }

            // In-memory paging for description searches. With 25 matches, limit 10 and offset 2,
            // uneven is 5 and the size is not below limit, so the else branch returns subList(10,
            // 20). With 7 matches and offset 1, the first branch returns subList(0, 7). Math.min
            // clamps both ends, so a page past the end comes back empty.
            if (roleDescriptionSearch && (resultList.size() > 0)){
                int uneven = resultList.size() % limit;
                if ((uneven > 0) && (resultList.size() < limit))
                {
                    resultList = resultList.subList(Math.min(limit * (offset - 1), resultList.size()), Math.min((limit * offset) - (limit - uneven), resultList.size()));
                }else{
                    resultList = resultList.subList(Math.min(limit * (offset - 1), resultList.size()), Math.min(limit * offset, resultList.size()));
                }
            }

            Util.flushIterator(rolesIterator);

        } else if (identityType.equals("ENTITLEMENT")) {
            // For entitlements the name filter targets displayName; owner, application and
            // requestable add equality conditions, and description is again filtered in memory.
            for (SearchFilter filter : query) {
                if (filter.field.equals("name")) {
                    if (filter.operator.equals("LIKE")){
                        qo.addFilter(Filter.like("displayName", filter.value, getMatchMode(filter.matchMode)));
                    } else if (filter.operator.equals("EQ")) {
                        qo.addFilter(Filter.eq("displayName", filter.value));
                    }
                }
                if (filter.field.equals("description")) {
                    entitlementDescriptionSearch = true;
                    entitlementSearchValue = filter.value;
                }
                if (filter.field.equals("owner")) {
                    qo.addFilter(Filter.eq("ManagedAttribute.owner.name", filter.value));
                }
                if (filter.field.equals("application")) {
                    qo.addFilter(Filter.eq("application.name", filter.value));
                }
                if (filter.field.equals("requestable")) {
                    // Only the exact text false selects non-requestable entitlements; any other
                    // value, including False, filters on requestable true.
                    if (filter.value.equals("false")){
                        qo.addFilter(Filter.eq("requestable", false));
                    }
                    else
                    {
                        qo.addFilter(Filter.eq("requestable", true));
                    }
                }
            }

            // Same query-side paging rule as for roles: it applies only when no description filter
            // was given.
            if (!entitlementDescriptionSearch){
                qo.setFirstRow(limit * (offset - 1) + 1);
                qo.setResultLimit(limit);
            }
            // Entitlement pages are ordered by display name.
            qo.setOrderBy("displayName");
            entitlementsIterator = context.search(branobex.object.ManagedAttribute.class, qo);

            while ((entitlementsIterator != null) && (entitlementsIterator.hasNext())) {
                ManagedAttribute managedAttr = (ManagedAttribute) entitlementsIterator.next();
                // Disabled managed attributes are skipped, and with a description filter only
                // those whose en_US description contains the text in any case are kept.
                if (!managedAttr.isDisabled() && (!entitlementDescriptionSearch || (entitlementDescriptionSearch && managedAttr.getDescription("en_US") != null &&
                        managedAttr.getDescription("en_US").toLowerCase().contains(entitlementSearchValue.toLowerCase())))) {
                    JSONObject jsonEntitlement = new JSONObject();
                    for (String field : fieldsIncluded) {
                        switch (field) {
                            case "name":
                                // Unlike roles, the entitlement name key has no fallback; when the
                                // display name is null org.json drops the key.
                                jsonEntitlement.put("name", managedAttr.getDisplayName());
                                break;
                            case "owner":
                                if (managedAttr.getOwner() != null) {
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
                                // The application name is read without a null check, so including
                                // application requires every result to have an application.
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

            // Same clamped slicing as for roles, applied to the filtered entitlement results.
            if (entitlementDescriptionSearch && (resultList.size() > 0)){
                int uneven = resultList.size() % limit;
                if ((uneven > 0) && (resultList.size() < limit))
                {
                    resultList = resultList.subList(Math.min(limit * (offset - 1), resultList.size()), Math.min((limit * offset) - (limit - uneven), resultList.size()));
                }else{
                    resultList = resultList.subList(Math.min(limit * (offset - 1), resultList.size()), Math.min(limit * offset, resultList.size()));
                }
            }

            Util.flushIterator(entitlementsIterator);
        }

        SearchResponse searchResponse = new SearchResponse();
        // resultsCount is the size of the returned page, not the total number of matches.
        searchResponse.resultsCount = resultList.size();
        searchResponse.results = resultList;
        return searchResponse;
    }

    /**
     * API Call which will create new access request to IIQ for the selected user.
     *
     * @param params request data
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/createAccessRequest")
    @Operation(
            summary = "Create new accesses",
            description = "Creating new access request for the ServiceNow user",
            responses = { @ApiResponse(
                    description = "Result of the request creating",
                    content = @Content(schema = @Schema(implementation = CreateAccessRequest.class)))},
            requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = CreateAccessRequestBody.class)))
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getRequestCreateRemove (Map<String, String> params) throws GeneralException, JSONException, ParseException {

        // Jackson maps the body into CreateAccessRequestBody; the fields read below include
        // identity, action, access type and name, dates, comments, task and ticket ids, workflow
        // name and the approval list.
        ObjectMapper mapper = new ObjectMapper();
        CreateAccessRequestBody body = mapper.convertValue(params, CreateAccessRequestBody.class);

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        // The launcher defaults to the authenticated caller and is replaced below when snOpenedBy
        // resolves to an identity.
        String  snSetUpUserName = this.getAuthenticatedUser();

        // Check identityName
        if ((body.identityName!= null) && (body.identityAttributeName != null)) {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.identityName));

            Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
            if (itIdentitySearh.hasNext()) {
                Object[] valuesSearchIdentiy = itIdentitySearh.next();
                body.identityName = (String) valuesSearchIdentiy[0];
            }
        }
        // Check snOpenedBy (SNOW user)
        if ((body.snOpenedBy!= null) && (body.identityAttributeName != null)) {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.snOpenedBy));

            Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
            if (itIdentitySearh.hasNext()) {
                Object[] valuesSearchIdentiy = itIdentitySearh.next();
                snSetUpUserName = (String) valuesSearchIdentiy[0];
            }
        }

        ProvisioningPlan plan = new ProvisioningPlan();
        ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
        ProvisioningPlan.AttributeRequest attributes = new ProvisioningPlan.AttributeRequest();
        Attributes<String, Object> arguments = new Attributes<String, Object>();
        boolean assignment = false;

        // Comments travel with the attribute request only when non-empty.
        if(body.comments!=null && body.comments.length() > 0){
            arguments.put("comments", body.comments);
        }

        // An empty start date skips this block. A non-empty one must pass isValidISODateTime, or a
        // GeneralException is thrown, and OffsetDateTime.parse then also needs an offset, such as
        // a trailing Z, for the value to be read.
        if(body.startdate.length() > 0){

            if(!isValidISODateTime(body.startdate))
                throw new GeneralException("Error when trying to parse value of input param 'startdate'");

            Date startDateDt = Date.from(OffsetDateTime.parse(body.startdate).toInstant());
            // Only a start date in the future is kept as addDate; a start at or before now is
            // dropped.
            if (null != startDateDt && startDateDt.after(new Date())) {
                arguments.put("addDate", startDateDt);
                assignment = true;
            }
        }
        // The end date follows the same rules and, when in the future, becomes removeDate.
        if(body.enddate.length() > 0){

            if(!isValidISODateTime(body.enddate))
                throw new GeneralException("Error when trying to parse value of input param 'enddate'");

            Date endDateDt = Date.from(OffsetDateTime.parse(body.enddate).toInstant());
            if (null != endDateDt && endDateDt.after(new Date())) {
                arguments.put("removeDate", endDateDt);
                assignment = true;
            }
        }

        // Flag dated requests as assignments
        if (assignment){
            arguments.put("assignment", true);
        }

        // externalTaskId is the ticket-side task id; the same key is read from approval items and
        // request items by approve, reject and getPendingApprovals.
        Attributes<String, Object> accountRequestAttrs = new Attributes<String, Object>();
        // External task id for correlation and state checking
        accountRequestAttrs.put("externalTaskId", body.taskId);
        accountRequest.setArguments(accountRequestAttrs);

        // Only the exact action Add creates an add request; any other action value is treated as a
        // removal. Likewise only accessType Role is handled as a role, and everything else as an
        // entitlement.
        if(body.action.equals("Add")){
            if (body.accessType.equals("Role")){
                logger.debug("*Create Access Request for roles* ");
                // Roles are requested as a Modify on the IIQ application that adds the role name
                // to the assignedRoles attribute.
                accountRequest.setApplication("IIQ");
                accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
                attributes.setOp(ProvisioningPlan.Operation.Add);
                attributes.setName("assignedRoles");
                attributes.setValue(body.accessName);
                // Arguments are attached only when at least one of comments, addDate, removeDate
                // or assignment was set.
                if(!arguments.isEmpty()){
                    attributes.setArguments(arguments);
                }
                accountRequest.add(attributes);
                logger.debug("*Create Access Request for roles accountrequest* "+accountRequest);
            }else{
                logger.debug("*Create Access Request for entitlement* ");

                // For entitlements the target's accounts on the application are fetched and the
                // first one supplies the native identity; with several accounts the first returned
                // is used, and with none no native identity is set.
                Identity identity = context.getObjectByName(Identity.class, body.identityName);

                IdentityService identityService = new IdentityService(context);
                List<Link> links = identityService.getLinks(identity, context.getObjectByName(Application.class, body.application));

                Link link = null;
                String identityAttribute = null;
                if (links.size() > 0) {
                    link = links.get(0);
                    identityAttribute = link.getNativeIdentity();
                }

                accountRequest.setApplication(body.application);
                accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);

                if (identityAttribute != null) {
                    accountRequest.setNativeIdentity(identityAttribute);
                }

                // The entitlement is sent as attribute name and value, with the access name as
                // display value.
                attributes.setOperation(ProvisioningPlan.Operation.Add);
                attributes.setDisplayValue(body.accessName);
                attributes.setValue(body.value);
                attributes.setName(body.attribute);

                if(!arguments.isEmpty()){
                    attributes.setArguments(arguments);
                }
                accountRequest.add(attributes);

                logger.debug("*Create Access Request for entitlement accountrequest * "+accountRequest);
            }
        }else{
            if (body.accessType.equals("Role")){

                logger.debug("*Remove Access Request for roles accountrequest* ");
                // Role removal mirrors role addition with a Remove operation on assignedRoles.
                accountRequest.setApplication("IIQ");
                accountRequest.setOp(ProvisioningPlan.ObjectOperation.Modify);
                attributes.setOp(ProvisioningPlan.Operation.Remove);
                attributes.setName("assignedRoles");
                attributes.setValue(body.accessName);
                if(!arguments.isEmpty()){
                    attributes.setArguments(arguments);
                }
                accountRequest.add(attributes);

                logger.debug("*Remove Access Request for roles accountrequest* "+accountRequest);
            }else{
                logger.debug("*Remove Access Request for entitlement * ");

                // Entitlement removal resolves the account exactly like entitlement addition,
                // taking the first link on the application.
                Identity identityN = context.getObjectByName(Identity.class, body.identityName);

                IdentityService identityService = new IdentityService(context);
                List<Link> links = identityService.getLinks(identityN, context.getObjectByName(Application.class, body.application));

                Link link = null;
                String identityAttribute = null;
                if (links.size() > 0) {
                    link = links.get(0);
                    identityAttribute = link.getNativeIdentity();
                }

                accountRequest.setApplication(body.application);
                accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);

                if (identityAttribute != null) {
                    accountRequest.setNativeIdentity(identityAttribute);
                }

                attributes.setOperation(ProvisioningPlan.Operation.Remove);
                attributes.setDisplayValue(body.accessName);
                attributes.setValue(body.value);
                attributes.setName(body.attribute);

                if(!arguments.isEmpty()){
                    attributes.setArguments(arguments);
                }
                accountRequest.add(attributes);

                logger.debug("*Remove Access Request for entitlement accountrequest * "+accountRequest);
            }
        }

        // The plan carries a single account request, and its identity is the resolved internal
        // name.
        plan.add(accountRequest);
        plan.setIdentity(context.getObjectByName(Identity.class, body.identityName));

        Workflow lcmWorkflow = null;

        String sodPolicyScheme = "";
        // The policyScheme variable's initializer is read from the workflow definition; it stays
        // empty when the workflow or the variable is missing.
        lcmWorkflow = context.getObjectByName(Workflow.class, body.workflowName);
        if (lcmWorkflow != null && lcmWorkflow.getVariableDefinitions() != null) {
            List<Workflow.Variable> vars = lcmWorkflow.getVariableDefinitions();
            for(Workflow.Variable key : vars){
                if(key.getName().equals("policyScheme")){
                    sodPolicyScheme = key.getInitializer();
                    break;
                }
            }
        }

        // An interactive scheme is passed to the workflow as continue.
        if (sodPolicyScheme.equals("interactive")){
            sodPolicyScheme = "continue";
        }

        // The launcher identity must exist, since its displayable name is read without a null
        // check.
        Identity launcher = context.getObjectByName(Identity.class, snSetUpUserName);
        String launcherDisplayName = launcher.getDisplayableName();

        // These variables are handed to the workflow: target name and display name, launcher, flow
        // AccessRequest, source LCM, the plan and the policy scheme.
        Attributes<String, Object> wfArgs = new Attributes<String, Object>();
        wfArgs.put("identityName", body.identityName);
        wfArgs.put("identityDisplayName", plan.getIdentity().getDisplayableName());
        wfArgs.put("launcher", launcher.getName());
        wfArgs.put("flow", "AccessRequest");
        wfArgs.put("source", "LCM");
        wfArgs.put("plan", plan);
        wfArgs.put("policyScheme", sodPolicyScheme);

        logger.debug("*Workflow Args* "+wfArgs);

        logger.debug("Final workflowName: " + body.workflowName);

        String targetId = plan.getIdentity().getId();
        WorkflowLaunch wflaunch = new WorkflowLaunch();
        // The workflow is fetched by name again and must exist; its name is used both as workflow
        // name and as reference.
        Workflow wf = context.getObjectByName(Workflow.class, body.workflowName);
        wflaunch.setWorkflowName(wf.getName());
        wflaunch.setWorkflowRef(wf.getName());
        // The case name includes the workflow name, the target name and the current Date in its
        // default toString form.
        wflaunch.setCaseName("Run " + body.workflowName + " for: " + body.identityName + " (" + new Date() + ")");
        wflaunch.setVariables(wfArgs);

        Workflower workflower = new Workflower(context);
        // The launch runs the workflow and returns the launch result with its task result and
        // workflow context.
        WorkflowLaunch launch = workflower.launch(wflaunch);

        String taskResultId = launch.getTaskResult().getId();

        // The identity request id is read from the task result first; when absent, the executing
        // identity requests of the target are scanned for the one whose task result id matches
        // this launch, compared ignoring case.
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
                IdentityRequest iq = context.getObjectByName(IdentityRequest.class, (String)values[0]);
                if (taskResultId.equalsIgnoreCase(iq.getTaskResultId())) {
                    accessRequestId = (String)values[0];
                    break;
                }
            }
        }

        IdentityRequest ir = null;
        WorkflowContext wfcontext = launch.getWorkflowContext();
        if (launch.getTaskResult().getCompletionStatus() != null &&
                (launch.getTaskResult().getCompletionStatus() != TaskResult.CompletionStatus.Success) || ( null != accessRequestId)) {
        }

        List messages = null;
        // When the task ended in Error, its messages are added to the workflow case and returned
        // to the caller, and the request id is cleared so no identity request is updated.
        if (launch.getTaskResult().getCompletionStatus() == TaskResult.CompletionStatus.Error) {
            messages = launch.getTaskResult().getMessages();
            wfcontext.getWorkflowCase().addMessages(messages);
            accessRequestId = null;
        }

        // This message prefix is built here but is not placed in the response built below.
        String finalErrorMsg = "Failure in launchLCMProvisioning: ";
        if (accessRequestId != null) {
            // The located identity request is tagged with the ticket id from reqId, source
            // Service-Now and the launcher's display name, and requestProcessed is set to init
            // before it is saved and committed.
            ir = context.getObjectByName(IdentityRequest.class, accessRequestId);
            ir.setExternalTicketId(body.reqId);
            ir.setSource("Service-Now");
            ir.setRequesterDisplayName(launcherDisplayName);

            // STATUS CHECK SET UP
            ir.getAttributes().put("requestProcessed","init");

            context.saveObject(ir);
            context.commitTransaction();
        }

        // Errors recorded on the identity request are appended to the workflow case messages.
        if ((null != ir) && (null != wfcontext)) {
            wfcontext.getWorkflowCase().addMessages(ir.getErrors());
        }

        // Approvals already given on the ticket side are recorded against the request; the helper
        // returns at once when no identity request was found.
        addSnowApprovalsToAccessRequest(body, context, ir);
        JSONObject jo = new JSONObject();
        // identityRequestId is dropped from the JSON when null, and errors holds the task messages
        // only when the launch failed.
        jo.put("identityRequestId", accessRequestId);
        jo.put("errors", messages);

        logger.debug("*Result from request creation* "+jo.toString());

        return jo.toString();
    }


    /**
     * API Call which will create a new access request with multiple items in a batch
     * for the selected user.
     *
     * @param params request data with the list of items
     * @throws GeneralException
     */
    @POST
    @Path("/createAccessRequestWithMultipleItems")
    @Operation(
            summary = "Create a batch of new accesses",
            description = "Creating a batch of new access request for the ServiceNow user",
            responses = { @ApiResponse(
                    description = "Result of the request creating",
                    content = @Content(schema = @Schema(implementation = CreateAccessRequest.class)))},
            requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(implementation = CreateMultipleAccessRequestsBody.class)))
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createAccessRequestWithMultipleItems (Map<String, Object> params) throws GeneralException, ParseException {

        // The batch body carries shared identity, launcher, workflow and ticket fields plus an
        // items list of single-request bodies.
        ObjectMapper mapper = new ObjectMapper();
        CreateMultipleAccessRequestsBody body = mapper.convertValue(params, CreateMultipleAccessRequestsBody.class);

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        // One plan collects an account request per item, so the whole batch runs as a single
        // workflow launch and a single identity request.
        ProvisioningPlan plan = new ProvisioningPlan();

        HashMap<String, CreateAccessRequestBody> requestsMap = new HashMap<>();

        String  snSetUpUserName = this.getAuthenticatedUser();

        // Check identityName
        if ((body.identityName!= null) && (body.identityAttributeName != null)) {
            // As for a single request, identityName becomes the internal name of the first
            // identity whose attribute matches, or is kept as given.
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.identityName));

            Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
            if (itIdentitySearh.hasNext()) {
                Object[] valuesSearchIdentiy = itIdentitySearh.next();
                body.identityName = (String) valuesSearchIdentiy[0];
            }
        }

        // Check snOpenedBy (SNOW user)
        if ((body.snOpenedBy!= null) && (body.identityAttributeName != null)) {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName, body.snOpenedBy));

            Iterator<Object[]> itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "name");
            if (itIdentitySearh.hasNext()) {
                Object[] valuesSearchIdentiy = itIdentitySearh.next();
                snSetUpUserName = (String) valuesSearchIdentiy[0];
            }
        }

        for(CreateAccessRequestBody request : body.items){

            // Each item's identity name is overwritten with the resolved batch identity, so all
            // items target the same person.
            request.identityName = body.identityName;

            ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
            ProvisioningPlan.AttributeRequest attributes = new ProvisioningPlan.AttributeRequest();
            Attributes<String, Object> arguments = new Attributes<String, Object>();
            boolean assignment = false;

            // Per-item dates follow the same rules as the single request: non-empty values must be
            // valid ISO date-times, and only future dates are kept.
            if(request.startdate.length() > 0){

                if(!isValidISODateTime(request.startdate))
                    throw new GeneralException("Error when trying to parse value of input param 'startdate'");

                Date startDateDt = Date.from(OffsetDateTime.parse(request.startdate).toInstant());
                if (null != startDateDt && startDateDt.after(new Date())) {
                    arguments.put("addDate", startDateDt);
                    assignment = true;
                }
            }
            if(request.enddate.length() > 0){

                if(!isValidISODateTime(request.enddate))
                    throw new GeneralException("Error when trying to parse value of input param 'enddate'");

                Date endDateDt = Date.from(OffsetDateTime.parse(request.enddate).toInstant());
                if (null != endDateDt && endDateDt.after(new Date())) {
                    arguments.put("removeDate", endDateDt);
                    assignment = true;
                }
            }

            // Flag dated requests as assignments
            if (assignment){
                arguments.put("assignment", true);
            }

            // Comments are collected per item and attached only when non-empty.
            if(request.comments!=null && request.comments.length() > 0){
                arguments.put("comments", request.comments);
            }

            // Each account request carries its own item's externalTaskId, which keeps the batch
            // items apart for approval and state tracking.
            Attributes<String, Object> accountRequestAttrs = new Attributes<String, Object>();
            // External task id for correlation and state checking
            accountRequestAttrs.put("externalTaskId", request.taskId);
            accountRequest.setArguments(accountRequestAttrs);

            // Adding external taskId for correlation with ServiceNow
            requestsMap.put(request.taskId, request);

            // Same branching as the single request: exact Add versus removal, and Role versus
            // entitlement.
            if(request.action.equals("Add")){
                if (request.accessType.equals("Role")){
                    logger.debug("*Create Access Request for roles* ");
                    accountRequest.setApplication("IIQ");
                    accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
                    attributes.setOp(ProvisioningPlan.Operation.Add);
                    attributes.setName("assignedRoles");
                    attributes.setValue(request.accessName);
                    if(!arguments.isEmpty()){
                        attributes.setArguments(arguments);
                    }
                    accountRequest.add(attributes);
                    logger.debug("*Create Access Request for roles accountrequest* "+accountRequest);
                }else{
                    logger.debug("*Create Access Request for entitlement* ");

                    // The account on the item's application is taken from the first link of the
                    // batch identity.
                    Identity identity = context.getObjectByName(Identity.class, request.identityName);

                    IdentityService identityService = new IdentityService(context);
                    List<Link> links = identityService.getLinks(identity, context.getObjectByName(Application.class, request.application));

                    Link link = null;
                    String identityAttribute = null;
                    if (links.size() > 0) {
                        link = links.get(0);
                        identityAttribute = link.getNativeIdentity();
                    }

                    accountRequest.setApplication(request.application);
                    accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);

                    if (identityAttribute != null) {
                        accountRequest.setNativeIdentity(identityAttribute);
                    }

                    attributes.setOperation(ProvisioningPlan.Operation.Add);
                    attributes.setDisplayValue(request.accessName);
                    attributes.setValue(request.value);
                    attributes.setName(request.attribute);

                    if(!arguments.isEmpty()){
                        attributes.setArguments(arguments);
                    }
                    accountRequest.add(attributes);

                    logger.debug("*Create Access Request for entitlement accountrequest * "+accountRequest);
                }
            }else{
                // Role removal for an item uses the assignedRoles attribute with a Remove
                // operation.
                if (request.accessType.equals("Role")){

                    logger.debug("*Remove Access Request for roles accountrequest* ");
                    accountRequest.setApplication("IIQ");
                    accountRequest.setOp(ProvisioningPlan.ObjectOperation.Modify);
                    attributes.setOp(ProvisioningPlan.Operation.Remove);
                    attributes.setName("assignedRoles");
                    attributes.setValue(request.accessName);
                    if(!arguments.isEmpty()){
                        attributes.setArguments(arguments);
                    }
                    accountRequest.add(attributes);

                    logger.debug("*Remove Access Request for roles accountrequest* "+accountRequest);
                }else{
                    logger.debug("*Remove Access Request for entitlement * ");

                    // Entitlement removal for an item resolves the account the same way as
                    // addition.
                    Identity identityN = context.getObjectByName(Identity.class, request.identityName);

                    IdentityService identityService = new IdentityService(context);
                    List<Link> links = identityService.getLinks(identityN, context.getObjectByName(Application.class, request.application));

                    Link link = null;
                    String identityAttribute = null;
                    if (links.size() > 0) {
                        link = links.get(0);
                        identityAttribute = link.getNativeIdentity();
                    }

                    accountRequest.setApplication(request.application);
                    accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);

                    if (identityAttribute != null) {
                        accountRequest.setNativeIdentity(identityAttribute);
                    }

                    attributes.setOperation(ProvisioningPlan.Operation.Remove);
                    attributes.setDisplayValue(request.accessName);
                    attributes.setValue(request.value);
                    attributes.setName(request.attribute);
                    if(!arguments.isEmpty()){
                        attributes.setArguments(arguments);
                    }
                    accountRequest.add(attributes);

                    logger.debug("*Remove Access Request for entitlement accountrequest * "+accountRequest);
                }
            }

            // Each item's account request is appended to the shared plan.
            plan.add(accountRequest);
        }

        // The plan identity is the resolved batch identity.
        plan.setIdentity(context.getObjectByName(Identity.class, body.identityName));

        Workflow lcmWorkflow = null;

        String sodPolicyScheme = "";
        // The policy scheme is read from the workflow's variable definitions exactly as for a
        // single request, and interactive is rewritten as continue.
        lcmWorkflow = context.getObjectByName(Workflow.class, body.workflowName);
        if (lcmWorkflow != null && lcmWorkflow.getVariableDefinitions() != null) {
            List<Workflow.Variable> vars = lcmWorkflow.getVariableDefinitions();
            for(Workflow.Variable key : vars){
                if(key.getName().equals("policyScheme")){
                    sodPolicyScheme = key.getInitializer();
                    break;
                }
            }
        }

        if (sodPolicyScheme.equals("interactive")){
            sodPolicyScheme = "continue";
        }

        // The launcher must exist, since its name and display name are read directly.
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

        logger.debug("*Workflow Args* "+wfArgs);

        logger.debug("Final workflowName: " + body.workflowName);

        String targetId = plan.getIdentity().getId();
        WorkflowLaunch wflaunch = new WorkflowLaunch();
        Workflow wf = context.getObjectByName(Workflow.class, body.workflowName);
        wflaunch.setWorkflowName(wf.getName());
        wflaunch.setWorkflowRef(wf.getName());
        wflaunch.setCaseName("Run " + body.workflowName + " for: " + body.identityName + " (" + new Date() + ")");
        wflaunch.setVariables(wfArgs);

        Workflower workflower = new Workflower(context);
        // The batch is launched once with every account request in the plan.
        WorkflowLaunch launch = workflower.launch(wflaunch);

        String taskResultId = launch.getTaskResult().getId();

        // The identity request is located first from the task result attribute, then by scanning
        // executing requests of the target for a matching task result id.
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
                IdentityRequest iq = context.getObjectByName(IdentityRequest.class, (String)values[0]);
                if (taskResultId.equalsIgnoreCase(iq.getTaskResultId())) {
                    accessRequestId = (String)values[0];
                    break;
                }
            }
        }

        IdentityRequest ir = null;
        WorkflowContext wfcontext = launch.getWorkflowContext();
        if (launch.getTaskResult().getCompletionStatus() != null &&
                (launch.getTaskResult().getCompletionStatus() != TaskResult.CompletionStatus.Success) || ( null != accessRequestId)) {
        }

        List<Message> messages = null;
        // An Error completion copies the task messages to the case and clears the request id, so
        // the response reports errors without an id.
        if (launch.getTaskResult().getCompletionStatus() == TaskResult.CompletionStatus.Error) {
            messages = launch.getTaskResult().getMessages();
            wfcontext.getWorkflowCase().addMessages(messages);
            accessRequestId = null;
        }

        // The identity request is tagged with ticket id, source and requester display name, marked
        // requestProcessed init, then saved and committed.
        if (accessRequestId != null) {
            ir = context.getObjectByName(IdentityRequest.class, accessRequestId);
            ir.setExternalTicketId(body.reqId);
            ir.setSource("Service-Now");
            ir.setRequesterDisplayName(launcherDisplayName);

            // STATUS CHECK SET UP
            ir.getAttributes().put("requestProcessed","init");
            context.saveObject(ir);
            context.commitTransaction();
        }

        if ((null != ir) && (null != wfcontext)) {
            wfcontext.getWorkflowCase().addMessages(ir.getErrors());
        }

        // Ticket-side approvals are recorded for each item against the same identity request.
        updateSnowApprovals(body, context, ir);
        JSONObject jo = new JSONObject();
        jo.put("identityRequestId", accessRequestId);
        jo.put("errors", messages);

        logger.debug("*Result from request creation* "+jo);

        // Unlike the single-request endpoint this returns a Response whose JSON body holds
        // identityRequestId and errors.
        return Response.ok(jo.toString(), MediaType.APPLICATION_JSON).build();
    }

    /**
     * Method that handle validation of Access Request comming in form SNOW
     * <p>
     * Will execute next IIQ internal functions:
     *      - Check if user exists in IIQ
     *      - Check if requested roles are not assigned to the request target user
     *      - Check if requested entitlements are not assigned to the request target user
     *      - Run Violation Check and return results
     *
     * @param param full request json with all params inside, example:
     * {
     *     "identityName": "<identity name>",
     *     "identityAttributeName": "name",
     *     "lcmWorkflow": "SNOW Access Request - Manual Approval",
     *     "map": [
     *         {
     *             "name": "test",
     *             "type": "Role",
     *             "id": "Ne80c33d3f3411e681d43da70ee18a55"
     *         },
     *         {
     *             "type": "Entitlement",
     *             "atribute": "groups",
     *             "application": "AD",
     *             "value": "APS_test",
     *             "name": "test",
     *             "id": "Ne80c33d3f3411e681d43da70ee18a55"
     *         }
     *     ],
     *     "removeMap": [
     *         {
     *             "name": "test",
     *             "type": "Role",
     *             "id": "Ne80c33d3f3411e681d43da70ee18a55"
     *         },
     *         {
     *             "type": "Entitlement",
     *             "atribute": "groups",
     *             "application": "AD",
     *             "value": "APS_test",
     *             "name": "test",
     *             "id": "Ne80c33d3f3411e681d43da70ee18a55"
     *         }
     *     ]
     * }
     *
     * @return validation results, example:
     * {
     *     "status": "SUCCESS",
     *     "errors": [],
     *     "hasSodError": false,
     *     "sodPolicyScheme": "continue"
     * }
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/getValidation")
    @Operation(
            summary = "Validate request from ServiceNow",
            description = "Validating an access request from the ServiceNow to IIQ",
            responses = { @ApiResponse(
                    description = "Result of the validation - success or error (possible errors: IDENTITY_ERROR, ROLE_ERROR, ENTITLEMENT_ERROR, ADVANCED_POLICY_ERROR, POLICY_ERROR)",
                    content = @Content(schema = @Schema(implementation = ValidationResponse.class)))},
            requestBody = @RequestBody(required = true, description = "`map` property includes data about the requesting items, depending on the type different attributes are required", content = @Content(schema = @Schema(implementation = ValidationBody.class)))
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ValidationResponse getAddRemoveValidation(Map param) throws GeneralException, JSONException {

        // Status starts as SUCCESS and switches to ERROR as soon as any error or warning is added;
        // the response shares the errors list filled below.
        ValidationResponse validationResponse = new ValidationResponse();
        validationResponse.status = "SUCCESS";
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();
        validationResponse.errors = validationErrors;

        List<Map> removeMap = null;
        List<Map> map = null;
        String identityId = null;
        Identity identity = null;
        // identityName, identityAttributeName, lcmWorkflow, map and removeMap must all be present
        // in the body, since each is read through toString.
        String identityName = param.get("identityName").toString();
        String identityAttributeName = param.get("identityAttributeName").toString();

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        String lcmWorkflowName = param.get("lcmWorkflow").toString();
        boolean lcmIsValid = false;
        boolean lcmPolicyIsValid = true;
        Workflow lcmWorkflow = null;
        String sodPolicyScheme = "";

        // lcmIsValid becomes true only when the workflow exists and defines a non-empty
        // policyScheme. A workflow without variables or with an empty scheme sets lcmPolicyIsValid
        // to false, and a missing workflow leaves lcmIsValid false with lcmPolicyIsValid true.
        if (null != lcmWorkflowName) {
            lcmWorkflow = context.getObjectByName(Workflow.class, lcmWorkflowName);
            if (lcmWorkflow != null) {

                List<Workflow.Variable> vars = lcmWorkflow.getVariableDefinitions();
                if(vars != null){
                    for(Workflow.Variable key : vars){
                        if(key.getName().equals("policyScheme")){
                            sodPolicyScheme = key.getInitializer();
                            break;
                        }
                    }
                    if (sodPolicyScheme.isEmpty()) {
                        lcmPolicyIsValid = false;
                    }else{
                        lcmIsValid = true;
                    }
                }else{
                    lcmPolicyIsValid = false;
                }
            }
        }

        logger.debug("*Request Validation started* ");

        // The client sends false instead of a list when there are no items to add or to remove;
        // that value leaves map or removeMap null.
        if(!param.get("map").toString().equals("false")){
            map =   (List<Map>) param.get("map");
        }

        if(!param.get("removeMap").toString().equals("false")){
            removeMap =   (List<Map>) param.get("removeMap");
        }

        // The identity is located by attribute and the first match's id is kept; identityName is
        // then replaced by the internal name.
        if ((identityName != null) && (identityAttributeName != null)) {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(identityAttributeName, identityName));

            Iterator itIdentitySearh = context.search(Identity.class, qoSearchIdentity, "id");
            if (itIdentitySearh.hasNext()) {
                Object[] valuesSearchIdentiy = (Object[]) itIdentitySearh.next();
                identityId = (String) valuesSearchIdentiy[0];
            }
        }

        if (null != identityId) {
            identity = context.getObjectById(Identity.class, identityId);
            identityName = identity.getName();
        }

        // Only the first failing check is reported, in this order: unknown identity, workflow
        // without a usable policyScheme, missing workflow. Any of them skips the item checks and
        // the policy run.
        if(null == identity){

            String identityErrorMessage = "The Identity "+identityName+" is not available in BranoBex IdentityIQ. Please check with administrator...";
            ValidationError identityError = new ValidationError();
            identityError.type ="IDENTITY_ERROR";
            identityError.message = identityErrorMessage;
            validationErrors.add(identityError);
            validationResponse.status = "ERROR";

        } else if (!lcmPolicyIsValid) {
            String bpVariableErrorMessage = "The Business Process '"+lcmWorkflowName+"' you have set in your ServiceNow tenant, is not correctly set in IdentityIQ, please check your setup!";
            ValidationError workflowVariablesError = new ValidationError();
            workflowVariablesError.type ="WORKFLOW_ERROR";
            workflowVariablesError.message = bpVariableErrorMessage;
            validationErrors.add(workflowVariablesError);
            validationResponse.status = "ERROR";

        } else if (!lcmIsValid) {
            String bpErrorMessage = "The Business Process '"+lcmWorkflowName+"' you have set in your ServiceNow tenant, doesn't exist in IdentityIQ, please check your setup!";
            ValidationError workflowError = new ValidationError();
            workflowError.type ="WORKFLOW_ERROR";
            workflowError.message = bpErrorMessage;
            validationErrors.add(workflowError);
            validationResponse.status = "ERROR";

        }
        else
        {
            List idEntitList = new ArrayList();

            // Role/ Entitlement is assigned in Add Access.
            if(map != null){
                // Each add item is checked against what the identity already holds: roles by name
                // against assignedRoles, entitlements by managed attribute id.
                for ( int a = 0; a < map.size(); a++)
                {
                    String accessType = map.get(a).get("type").toString();
                    String accessName = map.get(a).get("name").toString();
                    String accessId = map.get(a).get("id").toString().trim();

                    if(accessType.equals("Role")){

                        logger.debug("* Validation if role is assigned* ");

                        QueryOptions qon = new QueryOptions();
                        qon.addFilter(Filter.eq("identity.id", identity.getId()));
                        qon.addFilter(Filter.eq("name", "assignedRoles"));
                        List<IdentityEntitlement> idRoles = context.getObjects(IdentityEntitlement.class, qon);
                        if(idRoles != null)
                        {
                            boolean assinedRoleFound = false;

                            for (IdentityEntitlement idbndl : idRoles)
                            {
                                // A role matches when the assigned value equals the requested
                                // name; the message prefers the non-blank display name and
                                // otherwise uses the value.
                                if (accessName.equals(idbndl.getValue()))
                                {

                                    String roleNameString = "";
                                    if(idbndl.getDisplayName() != null && !idbndl.getDisplayName().isEmpty() && !idbndl.getDisplayName().trim().isEmpty() ){
                                        roleNameString = idbndl.getDisplayName();
                                    }else{
                                        roleNameString = idbndl.getValue().toString();
                                    }

                                    String roleErrorMessage = "The role "+roleNameString+" you have selected is already assigned.";
                                    ValidationError roleError = new ValidationError();
                                    roleError.type ="ROLE_ERROR";
                                    roleError.message = roleErrorMessage;
                                    validationErrors.add(roleError);
                                    validationResponse.status = "ERROR";
                                    assinedRoleFound = true;
                                    logger.debug(roleErrorMessage);
                                    break;
                                }
                            }
                            if (assinedRoleFound) { continue; }
                        }
                    }else{
                        // Held entitlements are mapped to their managed attributes by value and
                        // application, and a match on the requested id produces ENTITLEMENT_ERROR.
                        QueryOptions qoe = new QueryOptions();
                        qoe.addFilter(Filter.eq("identity.name", identityName));
                        qoe.addFilter(Filter.eq("type", "Entitlement"));
                        List<IdentityEntitlement> idEntitlements = context.getObjects(IdentityEntitlement.class, qoe);
                        if (idEntitlements != null)
                        {
                            for (IdentityEntitlement idEnt : idEntitlements)
                            {
                                QueryOptions qom = new QueryOptions();
                                qom.addFilter(Filter.eq("value", idEnt.getValue()));
                                qom.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
                                List<ManagedAttribute> idenEntitlement = context.getObjects(ManagedAttribute.class, qom);
                                for (ManagedAttribute singleEnt : idenEntitlement)
                                {
                                    if(accessId.equals(singleEnt.getId()))
                                    {

                                        String displayName = this.getEntitlementDisplayNameById(context, singleEnt.getId());
                                        String entitlementErrorMessage = "The entitlement "+displayName+" you have selected is already assigned.";
                                        ValidationError entitlementError = new ValidationError();
                                        entitlementError.type ="ENTITLEMENT_ERROR";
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

            // Next, every item of the target's executing identity requests is compared with the
            // add and remove lists to catch access already pending.
            QueryOptions qoReq = new QueryOptions();
            qoReq.addFilter(Filter.eq("IdentityRequest.targetId", identity.getId()));
            qoReq.addFilter(Filter.eq("IdentityRequest.executionStatus", "executing"));
            List<IdentityRequest> idReqs = context.getObjects(IdentityRequest.class, qoReq);
            for (IdentityRequest idReq : idReqs)
            {
                List<IdentityRequestItem> reqItems = idReq.getItems();
                for (IdentityRequestItem reqItem : reqItems)
                {
                    if(map != null && map instanceof List){
                        for (int b = 0; b < map.size(); b++) {

                            String accessType = map.get(b).get("type").toString();
                            String accessName = map.get(b).get("name").toString();
                            // A pending role matches when the item value equals the requested role
                            // name and the item operation is Add; the inner loop stops at the
                            // first matching add entry for this request item.
                            if(accessType.equals("Role"))
                            {
                                if (reqItem.getValue() != null)
                                {
                                    String reqItemValue = reqItem.getValue().toString();
                                    if(null != reqItemValue && reqItemValue.equals(accessName) && reqItem.getOperation().toString().equals("Add"))
                                    {
                                        String displayName = this.getRoleDisplayNameByName(context, accessName);

                                        String pendingRoleErrorMessage = "The role "+displayName+" you have selected has already been requested in a pending access request. Access Request Id: " + idReq.getName();
                                        ValidationError roleError = new ValidationError();
                                        roleError.type ="ROLE_ERROR";
                                        roleError.message = pendingRoleErrorMessage;
                                        validationResponse.status = "ERROR";
                                        validationErrors.add(roleError);

                                        logger.debug(pendingRoleErrorMessage);

                                        break;
                                    }
                                }
                            }else{

                                // Entitlement entries carry their attribute name under the key
                                // atribute, as in the request example, along with value and
                                // application; all three and the Add operation must match the
                                // pending item.
                                String attribute = map.get(b).get("atribute").toString();
                                String value = map.get(b).get("value").toString();
                                String application = map.get(b).get("application").toString();

                                String reqItemValue = null;
                                if(reqItem.getValue() != null)
                                {
                                    reqItemValue = reqItem.getValue().toString();
                                }

                                String reqItemName = null;
                                if(reqItem.getName() != null)
                                {
                                    reqItemName = reqItem.getName();
                                }

                                if(null != reqItemValue && reqItemValue.equals(value) && null != reqItemName && reqItemName.equals(attribute) && reqItem.getApplication().equals(application) && reqItem.getOperation().toString().equals("Add"))
                                {
                                    String displayName = this.getEntitlementDisplayNameByName(context, value, application);
                                    String pendingEntitlementErrorMessage = "The entitlement "+displayName+" you have selected has already been requested in a pending access request. Access Request Id: " + idReq.getName();
                                    ValidationError entitlementError = new ValidationError();
                                    entitlementError.type ="ENTITLEMENT_ERROR";
                                    entitlementError.message = pendingEntitlementErrorMessage;
                                    validationErrors.add(entitlementError);
                                    validationResponse.status = "ERROR";
                                    logger.debug(pendingEntitlementErrorMessage);
                                    break;
                                }
                            }
                        }
                    }
                    // Remove entries are compared the same way, but against pending items whose
                    // operation is Remove.
                    if(removeMap != null && removeMap instanceof List){
                        for (int a = 0; a < removeMap.size(); a++) {
                            String accessType = removeMap.get(a).get("type").toString();
                            String accessName = removeMap.get(a).get("name").toString();
                            if(accessType.equals("Role")){

                                if (reqItem.getValue() != null){
                                    String reqItemValue = reqItem.getValue().toString();
                                    if(null != reqItemValue && reqItemValue.equals(accessName) && reqItem.getOperation().toString().equals("Remove")){

                                        String displayName = this.getRoleDisplayNameByName(context, accessName);
                                        String pendingRemoveRoleErrorMessage = "The role "+displayName+" you have selected has already been requested in a pending access removal request. Access Request Id: " + idReq.getName();
                                        ValidationError roleError = new ValidationError();
                                        roleError.type ="ROLE_ERROR";
                                        roleError.message = pendingRemoveRoleErrorMessage;
                                        validationResponse.status = "ERROR";
                                        validationErrors.add(roleError);

                                        logger.debug(pendingRemoveRoleErrorMessage);

                                        break;
                                    }
                                }
                            }else{

                                String attribute = removeMap.get(a).get("atribute").toString();
                                String value = removeMap.get(a).get("value").toString();
                                String application = removeMap.get(a).get("application").toString();

                                String reqItemValue = null;
                                if(reqItem.getValue() != null)
                                {
                                    reqItemValue = reqItem.getValue().toString();
                                }

                                String reqItemName = null;
                                if(reqItem.getName() != null)
                                {
                                    reqItemName = reqItem.getName();
                                }

                                if(null != reqItemValue && reqItemValue.equals(value) && null != reqItemName && reqItemName.equals(attribute) && reqItem.getApplication().equals(application) && reqItem.getOperation().toString().equals("Remove"))
                                {
                                    String displayName = this.getEntitlementDisplayNameByName(context, value, application);
                                    String pendingRemoveEntitlementErrorMessage = "The entitlement "+displayName+" you have selected has already been requested in a pending access removal request. Access Request Id: " + idReq.getName();
                                    ValidationError entitlementError = new ValidationError();
                                    entitlementError.type ="ENTITLEMENT_ERROR";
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

            // A plan holding every requested addition and removal is built for the identity so its
            // policy violations can be checked without provisioning.
            ProvisioningPlan plan = new ProvisioningPlan();
            plan.setIdentity(identity);

            if(map != null && map instanceof List)
            {
                for ( int c = 0; c < map.size(); c++)
                {
                    String accessType = map.get(c).get("type").toString();
                    String accessName = map.get(c).get("name").toString();

                    // Role items become Modify requests on the IIQ application for assignedRoles
                    // with an Add operation; entitlement items use the identity's first account on
                    // their application.
                    if(accessType.equals("Role")){
                        ProvisioningPlan.AccountRequest accountRequestRole = new ProvisioningPlan.AccountRequest();
                        accountRequestRole.setApplication("IIQ");
                        accountRequestRole.setOp(ProvisioningPlan.ObjectOperation.Modify);
                        ProvisioningPlan.AttributeRequest attr =  new ProvisioningPlan.AttributeRequest();
                        attr.setName("assignedRoles");
                        attr.setOp(ProvisioningPlan.Operation.Add);
                        attr.setValue(accessName);
                        accountRequestRole.add(attr);
                        plan.add(accountRequestRole);
                    }else{
                        String attribute = map.get(c).get("atribute").toString();
                        String value = map.get(c).get("value").toString();
                        String application = map.get(c).get("application").toString();

                        IdentityService identityService = new IdentityService(context);
                        List<Link> links = identityService.getLinks(identity, context.getObjectByName(Application.class, application));

                        Link link = null;
                        String identityAttribute = null;
                        if (links.size() > 0) {
                            link = links.get(0);
                            identityAttribute = link.getNativeIdentity();
                        }

                        ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();

                        accountRequest.setApplication(application);
                        accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);

                        if (identityAttribute != null) {
                            accountRequest.setNativeIdentity(identityAttribute);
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

            // Remove items mirror the add items with Remove operations.
            if(removeMap != null && removeMap instanceof List){
                for ( int a = 0; a < removeMap.size(); a++)
                {
                    String accessType = removeMap.get(a).get("type").toString();
                    String accessName = removeMap.get(a).get("name").toString();
                    if(accessType.equals("Role"))
                    {

                        ProvisioningPlan.AccountRequest accountRequestRole = new ProvisioningPlan.AccountRequest();
                        accountRequestRole.setApplication("IIQ");
                        accountRequestRole.setOp(ProvisioningPlan.ObjectOperation.Modify);
                        ProvisioningPlan.AttributeRequest attr =  new ProvisioningPlan.AttributeRequest();
                        attr.setName("assignedRoles");
                        attr.setOp(ProvisioningPlan.Operation.Remove);
                        attr.setValue(accessName);
                        accountRequestRole.add(attr);
                        plan.add(accountRequestRole);
                    }
                    else
                    {
                        String attribute = removeMap.get(a).get("atribute").toString();
                        String value = removeMap.get(a).get("value").toString();
                        String application = removeMap.get(a).get("application").toString();

                        IdentityService identityService = new IdentityService(context);
                        List<Link> links = identityService.getLinks(identity, context.getObjectByName(Application.class, application));

                        Link link = null;
                        String identityAttribute = null;
                        if (links.size() > 0) {
                            link = links.get(0);
                            identityAttribute = link.getNativeIdentity();
                        }

                        ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();

                        accountRequest.setApplication(application);
                        accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);

                        if (identityAttribute != null) {
                            accountRequest.setNativeIdentity(identityAttribute);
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

            // The plan is compiled into a provisioning project, which is passed to the workflow
            // next to the plan.
            ProvisioningProject project = provisioner.compile(plan, null);

            // The violation-review workflow receives the scheme from the business process and
            // flags that allow requests with violations, require no review comments, ignore the
            // review decision and disable optimistic provisioning.
            HashMap launchArgsMap = new HashMap();
            launchArgsMap.put("identityName", identity.getName());
            launchArgsMap.put("plan", plan);
            launchArgsMap.put("project", project);
            launchArgsMap.put("policyScheme", sodPolicyScheme);
            launchArgsMap.put("optimisticProvisioning", "false");
            launchArgsMap.put("flow", "RolesRequest");
            launchArgsMap.put("requireViolationReviewComments", "false");
            launchArgsMap.put("allowRequestsWithViolations", "true");
            launchArgsMap.put("violationReviewDecision", "ignore");

            WorkflowLaunch wflaunch = new WorkflowLaunch();
            // The workflow named Identity Request Violation Review must exist, since its name is
            // read directly.
            Workflow wf = context.getObjectByName(Workflow.class, "Identity Request Violation Review");
            wflaunch.setWorkflowName(wf.getName());
            wflaunch.setWorkflowRef(wf.getName());
            wflaunch.setVariables(launchArgsMap);

            Workflower workflower = new Workflower(context);

            WorkflowLaunch launch = workflower.launch(wflaunch);

            // The violations the workflow found are read from its context arguments; null means
            // none were reported.
            List<Map> policyViolations = (List<Map>) launch.getWorkflowContext().getArguments().get("policyViolations");

            // The scheme is returned so the caller knows whether a violation blocks the request or
            // only warns.
            validationResponse.sodPolicyScheme = sodPolicyScheme;

            if(policyViolations != null){

                for (Map policyViolation : policyViolations)
                {
                    String rightItem = null;
                    String leftItem = null;
                    // For a role SOD violation the first right and first left role names are
                    // reported. For an EntitlementSOD violation the values of the first and second
                    // entries in the entitlements list serve as the two sides, for example groups
                    // values A and B give rightItem A and leftItem B.
                    if(policyViolation.get("policyType").toString().equals("SOD"))
                    {
                        List<String> rightMap = (List<String>) policyViolation.get("rightBundles");
                        List<String> leftMap = (List<String>) policyViolation.get("leftBundles");
                        rightItem = rightMap.get(0).toString();
                        leftItem = leftMap.get(0).toString();

                    }
                    else if(policyViolation.get("policyType").toString().equals("EntitlementSOD"))
                    {
                        List<Map> rightEntMap = (List<Map>) policyViolation.get("entitlements");
                        List<Map> leftEntMap = (List<Map>) policyViolation.get("entitlements");
                        rightItem = rightEntMap.get(0).get("value").toString();
                        leftItem = leftEntMap.get(1).get("value").toString();
                    }

                    // Advanced violations always produce ADVANCED_POLICY_ERROR. Other violations
                    // depend on the scheme: fail gives POLICY_ERROR, continue or interactive gives
                    // a POLICY_WARNING with isWarning set, and any other scheme adds nothing. Both
                    // error and warning set status ERROR and hasSodError.
                    if(policyViolation.get("policyType").toString().equals("Advanced"))
                    {
                        String advancedViolationErrorMessage = "Policy Violations "+policyViolation.get("policyName")+" occured : Please remove related access from user.";
                        ValidationError advancedPolicyError = new ValidationError();
                        advancedPolicyError.type ="ADVANCED_POLICY_ERROR";
                        advancedPolicyError.message = advancedViolationErrorMessage;
                        validationErrors.add(advancedPolicyError);
                        validationResponse.status = "ERROR";
                    }
                    else if(sodPolicyScheme.equals("fail"))
                    {
                        String policyErrorMessage = "Policy Violation "+policyViolation.get("policyName")+" occured: Please remove " + rightItem + " or " + leftItem + " from user (whichever you have selected for this user).";
                        ValidationError policyError = new ValidationError();
                        policyError.type ="POLICY_ERROR";
                        policyError.message = policyErrorMessage;
                        validationErrors.add(policyError);
                        validationResponse.status = "ERROR";
                        validationResponse.hasSodError = true;
                    }
                    else if (sodPolicyScheme.equals("continue") || sodPolicyScheme.equals("interactive"))
                    {
                        String policyWarningMessage = "Policy Violation "+policyViolation.get("policyName")+" occured between " + rightItem + " and " + leftItem + ".";
                        ValidationError policyWarning = new ValidationError();
                        policyWarning.type ="POLICY_WARNING";
                        policyWarning.message = policyWarningMessage;
                        policyWarning.isWarning = true;
                        validationErrors.add(policyWarning);
                        validationResponse.status = "ERROR";
                        validationResponse.hasSodError = true;

                    }
                }
            }
        }
        return validationResponse;

    }

    /**
     * API Call which will approve access request items in IIQ.
     *
     * @param param requestId and requestedItemId inside JSON
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/approve")
    @Operation(
            summary = "Approves items",
            description = "Used in the MLA process in order to approve items",
            responses = { @ApiResponse(
                    description = "Given an identityRequestId, it will approve and retrieve comments about it.",
                    content = @Content(schema = @Schema(implementation = Approve.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Approve approve(Map param) throws GeneralException, JSONException {

        // Comments accumulate a readable log of what was approved and are returned with any error
        // text.
        Approve approval = new Approve();
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        approval.comments = "";
        // requestId is the external ticket id and must be present; an empty or missing
        // requestedItemId means every approval item of the ticket is approved.
        String requestId = param.get("requestId").toString();
        String requestedItemId = param.get("requestedItemId") != null ? param.get("requestedItemId").toString() : null;
        boolean isRequestedItem = ((null != requestedItemId) && !requestedItemId.isEmpty());

        try{
            QueryOptions queryOptionsIdentity = new QueryOptions();
            // Only identity requests tagged with this external ticket id and in Executing state
            // are processed.
            queryOptionsIdentity.add(Filter.eq("externalTicketId", requestId));
            queryOptionsIdentity.add(Filter.eq("executionStatus", "Executing"));

            List<IdentityRequest> identityRequestList = context.getObjects(IdentityRequest.class, queryOptionsIdentity);
            if(!identityRequestList.isEmpty() && identityRequestList != null){
                for (IdentityRequest identityRequest :  identityRequestList){
                    approval.comments += " Request ticket to approve: " + requestId;
                    String idRequestId = identityRequest.getName().toString();

                    QueryOptions queryOptionsWI = new QueryOptions();
                    queryOptionsWI.add(Filter.eq("identityRequestId", idRequestId));

                    List<WorkItem> workitems = context.getObjects(WorkItem.class, queryOptionsWI);

                    // Each work item is reloaded by id and the display name of its owner is used
                    // as approver and owner of each approval item.
                    for (WorkItem workitem : workitems) {
                        WorkItem item = context.getObjectById(WorkItem.class, workitem.getId());
                        ApprovalSet appSet = item.getApprovalSet();
                        Identity ownerObj = item.getOwner();
                        List<ApprovalItem> itemToApprove = appSet.getItems();

                        for (ApprovalItem appItem : itemToApprove) {
                            // With a requested item id, only the approval item whose
                            // externalTaskId matches is approved, and the work item is finished
                            // right after that item.
                            if(isRequestedItem){
                                if(appItem.getAttribute("externalTaskId").toString().equals(requestedItemId)){
                                    appItem.setApprover(ownerObj.getAttribute("displayName").toString());
                                    appItem.setOwner(ownerObj.getAttribute("displayName").toString());
                                    appItem.setState(WorkItem.State.Finished);
                                    appItem.approve();
                                    approval.comments += " External identity request ticket '" + appItem.getAttribute("externalTaskId").toString() + "' approved by the system.\n" ;
                                    Workflower wfSNApprovalFinish = new Workflower(context);
                                    wfSNApprovalFinish.finish(item);
                                }
                            }else{
                                appItem.setApprover(ownerObj.getAttribute("displayName").toString());
                                appItem.setOwner(ownerObj.getAttribute("displayName").toString());
                                appItem.setState(WorkItem.State.Finished);
                                appItem.approve();
                                approval.comments += " External identity request ticket '" + appItem.getAttribute("externalTaskId").toString() + "' approved by the system.\n" ;
                            }

                        }
                        // Without a requested item id, every approval item is approved first and
                        // the work item is then finished once.
                        if(!isRequestedItem){
                            Workflower wfSNApprovalFinish = new Workflower(context);
                            wfSNApprovalFinish.finish(item);
                        }
                    }
                }
            }else{
                approval.errors = "Failed to approve " + requestId +" - There's not an existing IdentityRequest associated with this ticket.";
            }
        }catch (Exception exception){
            String stacktrace = ExceptionUtils.getStackTrace(exception);
            approval.errors = "Failed to approve " + requestId +" : " + exception + " : stacktracer: "+ stacktrace;

        }
        return approval;
    }

    /**
     * API Call which will reject access request items in IIQ.
     *
     * @param param requestId and requestedItemId inside JSON
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/reject")
    @Operation(
            summary = "Reject items",
            description = "Used in the MLA process in order to reject items",
            responses = { @ApiResponse(
                    description = "Given an identityRequestId, it will reject and retrieve comments about it.",
                    content = @Content(schema = @Schema(implementation = Reject.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Reject reject(Map param) throws GeneralException, JSONException {

        Reject reject = new Reject();
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        reject.comments = "";
        // requestId must be present; an empty or missing requestedItemId means every approval item
        // of the ticket is rejected.
        String requestId = param.get("requestId").toString();
        String requestedItemId = param.get("requestedItemId") != null ? param.get("requestedItemId").toString() : null;
        boolean isRequestedItem = ((null != requestedItemId) && !requestedItemId.isEmpty());

        try{
            QueryOptions queryOptionsIdentity = new QueryOptions();
            // Only identity requests with this external ticket id and in Executing state are
            // processed.
            queryOptionsIdentity.add(Filter.eq("externalTicketId", requestId));
            queryOptionsIdentity.add(Filter.eq("executionStatus", "Executing"));

            List<IdentityRequest> identityRequestList = context.getObjects(IdentityRequest.class, queryOptionsIdentity);
            if(!identityRequestList.isEmpty() && identityRequestList != null){
                for (IdentityRequest identityRequest :  identityRequestList){
                    reject.comments += " Request ticket to reject: " + requestId;
                    String idRequestId = identityRequest.getName().toString();

                    QueryOptions queryOptionsWI = new QueryOptions();
                    queryOptionsWI.add(Filter.eq("identityRequestId", idRequestId));

                    List<WorkItem> workitems = context.getObjects(WorkItem.class, queryOptionsWI);

                    for (WorkItem workitem : workitems) {
                        WorkItem item = context.getObjectById(WorkItem.class, workitem.getId());
                        ApprovalSet appSet = item.getApprovalSet();
                        Identity ownerObj = item.getOwner();
                        List<ApprovalItem> itemToReject = appSet.getItems();

                        // With a requested item id, only the matching approval item is rejected
                        // and the work item is finished through Workflower.finish. Without one,
                        // every item is rejected and the work item is passed to Workflower.reject.
                        for (ApprovalItem appItem : itemToReject) {
                            if(isRequestedItem){
                                if(appItem.getAttribute("externalTaskId").toString().equals(requestedItemId)){
                                    appItem.setRejecters(ownerObj.getAttribute("displayName").toString());
                                    appItem.setOwner(ownerObj.getAttribute("displayName").toString());
                                    appItem.setState(WorkItem.State.Rejected);
                                    appItem.reject();
                                    reject.comments += " External identity request ticket '" + appItem.getAttribute("externalTaskId").toString() + "' rejected by the system.\n" ;
                                    Workflower wfSNApprovalFinish = new Workflower(context);
                                    wfSNApprovalFinish.finish(item);
                                }
                            }else{
                                appItem.setRejecters(ownerObj.getAttribute("displayName").toString());
                                appItem.setOwner(ownerObj.getAttribute("displayName").toString());
                                appItem.setState(WorkItem.State.Rejected);
                                appItem.reject();
                                reject.comments += " External identity request ticket '" + appItem.getAttribute("externalTaskId").toString() + "' rejected by the system.\n" ;
                            }

                        }

                        if(!isRequestedItem){
                            Workflower wfSNApprovalFinish = new Workflower(context);
                            wfSNApprovalFinish.reject(item);
                        }
                    }
                }
            }else{
                reject.errors = "Failed to reject " + requestId +" - There's not an existing IdentityRequest associated with this ticket.";
            }
        }catch (Exception exception){
            // Failures are returned in errors with the stack trace; the HTTP status stays normal.
            String stacktrace = ExceptionUtils.getStackTrace(exception);
            reject.errors = "Failed to reject " + requestId +" : " + exception + " : stacktracer: "+ stacktrace;

        }
        return reject;

    }

    /**
     * API Call which will fetch lists of pending approvals in IIQ for the given ticket.
     *
     * @param param requestId inside JSON
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/getPendingApprovals")
    @Operation(
            summary = "Get lists of pending approvals",
            description = "Getting lists of pending approvals and the information of each item",
            responses = { @ApiResponse(
                    description = "Lists of pending approvals",
                    content = @Content(schema = @Schema(implementation = PendingApprovals.class)))}
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public PendingApprovals getPendingApprovals(Map param) throws GeneralException, JSONException {

        PendingApprovals pendingApprovals = new PendingApprovals();
        List<PendingApprovalItem> pendingItems = new ArrayList<PendingApprovalItem>();

        BranoBexContext context = BranoBexFactory.getCurrentContext();
        // The ticket id is required; the error text starts empty and collects a note for every
        // request item that is not pending.
        String requestId = param.get("requestId").toString();
        pendingApprovals.error = "";

        QueryOptions queryOptionsIdentity = new QueryOptions();
        // Every identity request carrying this external ticket id is searched, regardless of
        // execution state.
        queryOptionsIdentity.add(Filter.eq("externalTicketId", requestId));

        Iterator<IdentityRequest> identityRequestList = context.search(IdentityRequest.class, queryOptionsIdentity);

        try{
            while (identityRequestList.hasNext()){
                IdentityRequest identityRequest =  identityRequestList.next();

                    String idRequestId = identityRequest.getName().toString();
                    List<IdentityRequestItem> requestItemList = identityRequest.getItems();

                    QueryOptions queryOptions = new QueryOptions();
                    queryOptions.add(Filter.eq("identityRequestId", idRequestId));
                    // One work-item iterator is opened per identity request and shared by all its
                    // request items, so the approval entries are gathered on the first Pending
                    // item; later Pending items of the same request find the iterator already
                    // consumed.
                    Iterator<WorkItem> workitems = context.search(WorkItem.class, queryOptions);

                    for (IdentityRequestItem idRequestItem : requestItemList){
                        // Only request items in Pending provisioning state lead to approval
                        // entries; the others add a message naming their externalTaskId and
                        // current state.
                        if (idRequestItem.getProvisioningState().toString().equals("Pending")){

                            while (workitems.hasNext()) {
                                WorkItem item = workitems.next();
                                ApprovalSet appSet = item.getApprovalSet();
                                Identity ownerObj = item.getOwner();
                                List<ApprovalItem> itemToApprove = appSet.getItems();

                                for (ApprovalItem appItem : itemToApprove) {
                                    PendingApprovalItem pendingApprovalItem = new PendingApprovalItem();
                                    // Each approval item yields one entry; approvalItemId holds
                                    // the work item's identityRequestId attribute and the approver
                                    // is the owner's display name.
                                    pendingApprovalItem.approvalItemId = item.getAttribute("identityRequestId").toString();
                                    pendingApprovalItem.displayValue = appItem.getDisplayValue();
                                    pendingApprovalItem.requested_for = item.getAttribute("identityDisplayName").toString();
                                    pendingApprovalItem.approver = ownerObj.getAttribute("displayName").toString();

                                    // The state is copied from the request item whose
                                    // externalTaskId equals the approval item's; with no match the
                                    // state stays unset.
                                    for (IdentityRequestItem requestItem : requestItemList){
                                        if (appItem.getAttribute("externalTaskId").toString().equals(requestItem.getAttribute("externalTaskId").toString())){
                                            pendingApprovalItem.state = requestItem.getProvisioningState().toString();
                                        }
                                    }

                                    pendingItems.add(pendingApprovalItem);
                                }
                            }
                        }else{
                            pendingApprovals.error += " The ticket " + idRequestItem.getAttribute("externalTaskId").toString() +" is not in the pending state. It is on the '" + idRequestItem.getProvisioningState().toString() + "' state. \n";
                        }
                    }
                    // Each request's work-item iterator is flushed before moving to the next
                    // request.
                    Util.flushIterator(workitems);
            }

            pendingApprovals.resultsCount = pendingItems.size();
            pendingApprovals.approvalItems = pendingItems;

        }catch (Exception exception){

            String stacktrace = ExceptionUtils.getStackTrace(exception);
            // A failure replaces the error text with the exception and its stack trace, and the
            // counts set before the failure are not filled in.
            pendingApprovals.error = "Failed to get pending approval list: " + exception +"stacktracer: "+ stacktrace;

        }

        return pendingApprovals;

    }


    /**
     * API Call to create AuditEvents in IIQ from ServiceNow
     *
     * @param auditEventsBody list of audit events to record
     * @throws GeneralException
     * @throws JSONException
     */
    @POST
    @Path("/auditEvent")
    @Operation(
            summary = "Create AuditEvent in IIQ from ServiceNow",
            description = "Create AuditEvent in IIQ from ServiceNow",
            responses = { @ApiResponse(
                    description = "Response with 200 if event was created, or error message if not",
                    content = @Content(schema = @Schema(implementation = AuditEvent.class)))},
            requestBody = @RequestBody(required = true, description = "Request contains all params needed to log: user, action(approve or reject), req number, reason", content = @Content(schema = @Schema(implementation = AuditEvent.class)))
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response auditEvent(List<Map> auditEventsBody) throws GeneralException, JSONException {

        BranoBexContext context = BranoBexFactory.getCurrentContext();
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Each list element is converted to the request AuditEvent model and recorded only
            // when its action is non-empty and enabled for auditing in Auditor; others are skipped
            // without notice.
            if(!Util.isEmpty(auditEventsBody)) {
                for(Map<String, Object> auditEventMap : auditEventsBody) {
                    AuditEvent auditEvent =  mapper.convertValue(auditEventMap, branobex.rest.model.AuditEvent.class);
                    String action = auditEvent.getAction();
                    if (Util.isNotNullOrEmpty(action) && Auditor.isEnabled(action)) {
                        branobex.object.AuditEvent event = new branobex.object.AuditEvent();
                        event.setAction(action);
                        event.setTarget(auditEvent.getTarget());
                        event.setInterface(auditEvent.getEventInterface());
                        event.setClientHost(auditEvent.getClientHost());
                        event.setApplication(auditEvent.getApplication());
                        event.setInstance(auditEvent.getInstance());
                        // The free-form attribute map is copied into an Attributes object; a null
                        // or empty map gives an empty one.
                        event.setAttributes(this.convertMapToAttributes(auditEvent.getAttributes()));
                        event.setAttributeName(auditEvent.getAttributeName());
                        event.setAttributeValue(auditEvent.getAttributeValue());
                        event.setAccountName(auditEvent.getAccountName());
                        // Server host and source are set only when non-empty, so otherwise the
                        // event keeps whatever values it had on creation.
                        if(Util.isNotNullOrEmpty(auditEvent.getServerHost())) {
                            event.setServerHost(auditEvent.getServerHost());
                        }
                        if(Util.isNotNullOrEmpty(auditEvent.getSource())) {
                            event.setSource(auditEvent.getSource());
                        }
                        Auditor.log(event);
                        // Each event is committed on its own, so events logged before a later
                        // failure remain recorded.
                        context.commitTransaction();
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop and returns status 500 with the exception message as the
            // body.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage()).build();
        }

        // The success message is returned even when every event was skipped because its action was
        // empty or disabled.
        return Response.ok("The audit event successfully recorded into IdentityIQ").build();
    }

    private branobex.object.Attributes<String,Object> convertMapToAttributes(Map<String,Object> attributesMap) {
        // Copies each entry into a new Attributes map; a null or empty input yields an empty map,
        // never null.
        Attributes<String, Object> attributes = new Attributes<String, Object>();
        if (!Util.isEmpty(attributesMap)) {
            for (Map.Entry<String, Object> attr : attributesMap.entrySet()) {
                attributes.put(attr.getKey(), attr.getValue());
            }
        }

        return attributes;
    }


    private String getRoleDisplayNameByName(BranoBexContext context, String name) throws GeneralException {
        // Returns the display name of the first role with this name, falling back to the name, and
        // an empty string when no role matches.
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("name", name));
        List<Bundle> rolesResult = context.getObjects(Bundle.class, queryOptions);
        Iterator iterator = rolesResult.iterator();
        while (iterator.hasNext()) {
            Bundle roleItem = (Bundle)iterator.next();
            return roleItem.getDisplayName() != null ? roleItem.getDisplayName() : roleItem.getName();
        }
        return "";
    }

    private String getEntitlementDisplayNameById(BranoBexContext context, String id) throws GeneralException {
        // Looks the managed attribute up by id and returns its display name, or its name when that
        // is null, or an empty string when none exists.
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("id", id));
        List<ManagedAttribute> entitlementsResult = context.getObjects(ManagedAttribute.class, queryOptions);
        Iterator iterator = entitlementsResult.iterator();
        while (iterator.hasNext()) {
            ManagedAttribute item = (ManagedAttribute)iterator.next();
            return item.getDisplayName() != null ? item.getDisplayName() : item.getName();
        }
        return "";
    }

    private String getEntitlementDisplayNameByName(BranoBexContext context, String name, String applicationName) throws GeneralException{
        // Matches on value and application name and returns the first result's display name, or
        // its name, or an empty string.
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("ManagedAttribute.value", name));
        queryOptions.addFilter(Filter.eq("ManagedAttribute.application.name", applicationName));
        List<ManagedAttribute> entitlementsResult = context.getObjects(ManagedAttribute.class, queryOptions);
        Iterator iterator = entitlementsResult.iterator();
        while (iterator.hasNext()) {
            ManagedAttribute item = (ManagedAttribute)iterator.next();
            return item.getDisplayName() != null ? item.getDisplayName() : item.getName();
        }
        return "";
    }

    private String getAuthenticatedUser(){

        // The identity name attribute set on the request is preferred and the OAuth identity name
        // attribute is the fallback; one of the two must be present, since the result is converted
        // with toString.
        Object attribute = this.request.getAttribute("branobex.rest.identityName") == null ? this.request.getAttribute("branobex.oauth.identityName") : this.request.getAttribute("branobex.rest.identityName");
        return attribute.toString();
    }

    private boolean isValidISODateTime(String date) {
        // ISO_DATE_TIME accepts a date and time with a T separator, with or without an offset such
        // as Z or +01:00; a date alone or any other text returns false.
        try {
            DateTimeFormatter.ISO_DATE_TIME.parse(date);
        } catch (DateTimeParseException e) {
            return false;
        }
        return true;
    }

    private Filter.MatchMode getMatchMode(String matchModeString){
        // Only the full strings Filter.MatchMode.START, Filter.MatchMode.END and
        // Filter.MatchMode.EXACT are recognised; any other text, including START alone, falls back
        // to ANYWHERE.
        if(matchModeString.equals("Filter.MatchMode.START")){
            return Filter.MatchMode.START;
        } else if(matchModeString.equals("Filter.MatchMode.END")){
            return Filter.MatchMode.END;
        }else if(matchModeString.equals("Filter.MatchMode.EXACT")){
            return Filter.MatchMode.EXACT;
        }else{
            return Filter.MatchMode.ANYWHERE;
        }
    }


    private void updateSnowApprovals(CreateMultipleAccessRequestsBody body, BranoBexContext context, IdentityRequest identityRequest) {
        logger.debug("Create multiple access request body "+body);
        // Each batch item is processed against the same identity request, so all their approval
        // summaries end up on that one request.
        for (CreateAccessRequestBody accessRequestBody : body.items) {
            addSnowApprovalsToAccessRequest(accessRequestBody, context, identityRequest);
        }
    }


    private void addSnowApprovalsToAccessRequest(CreateAccessRequestBody body, BranoBexContext context, IdentityRequest identityRequest) {

        logger.debug("Create access request body "+body);

        // Nothing is recorded when no identity request was found or the approval list is empty;
        // snApprovalInfo must not be null.
        if (identityRequest == null) {
            return;
        }

        if (body.snApprovalInfo.isEmpty()) {
            logger.info("No approvals are present for access request " + identityRequest.getName());
            return;
        }

        Identity targetIdentity = null;
        Identity requester = null;

        try {
            // The target is looked up by internal name and the requester by snOpenedBy using the
            // caller's attribute name; either may come back null, which is checked per approval
            // below.
            targetIdentity = getIdentity(body.identityName, "name");
            requester = getIdentity(body.snOpenedBy, body.identityAttributeName);
        } catch (GeneralException e) {
            logger.error("Requested identity " + body.identityName + " not found in IIQ", e);
            logger.warn("Skipping creating approval summary as " + body.identityName + " is missing in IIQ ");
            return;
        }

        // New summaries are appended to the request's existing approval summaries, or to a new
        // list when it has none.
        List<WorkflowSummary.ApprovalSummary> approvalSummaries = identityRequest.getApprovalSummaries();

        if (approvalSummaries == null) {
            approvalSummaries = new ArrayList<WorkflowSummary.ApprovalSummary>();
        }

        for (SnApproval snApproval : body.snApprovalInfo) {

            // Only approvals marked exactly yes are recorded; empty or other values are skipped.
            if (snApproval.isApprovedInSN.isEmpty() || !snApproval.isApprovedInSN.equals("yes")) {
                logger.debug("Skipping creating approval summary for " + snApproval.snApprover + " as it is whether not approved or no longer needed");
                continue;
            }

            Identity approver = null;

            try {
                approver = getIdentity(snApproval.snApprover, body.identityAttributeName);
            } catch (GeneralException e) {
                logger.error("Requested identity " + body.identityName + " not found in IIQ", e);
                logger.warn("Skipping creating approval summary as " + body.identityName + " is missing in IIQ ");
                // A lookup failure for the approver stops processing of every remaining approval,
                // while a null approver only skips this one.
                break;
            }

            if (targetIdentity == null || requester == null || approver == null) {
                logger.warn("Skipping creating approval summary as required \"target identity\"/ \"requester identity\"/ \"approver identity\" is missing in IIQ ");
                continue;
            }

            Date snApprovalStartDt = null;
            Date snApprovalEndDt = null;

            // Approval dates must be in yyyy-MM-dd HH:mm:ss form and are read as UTC; a null date
            // leaves that summary date unset.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (snApproval.snApprovalStartDate != null) {
                try {
                    snApprovalStartDt = sf.parse(snApproval.snApprovalStartDate);
                } catch (ParseException e) {
                    logger.error("Error occurred while parsing ServiceNow approval start date", e);
                    logger.warn("Skipping creating approval summary as ServiceNow approval start date " + snApproval.snApprovalStartDate + " is not valid");
                    // An unparsable start or end date stops processing of the remaining approvals;
                    // summaries gathered so far are still saved at the end.
                    break;
                }
            }

            if (snApproval.snApprovalEndDate != null) {
                try {
                    snApprovalEndDt = sf.parse(snApproval.snApprovalEndDate);
                } catch (ParseException e) {
                    logger.error("Error occurred while parsing ServiceNow approval end date", e);
                    logger.warn("Skipping creating approval summary as ServiceNow approval end date " + snApproval.snApprovalEndDate + " is not valid");
                    break;
                }
            }

            String description = null;

            // The description needs either the task id or the identity name; when both are empty,
            // processing of the remaining approvals stops.
            if (!body.taskId.isEmpty() || !body.identityName.isEmpty()) {
                description = "ServiceNow Catalog Approval - RITM : " + body.taskId + " - Account Changes for User: " + body.identityName;
            } else {
                logger.warn("Skipping creating approval summary as ServiceNow approval description is not available ");
                break;
            }

            try {
                logger.debug("creating work-item for ServiceNow approval " + approver.getName());
                // The work item represents an approval already given on the ticket side: it is
                // owned by the approver, targets the identity, is handled by Workflower and is
                // linked to the identity request through its reference name.
                WorkItem workItem = new WorkItem();

                workItem.setType(WorkItem.Type.Approval);
                workItem.setOwner(approver);
                workItem.setRequester(requester);
                Sequencer sequencer = new Sequencer();
                // The work item name comes from the Sequencer and is later used to reload the
                // saved item.
                workItem.setName(sequencer.generateId(context, workItem));
                workItem.setRenderer("lcmWorkItemRenderer.xhtml");
                workItem.setLevel(WorkItem.Level.Normal);
                workItem.setTarget(targetIdentity);
                workItem.setTargetClass(Identity.class.getName());
                workItem.setDescription(description);
                workItem.setHandler("branobex.api.Workflower");
                workItem.setIdentityRequestId(identityRequest.getReferenceName());

                Attributes attributes = new Attributes();
                workItem.setAttributes(attributes);

                ApprovalSet approvalSet = new ApprovalSet();
                ApprovalItem approvalItem = new ApprovalItem();

                // The single approval item carries the action, application, target name and a
                // value made of access type and access name, for example Role Finance;
                // externalTaskId links it to the ticket task.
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

                // The work item is saved in its own transaction so it can be read back by name
                // before it is finished.
                context.startTransaction();
                context.saveObject(workItem);
                context.commitTransaction();
                logger.debug("work-item with name " + workItem.getName() + " created successfully for ServiceNow approval " + approver.getName());

                WorkItem createdWorkItem = context.getObjectByName(WorkItem.class, workItem.getName());

                // approve work-item
                logger.debug("Approving workitem " + workItem.getName());
                Approve approval = new Approve();
                // The in-memory approval item is approved after saving, and the reloaded work item
                // is then finished through Workflower.
                approvalItem.approve();
                logger.debug("Workitem " + workItem.getName() + " approved successfully");

                if (!snApproval.snApprovalComments.isEmpty()) {
                    approval.comments += snApproval.snApprovalComments;
                }

                Workflower wfSNApprovalFinish = new Workflower(context);
                wfSNApprovalFinish.finish(createdWorkItem);

                logger.debug("adding approval summary for workitem " + workItem.getName() + " in list");
                // add approval summary
                WorkflowSummary.ApprovalSummary approvalSummary = new WorkflowSummary.ApprovalSummary();

                // The summary records the approver as owner and completer, the finished state, the
                // ticket-side start and end dates and the work item's approval set.
                approvalSummary.setOwner(approver.getName());
                approvalSummary.setRequest(description);
                approvalSummary.setWorkItemId(createdWorkItem.getId());
                approvalSummary.setWorkItemType(workItem.getType());
                approvalSummary.setCompleter(approver.getName());
                approvalSummary.setState(WorkItem.State.Finished);
                approvalSummary.setStartDate(snApprovalStartDt);
                approvalSummary.setEndDate(snApprovalEndDt);
                approvalSummary.setApprovalSet(workItem.getApprovalSet());

                List<Comment> comments = new ArrayList<Comment>();
                // A comment is attached only when the ticket side provided approval comments,
                // attributed to the approver value as sent.
                if (!snApproval.snApprovalComments.isEmpty()) {
                    comments.add(new Comment(snApproval.snApprovalComments, snApproval.snApprover));
                    approvalSummary.setComments(comments);
                }

                approvalSummaries.add(approvalSummary);

            } catch (GeneralException e) {
                logger.error("Failed to create and approve workitem", e);
            }
        }

        // The combined list is stored under approvalSummaries on the identity request, then saved
        // and committed; a failure here is only logged.
        if (!approvalSummaries.isEmpty()) {
            try {
                logger.debug("Adding approval summary to access request " + identityRequest.getName());
                identityRequest.setAttribute("approvalSummaries", approvalSummaries);
                context.saveObject(identityRequest);
                context.commitTransaction();
                logger.debug("Approval summary added to access request " + identityRequest.getName() + " successfully");
            } catch (GeneralException e) {
                logger.error("Failed to add approval summary to access request " + identityRequest.getName(), e);
            }
        }
    }

    private Identity getIdentity(String identityAttributeValue, String identityAttributeName) throws GeneralException {

        logger.debug("Fetching identity with identityAttributeValue=" + identityAttributeValue + " and identityAttributeName =" + identityAttributeName);

        Identity identity = null;

        if (Util.isNotNullOrEmpty(identityAttributeValue) && Util.isNotNullOrEmpty(identityAttributeName)) {
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            QueryOptions queryOptions = new QueryOptions();
            queryOptions.addFilter(Filter.eq(identityAttributeName, identityAttributeValue));
            Iterator iterator = context.search(Identity.class, queryOptions);

            while (iterator.hasNext()) {
                identity = (Identity) iterator.next();
                break;
            }
        } else {
            logger.warn("Invalid identity attribute name " + identityAttributeName + " or Invalid identity attribute value " + identityAttributeValue);
        }
        return identity;
    }
}
