/*
 * Exposes a JAX-RS resource under the Custom path that lets an external client browse requestable
 * roles and entitlements, check a proposed change, and file add or remove access requests for
 * BranoBex identities. Most endpoints build QueryOptions filters, run them through the
 * BranoBexContext returned by BranoBexFactory.getCurrentContext(), and return org.json text. The
 * create endpoints turn the body into a ProvisioningPlan, launch a named workflow through
 * Workflower, find the IdentityRequest it produced, stamp it with the external ticket data and,
 * when asked, call executeAutoApprovalFlow to approve the resulting work items. The caller's
 * identity comes from request attributes through getAuthenticatedUser.
 */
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
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

import branobex.api.IdentityService;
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
import branobex.object.TaskResult;
import branobex.object.WorkItem;
import branobex.object.Workflow;
import branobex.object.WorkflowLaunch;
import branobex.rest.model.AccessList;
import branobex.rest.model.AccessListBody;
import branobex.rest.model.ApplicationNameList;
import branobex.rest.model.AutoApprovalWorkflowConfig;
import branobex.rest.model.ConfigurationResponse;
import branobex.rest.model.CreateAccessRequest;
import branobex.rest.model.CreateAccessRequestBody;
import branobex.rest.model.CreateMultipleAccessRequestsBody;
import branobex.rest.model.EntitlementOwnerList;
import branobex.rest.model.FilterList;
import branobex.rest.model.RoleDetails;
import branobex.rest.model.RoleDetailsBody;
import branobex.rest.model.Validation;
import branobex.rest.model.ValidationBody;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;
import branobex.web.modeler.RoleUtil;
import branobex.workflow.WorkflowContext;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(
        name="bearerAuth",
        type= SecuritySchemeType.HTTP,
        scheme="bearer",
        description="Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token"
)
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {
    /**
     * Shared static logger; every trace in this class goes through debug, so nothing appears
     * unless debug logging is enabled for this class name. Exceptions caught below are also
     * printed to standard error with printStackTrace.
     */
    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);
    @Parameter(hidden = true)
    private String authnUsername;
    @Parameter(hidden = true)
    private String authnPassword;

    /**
     * Returns a fixed string without touching the BranoBex context, so a successful reply shows
     * only that this resource answered, not that identity data can be read.
     */
    @GET
    @Path("/Ping")
    @Operation(
            summary = "Ping request to IIQ",
            description = "Checking an IIQ health status",
            responses = {
                    @ApiResponse(
                            description = "Service is ok",
                            content = @Content(examples = @ExampleObject(value = "Ping from IIQ"))
                    )
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    public String getPing() throws GeneralException {
        return "Ping from IIQ";
    }

    /**
     * Reads roleName from the body, loads the Bundle with that name and asks
     * RoleUtil.getAllSimpleEntitlements for its flattened entitlement rows, rendered for en_US in
     * a fixed zone and for the caller's own Identity. Each row becomes a JSON object with six
     * fixed keys; org.json leaves out a key whose value is null. A missing or unknown role name,
     * or a role with no rows, yields the text [].
     */
    @POST
    @Path("/getRoleDetails")
    @Operation(
            summary = "Get role details",
            description = "Getting details of the role by details",
            responses = {
                    @ApiResponse(
                            description = "Details of the role",
                            content = @Content(schema = @Schema(implementation = RoleDetails.class))
                    )
            },
            requestBody = @RequestBody(
                    required = true,
                    content = @Content(schema = @Schema(implementation = RoleDetailsBody.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getRoleEntDetails(Map<String, String> param) throws GeneralException, JSONException{
        String name = param.get("roleName");
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        List<JSONObject> items = new ArrayList<JSONObject>();
        List <Map<String, Object>> entDetails = null;

        // A null Bundle leaves entDetails null, so the copy loop below is skipped and the empty
        // list is returned.
        Bundle b = context.getObjectByName(Bundle.class, name);
        if (null != b){
            // The caller's Identity is looked up by the name getAuthenticatedUser returns and
            // passed as the viewer; locale and zone are fixed rather than taken from the request.
            entDetails = RoleUtil.getAllSimpleEntitlements(b, context, new Locale("en", "US"),TimeZone.getTimeZone("IST"),context.getObjectByName(Identity.class,getAuthenticatedUser()));
        }
        if (null != entDetails && !entDetails.isEmpty()){
            // Rows are raw Maps, so only the six listed keys are copied; any other key RoleUtil
            // puts in a row is not sent.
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
        // List.toString joins each JSONObject's own JSON text inside brackets with comma and
        // space, which is still a valid JSON array, e.g. [{"roleName":"R1","value":"v1"}, {...}].
        return items.toString();
    }

    /**
     * Returns the distinct names of applications that have at least one requestable
     * ManagedAttribute, as {"applicationList":["AppA","AppB"]}. With no requestable entitlements
     * the list is empty and serializes as []. An application with only non-requestable
     * entitlements does not appear.
     */
    @POST
    @Path("/getApplicationList")
    @Operation(
            summary = "Get IIQ applications' names",
            description = "Getting all list of requestable IIQ applications' names",
            responses = {
                    @ApiResponse(
                            description = "List of the applications' names",
                            content = @Content(schema = @Schema(implementation = ApplicationNameList.class))
                    )
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getApplicationList()throws GeneralException, JSONException
    {
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        JSONObject joAppList = new JSONObject();

        List<String> applicationList = new ArrayList<String>();
        Iterator iterator = null;
        QueryOptions qor = new QueryOptions();
        List<QueryOptions.Ordering> orderings = new ArrayList<QueryOptions.Ordering>();
        QueryOptions.Ordering o = new QueryOptions.Ordering("application.name", true);
        orderings.add(o);
        qor.setOrderings(orderings);
        // Distinct is needed because many entitlements share one application; without it each name
        // would repeat once per requestable entitlement.
        qor.setDistinct(true);
        qor.addFilter(Filter.eq("requestable", true));
        // The third argument is the single projected property, so each row is an Object[] of
        // length one holding the application name.
        iterator = context.search(ManagedAttribute.class, qor, "application.name");
        while (iterator.hasNext()) {
            Object[] values = (Object[]) iterator.next();
            String appName = (String) values[0];
            applicationList.add(appName);
        }
        // Called after every row has been read.
        Util.flushIterator(iterator);
        joAppList.put("applicationList",applicationList);
        return joAppList.toString();
    }

    /**
     * Builds one owner list from two sources: owners of requestable entitlements first, then
     * owners of any role not already listed. Both queries skip rows with no owner and rows owned
     * by the caller, so the caller is never offered as an owner. Output is
     * {"entOwnerList":[{"identityName":...,"identityDisplayName":...}, ...]}.
     */
    @POST
    @Path("/getEntitlementOwner")
    @Operation(
            summary = "Get entitlements and their owners",
            description = "Getting all list of entitlements names and their owners",
            responses = {
                    @ApiResponse(
                            description = "List of the entitlements and their owners",
                            content = @Content(schema = @Schema(implementation = EntitlementOwnerList.class))
                    )
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getEntitlementOwner()throws GeneralException, JSONException
    {
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        JSONObject joOwnerList = new JSONObject();
        Iterator iterator = null;
        QueryOptions qor = new QueryOptions();
        List<QueryOptions.Ordering> orderings = new ArrayList<QueryOptions.Ordering>();
        // Ordering by owner display name applies to both queries, since qor1 reuses the same
        // orderings list.
        QueryOptions.Ordering o = new QueryOptions.Ordering("owner.displayName", true);
        orderings.add(o);
        qor.setOrderings(orderings);
        qor.setDistinct(true);
        qor.addFilter(Filter.eq("requestable", true));
        qor.addFilter(Filter.notnull("owner"));
        // getAuthenticatedUser is evaluated here, so a request without either identity attribute
        // throws before any query runs.
        qor.addFilter(Filter.ne("owner.name",getAuthenticatedUser()));
        List<Map<String, String>> ownerList = new ArrayList<Map<String, String>>();
        List<String> entOwnerList = new ArrayList<String>();
        // The projection list is shared by both searches, so values[0] is always the owner name
        // and values[1] the owner display name.
        List<String> attributes= new ArrayList<String>();
        attributes.add("owner.name");
        attributes.add("owner.displayName");
        // Distinct over the two projected owner columns gives one row per owner, however many
        // entitlements that owner holds.
        iterator = context.search(ManagedAttribute.class, qor, attributes);
        while (iterator.hasNext()) {
            Object[] values = (Object[]) iterator.next();
            String ownerName = (String) values[0];
            String ownerDisplayName = (String) values[1];
            Map<String,String> ownerMap = new HashMap<String,String>();
            ownerMap.put("identityName",ownerName);
            ownerMap.put("identityDisplayName",ownerDisplayName);
            ownerList.add(ownerMap);
            // entOwnerList keeps only the names so the role pass can test membership without
            // comparing maps.
            entOwnerList.add(ownerName);
        }
        Util.flushIterator(iterator);

        QueryOptions qor1 = new QueryOptions();
        // Unlike the entitlement query this one has no requestable filter, so owners of any role
        // count.
        qor1.setOrderings(orderings);
        qor1.setDistinct(true);
        qor1.addFilter(Filter.notnull("owner"));
        qor1.addFilter(Filter.ne("owner.name",getAuthenticatedUser()));
        iterator = context.search(Bundle.class, qor1, attributes);
        while (iterator.hasNext()) {
            Object[] values = (Object[]) iterator.next();
            String ownerName = (String) values[0];
            String ownerDisplayName = (String) values[1];
            // Only entitlement owners are in entOwnerList, so a person who owns both kinds appears
            // once, at the entitlement position. E.g. entitlement owners u1 and role owners u1, u2
            // give u1 then u2. The role pass relies on its own distinct query to avoid repeats
            // among roles.
            if(!entOwnerList.contains(ownerName)){
                Map<String,String> ownerMap = new HashMap<String,String>();
                ownerMap.put("identityName",ownerName);
                ownerMap.put("identityDisplayName",ownerDisplayName);
                ownerList.add(ownerMap);
            }
        }
        Util.flushIterator(iterator);
        joOwnerList.put("entOwnerList",ownerList);
        return joOwnerList.toString();
    }

    /**
     * Calls getApplicationList and getEntitlementOwner directly and stores their returned strings
     * as string values, not nested objects, so clients must parse joAppList and joEntOwnerList a
     * second time. Shape:
     * {"filterList":{"joAppList":"{\"applicationList\":[...]}","joEntOwnerList":"{\"entOwnerList\":[...]}"}}.
     */
    @POST
    @Path("/getFilterLists")
    @Operation(
            summary = "Get lists for filters",
            description = "Getting lists of applications' names and entitlements with their owners for filtering",
            responses = {
                    @ApiResponse(
                            description = "Lists for filtering (NOTE: `joAppList` and `joEntOwnerList` values are JSON encoded)",
                            content = @Content(schema = @Schema(implementation = FilterList.class))
                    )
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getFilterLists()throws GeneralException, JSONException
    {
        logger.debug("****Inside filter list method****");
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        JSONObject joFilterList = new JSONObject();
        JSONObject joFilterLists = new JSONObject();
        // Both helpers run their own queries and fetch their own context; a GeneralException from
        // either propagates out of this endpoint.
        joFilterList.put("joAppList",this.getApplicationList());
        joFilterList.put("joEntOwnerList",this.getEntitlementOwner());
        joFilterLists.put("filterList",joFilterList);
        return joFilterLists.toString();
    }

    /**
     * Exposes one setting from the context configuration under the same key, enableRoleSunAssign.
     * When the setting is absent its value is null, org.json omits the key, and the reply is {}.
     */
    @POST
    @Path("/getConfiguration")
    @Operation(
            summary = "Get configuration info",
            description = "Get IdentityIQ configuration options",
            responses = {
                    @ApiResponse(
                            description = "Get IdentityIQ configuration options",
                            content = @Content(schema = @Schema(implementation = ConfigurationResponse.class))
                    )
            }
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getConfiguration()throws GeneralException, JSONException
    {
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        JSONObject response = new JSONObject();
        response.put("enableRoleSunAssign", context.getConfiguration().get("enableRoleSunAssign"));
        return response.toString();
    }

    /**
     * Serves both the add and remove pickers. identityName with identityAttributeName picks the
     * target; identitySize "1" selects single-identity mode; calledFrom "add" in any case chooses
     * add mode and any other value remove mode. basicFilter and the filterAddAccess* keys narrow
     * the catalogue; removeFilter and filterRemoveAccessApplication narrow held access. Any other
     * identitySize means several targets: catalogue search only, without pruning. The reply is
     * {"accessList":{"Add":[...],"Remove":[...]}} plus msg when the identity is unknown.
     */
    @POST
    @Path("/getAccessList")
    @Operation(
            summary = "Get list of accesses",
            description = "Getting an list of available accesses based on the filters",
            responses = {
                    @ApiResponse(
                            description = "List of available accesses",
                            content = @Content(schema = @Schema(implementation = AccessList.class))
                    )
            },
            requestBody = @RequestBody(
                    required = true,
                    content = @Content(schema = @Schema(implementation = AccessListBody.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getRemoveAccessList(Map<String, String> param) throws GeneralException, JSONException{
        String identityId = null;
        Identity identity = null;
        String identityName = param.get("identityName");
        String identityAttributeName = param.get("identityAttributeName");
        String filter = param.get("basicFilter");
        String snAppList = "";
        String roleType = "";
        String entOwnerList = "";
        String entAttrDatalist = "";
        String snRemoveAppList = "";
        String snDescription = "";

        // Optional keys default to "" so the later .equals("") tests never meet null. basicFilter,
        // identitySize, calledFrom and removeFilter have no default: basicFilter and identitySize
        // must be present, calledFrom must be present when a single known identity is given, and
        // removeFilter may be null because it is tested with isNullOrEmpty.
        if(param.get("filterAddAccessApplication") != null){
            snAppList = param.get("filterAddAccessApplication");
        }
        if(param.get("filterAddAccessDescription") != null){
            snDescription = param.get("filterAddAccessDescription");
        }
        if(param.get("filterRemoveAccessApplication") != null){
            snRemoveAppList = param.get("filterRemoveAccessApplication");
        }
        if(param.get("roleTypes") != null){
            roleType = param.get("roleTypes");
        }
        if(param.get("filterAddAccessOwner") != null){
            entOwnerList = param.get("filterAddAccessOwner");
        }
        if(param.get("entAttrDatalist") != null){
            entAttrDatalist = param.get("entAttrDatalist");
        }

        logger.debug("**filter**"+filter+"**snAppList**"+snAppList+"**snRemoveAppList**"+snRemoveAppList+"**roleType**"+roleType+"**entOwnerList**"+entOwnerList+"**entAttrDatalist**"+entAttrDatalist);
        String remFilter = param.get("removeFilter");
        String calledFrom = param.get("calledFrom");
        JSONObject joAccessList = new JSONObject();
        String identitySize = param.get("identitySize");
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        Map<String, Object> retMap = new HashMap<String, Object>();
        Map<String, Object> retRemoveMap = new HashMap<String, Object>();
        List<JSONObject> items = new ArrayList<JSONObject>();
        List<JSONObject> itemsRemove = new ArrayList<JSONObject>();
        List<Map<String, Object>> entDetails = null;
        // Role types default to business when roleTypes is empty; otherwise the comma list is
        // split without trimming, so "business,it" gives [business, it] while "business, it" gives
        // "business" and " it" with a leading space, which then matches no type.
        String strRoleType = "business";
        List<String> arrRoleList = new ArrayList<String>();
        if(!Util.isNullOrEmpty(roleType)){
            arrRoleList = Arrays.asList(roleType.split(","));
        }else{
            arrRoleList.add(strRoleType);
        }
        JSONObject itemsAll = new JSONObject();
        // The identity is found by any Identity property: identityAttributeName names the property
        // and identityName is the value, e.g. an email property and a mail address. Only the first
        // id the search returns is kept, so a non-unique property picks one identity without
        // warning.
        if(identityName != null && identityAttributeName != null)
        {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(identityAttributeName,identityName));
            Iterator itIdentitySearh = context.search(Identity.class,qoSearchIdentity,"id");
            if (itIdentitySearh.hasNext())
            {
                identityId = (String)((Object[]) itIdentitySearh.next())[0];
            }
            Util.flushIterator(itIdentitySearh);
        }
        if(identityId != null)
        {
            // The full Identity is loaded only after a match, so identity stays null when either
            // key is missing or nothing matched.
            identity = context.getObjectById(Identity.class, identityId);
        }
        // entList and roleList collect catalogue candidates; idEntitList and idRole hold the
        // display texts and role names already assigned to the identity, used to prune the
        // candidates.
        List<ManagedAttribute> entList = new ArrayList<ManagedAttribute>();
        List<Bundle> roleList = new ArrayList<Bundle>();
        List idEntitList = new ArrayList();
        List idRole = new ArrayList();
        // identitySize is compared as text, so only the exact string 1 enables single-identity
        // mode; a missing identitySize throws NullPointerException here.
        if(identitySize.equals("1")) {
            try {
                // An unknown identity records msg=invalidIdentityName and leaves both lists empty;
                // the reply still carries Add and Remove as empty arrays.
                if(null == identity){
                    itemsAll.put("msg","invalidIdentityName");
                }else{
                    if(calledFrom.equalsIgnoreCase("add")){
                        logger.debug("*Add roles and entitlement*");
                        // Catalogue search runs only when at least one of text, application, role
                        // type, owner or data classification is non-empty; a description filter
                        // alone does not trigger it, so a request carrying only
                        // filterAddAccessDescription gets an empty Add list.
                        if((!filter.equals(""))||(!snAppList.equals(""))||(!roleType.equals(""))||(!entOwnerList.equals(""))||(!entAttrDatalist.equals(""))) {
                            QueryOptions qo = new QueryOptions();
                            QueryOptions qor = new QueryOptions();
                            // Each clause is added only for a non-empty value: basicFilter matches
                            // entitlement value or display name anywhere in the text, while
                            // application and owner must match exactly by name.
                            if (filter != "" && filter != null && !filter.isEmpty() && filter.length() > 0) {
                                qo.add(Filter.or(Filter.like("ManagedAttribute.value", filter, Filter.MatchMode.ANYWHERE), Filter.like("ManagedAttribute.displayName", filter, Filter.MatchMode.ANYWHERE)));
                            }
                            if (snAppList != "" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0) {
                                qo.add(Filter.eq("ManagedAttribute.application.name", snAppList));
                            }
                            if (entOwnerList != "" && entOwnerList != null && !entOwnerList.isEmpty() && entOwnerList.length() > 0) {
                                qo.add(Filter.eq("ManagedAttribute.owner.name", entOwnerList));
                            }
                            // Restricts the catalogue to entitlements flagged requestable; role
                            // candidates get no such flag check and are limited only by being
                            // enabled.
                            qo.addFilter(Filter.eq("requestable", true));
                            logger.debug("Filter Qualification: " + qo.toString());
                            List<ManagedAttribute> maList = context.getObjects(ManagedAttribute.class, qo);
                            logger.debug("*Add roles and entitlement*"+maList);
                            // In-memory filtering with precedence: a data classification value,
                            // when given, is the only extra test and the description filter is
                            // ignored; otherwise a description value is a case-insensitive
                            // substring test on the en_US description; with neither, every row
                            // passes. E.g. entAttrDatalist Confidential keeps only rows whose
                            // dataClassifications attribute equals it ignoring case.
                            for (ManagedAttribute ent : maList) {
                                if (entAttrDatalist != "" && entAttrDatalist != null && !entAttrDatalist.isEmpty() && entAttrDatalist.length() > 0) {
                                    Attributes entAttr = ent.getAttributes();
                                    if (entAttr != null && entAttr.getString("dataClassifications") != null && entAttr.getString("dataClassifications").equalsIgnoreCase(entAttrDatalist)) {
                                        entList.add(ent);
                                    }
                                } else if (snDescription != "" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0) {
                                    // Only the en_US description is read, so an entitlement
                                    // described only in other locales fails the description test.
                                    String entDescription = ent.getDescription("en_US");
                                    if (!Util.isNullOrEmpty(entDescription) && entDescription.toLowerCase().contains(snDescription.toLowerCase())) {
                                        entList.add(ent);
                                    }
                                } else {
                                    entList.add(ent);
                                }
                            }

                            // The role query reuses the same text and owner values, plus a type
                            // filter from roleTypes; application and description are checked after
                            // loading because a role's applications come from its entitlements.
                            QueryOptions qobndl = new QueryOptions();
                            if (filter != "" && filter != null && !filter.isEmpty() && filter.length() > 0) {
                                qobndl.add(Filter.or(Filter.like("Bundle.name", filter, Filter.MatchMode.ANYWHERE), Filter.like("Bundle.displayName", filter, Filter.MatchMode.ANYWHERE)));
                            }
                            if (!roleType.equals("") && roleType != null && roleType.length() > 0) {
                                if(!Util.isNullOrEmpty(roleType)){
                                    arrRoleList = Arrays.asList(roleType.split(","));
                                }else{
                                    arrRoleList.add(strRoleType);
                                }
                                // Filter.in keeps roles whose type is any of the listed values,
                                // e.g. [business, it].
                                qobndl.add(Filter.in("Bundle.type", arrRoleList));
                            }
                            if (entOwnerList != "" && entOwnerList != null && !entOwnerList.isEmpty() && entOwnerList.length() > 0) {
                                qobndl.add(Filter.eq("Bundle.owner.name", entOwnerList));
                            }
                            logger.debug("Filter Qualification Role: " + qobndl.toString());
                            List<Bundle> bundle = context.getObjects(Bundle.class, qobndl);
                            // Disabled roles are skipped. With an application filter a role is
                            // kept when any of its simple entitlements reports that application
                            // name, ignoring case; the break stops after the first such row so the
                            // role is added at most once. The description test then applies to the
                            // role's own en_US description, not to the entitlement's.
                            for (Bundle bdl : bundle) {
                                if(!bdl.isDisabled()){
                                    if (snAppList != "" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0) {
                                        // getAllSimpleEntitlements is called once per enabled
                                        // role, so a broad query with an application filter costs
                                        // one expansion per role.
                                        entDetails = RoleUtil.getAllSimpleEntitlements(bdl, context, new Locale("en", "US"),TimeZone.getTimeZone("IST"),context.getObjectByName(Identity.class,getAuthenticatedUser()));
                                        if (null != entDetails && !entDetails.isEmpty()){
                                            for (Map details : entDetails) {
                                                if (details.get("applicationName") != null && details.get("applicationName") != "" && details.get("applicationName").toString().equalsIgnoreCase(snAppList) && !bdl.isDisabled()) {
                                                    if (snDescription != "" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0){
                                                        String bundleDescription = bdl.getDescription("en_US");
                                                        if (!Util.isNullOrEmpty(bundleDescription) && bundleDescription.toLowerCase().contains(snDescription.toLowerCase())) {
                                                            roleList.add(bdl);
                                                        }
                                                    }else{
                                                        roleList.add(bdl);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (snDescription != "" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0) {
                                        String bundleDescription = bdl.getDescription("en_US");
                                        if (!Util.isNullOrEmpty(bundleDescription) && bundleDescription.toLowerCase().contains(snDescription.toLowerCase()) && !bdl.isDisabled()) {
                                            roleList.add(bdl);
                                        }
                                    
                                    } else {
                                        if (!bdl.isDisabled()) {
                                            roleList.add(bdl);
                                        }
                                
                                    }
                                }
                            }
                            // Drop entitlements and roles the identity already has
                            if (identity != null) {       
                            	// Pruning compares display text: each entitlement the identity
                            	// holds is mapped back to catalogue rows by value and application,
                            	// and each row's display name, or its value when it has no display
                            	// name, goes into idEntitList.
                            	if (identity != null) {
                                    qor.addFilter(Filter.eq("identity.name", identity.getName()));
                                }                                
                                // type Entitlement limits the identity's IdentityEntitlement rows
                                // to entitlements; role assignments are read separately below by
                                // the name assignedRoles.
                                qor.addFilter(Filter.eq("type", "Entitlement"));  
                                List<IdentityEntitlement> idEntitlements = context.getObjects(IdentityEntitlement.class, qor);
                                if(idEntitlements != null) {
                                    for (IdentityEntitlement idEnt : idEntitlements) {
                                        QueryOptions qom = new QueryOptions();
                                        qom.addFilter(Filter.eq("value", idEnt.getValue()));
                                        qom.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
                                        // A held value can map to several catalogue rows if it is
                                        // defined more than once for the application; each row
                                        // adds its text.
                                        List<ManagedAttribute> idenEntitlement = context.getObjects(ManagedAttribute.class, qom);
                                        for (ManagedAttribute singleEnt : idenEntitlement) {
                                        	if(singleEnt.getDisplayName()!= null) {
                                              idEntitList.add(singleEnt.getDisplayName());
                                        	}
                                        	else {
                                              idEntitList.add(singleEnt.getValue());
                                        	}
                                        }
                                    }
                                }                               
                                // Removal while iterating by index: index-- after remove makes the
                                // next pass revisit the same slot, which now holds the following
                                // element. E.g. entList [A,B] and held [A]: index 0 removes A,
                                // index becomes -1 then 0, and B is tested. Because matching is by
                                // display text, two catalogue entries with the same display name
                                // are both dropped when either is held.
                                for (int j = 0; j < idEntitList.size(); j++) {
                                    for (int index = 0; index < entList.size(); index++) {
                                   	   if(entList.get(index).getDisplayName()!= null) {
                                           if (idEntitList.get(j).equals(entList.get(index).getDisplayName())) {                                       		   
                                               entList.remove(index--);
                                           }
                                   	   	}
                                   	   else {
                                   		if (idEntitList.get(j).equals(entList.get(index).getValue())) {                                       		   
                                               entList.remove(index--);
                                           }   
                                   	   }
                                    }
                                }
                                
                                QueryOptions qon = new QueryOptions();
                                if(null != identity){
                                	qon.addFilter(Filter.eq("identity.name", identity.getName()));
                                }
                                
                                // Held roles are the identity's assignedRoles rows; their values
                                // are role names, compared below with Bundle.getName().
                                qon.addFilter(Filter.eq("name", "assignedRoles"));
                                List<IdentityEntitlement> idRoles = context.getObjects(IdentityEntitlement.class, qon);
                                if (idRoles != null) {
                                    for (IdentityEntitlement idbndl :idRoles) {
                                        idRole.add(idbndl.getValue());
                                    }
                                }
                                // Same index-- pattern; a role stays in the add list only when no
                                // held value equals its name exactly, including case.
                                for (int i = 0; i < idRole.size(); i++) {
                                    for (int index = 0; index < roleList.size(); index++) {
                                       if (roleList.get(index).getName().toString().equals(idRole.get(i).toString())) {                                     		  
                                           roleList.remove(index--);
                                       }
                                    }
                                }
                            }
                           // Roles are written before entitlements, so the Add array lists every
                           // role first. Each role object carries id, name, displayName, en_US
                           // description, type Role and, when set, the owner's display name under
                           // the capitalised key Owner.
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
                            // Entitlement objects use the display name as name when there is one
                            // and fall back to the raw value; attribute, value and application are
                            // sent too so the client can pass them back to the create and
                            // validation endpoints. A null display name omits the displayName key.
                            for (ManagedAttribute entitlement : entList) {
                                JSONObject joEnt = new JSONObject();                               
                                if(entitlement.getDisplayName()!= null) {
                                	joEnt.put("name", entitlement.getDisplayName());
                            	}
                            	else {
                            		joEnt.put("name", entitlement.getValue());
                            	}  
                                // getApplication() is dereferenced without a check, so every
                                // catalogue row here needs an application.
                                joEnt.put("application", entitlement.getApplication().getName());
                                joEnt.put("displayName", entitlement.getDisplayName());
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
                    } else {
                        // Remove mode lists what the identity already holds: entitlements come
                        // from IdentityEntitlement rows of type Entitlement, optionally limited to
                        // one application, and roles from rows named assignedRoles. A non-empty
                        // removeFilter keeps only items whose text contains it, ignoring case.
                        logger.debug("*Remove Access search Start*");
                        logger.debug("remFilter: " + remFilter + " Remove Applicaiton: " + snRemoveAppList);
                        QueryOptions qoRoleRem = new QueryOptions();
                        QueryOptions qoEntRem = new QueryOptions();
                        if(null != identity){
                            qoRoleRem.addFilter(Filter.eq("identity.name", identity.getName()));
                            qoEntRem.addFilter(Filter.eq("identity.name", identity.getName()));
                            qoEntRem.addFilter(Filter.eq("type", "Entitlement"));
                            qoRoleRem.addFilter(Filter.eq("name", "assignedRoles"));
						// The application filter applies to the entitlement query only; roles are
						// narrowed by application later through their simple entitlements.
						if (snRemoveAppList != "" && snRemoveAppList != null && !snRemoveAppList.isEmpty() && snRemoveAppList.length() > 0) {
                            qoEntRem.add(Filter.eq("application.name", snRemoveAppList));
                        }

						List<IdentityEntitlement> idenEntitlements = context.getObjects(IdentityEntitlement.class, qoEntRem);
                        logger.debug("*Assigned Identity entitlements* " + idenEntitlements);
                        if (idenEntitlements != null) {
                            for (IdentityEntitlement idEnt : idenEntitlements) {
                                QueryOptions qoma = new QueryOptions();
                                qoma.addFilter(Filter.eq("value", idEnt.getValue()));
                                qoma.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
                                // Each held entitlement is resolved to catalogue rows by value and
                                // application so the reply can carry the catalogue id, display
                                // name and description; a held value with no catalogue row
                                // produces no item.
                                List<ManagedAttribute> idenEntitlement = context.getObjects(ManagedAttribute.class, qoma);
                                if (idenEntitlement != null) {
                                    for (ManagedAttribute singleEnt : idenEntitlement) {
                                        if (!Util.isNullOrEmpty(remFilter)) {
                                            // Display name or value may match, e.g. removeFilter
                                            // adm matches display name Admins or value cn=admins.
                                            if ((singleEnt.getDisplayName() != null && singleEnt.getDisplayName().toLowerCase().contains(remFilter.toLowerCase())) || (singleEnt.getValue() != null && singleEnt.getValue().toLowerCase().contains(remFilter.toLowerCase()))) {
                                                logger.debug("*** Entitlement Name matching filter: " + singleEnt.getDisplayName());
                                                JSONObject joEnts = new JSONObject();
                                                if(singleEnt.getDisplayName()!= null) {
                                            	    joEnts.put("name", singleEnt.getDisplayName());
                                        	    }
                                        	    else {
                                        		    joEnts.put("name", singleEnt.getValue());
                                        	    }
                                                joEnts.put("displayName", singleEnt.getDisplayName());
                                                joEnts.put("application", singleEnt.getApplication().getName());
                                                joEnts.put("description", singleEnt.getDescription("en_US"));
                                                joEnts.put("attribute", singleEnt.getAttribute());
                                                joEnts.put("value", singleEnt.getValue());
                                                joEnts.put("type", "Entitlement");
                                                joEnts.put("id", singleEnt.getId());
                                                if (singleEnt.getOwner() != null) {
                                                    joEnts.put("Owner", singleEnt.getOwner().getDisplayName());
                                                }
                                                itemsRemove.add(joEnts);    
                                            }
                                        } else {
                                            // Same object as the filtered branch above; only the
                                            // contains test differs.
                                            JSONObject joEnts = new JSONObject();
                                            if(singleEnt.getDisplayName()!= null) {
                                                joEnts.put("name", singleEnt.getDisplayName());
                                            }
                                  		    else {
                                                joEnts.put("name", singleEnt.getValue());
                                  		    }
                                            joEnts.put("displayName", singleEnt.getDisplayName());
                                            joEnts.put("application", singleEnt.getApplication().getName());
                                            joEnts.put("description", singleEnt.getDescription("en_US"));
                                            joEnts.put("attribute", singleEnt.getAttribute());
                                            joEnts.put("value", singleEnt.getValue());
                                            joEnts.put("type", "Entitlement");
                                            joEnts.put("id", singleEnt.getId());
                                            if (singleEnt.getOwner() != null) {
                                             joEnts.put("Owner", singleEnt.getOwner().getDisplayName());
                                         }
                                             itemsRemove.add(joEnts);    
                                        }
                                    }
                                }
                            }
                        }
                      // The role rows are read even when an application filter was given; that
                      // filter is applied per role further down.
                      List<IdentityEntitlement> idenRoles = context.getObjects(IdentityEntitlement.class, qoRoleRem);
                            logger.debug("*Assigned roles* " + idenRoles);
                        if (idenRoles != null) {
                            for (IdentityEntitlement idbndl : idenRoles) {
                                idRole.add(idbndl.getValue());
                                QueryOptions qobndl = new QueryOptions();
                                qobndl.addFilter(Filter.eq("name", idbndl.getValue()));
                                // Each held role value is looked up as a Bundle by name; a value
                                // with no Bundle yields nothing, and unlike add mode disabled
                                // roles are still listed.
                                List<Bundle> idenbundles = context.getObjects(Bundle.class, qobndl);
                                for(Bundle idbndls : idenbundles){
                                if (!Util.isNullOrEmpty(remFilter)) {
                                    // Roles match removeFilter on display name or name, ignoring
                                    // case.
                                    if ((idbndls.getDisplayName() != null && idbndls.getDisplayName().toLowerCase().contains(remFilter.toLowerCase())) || (idbndls.getName() != null && idbndls.getName().toLowerCase().contains(remFilter.toLowerCase()))) {
                                        if (snRemoveAppList != "" && snRemoveAppList != null && !snRemoveAppList.isEmpty() && snRemoveAppList.length() > 0) {
                                            // With an application filter a role is listed only if
                                            // one of its simple entitlements reports that
                                            // application; the break keeps it to one entry per
                                            // role.
                                            entDetails = RoleUtil.getAllSimpleEntitlements(idbndls, context, new Locale("en", "US"),TimeZone.getTimeZone("IST"),context.getObjectByName(Identity.class,getAuthenticatedUser()));
                                            if (null != entDetails && !entDetails.isEmpty()){
                                                for (Map details : entDetails) {
                                                    if (details.get("applicationName") != null && details.get("applicationName") != "" && details.get("applicationName").toString().equalsIgnoreCase(snRemoveAppList)) {
                                                        JSONObject joRemBndl = new JSONObject();
                                                        joRemBndl.put("name", idbndls.getName());
                                                        joRemBndl.put("displayName",idbndls.getDisplayName());
                                                        joRemBndl.put("description",idbndls.getDescription("en_US"));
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
                                        }else{
                                            JSONObject joRemBndl = new JSONObject();
                                            joRemBndl.put("name", idbndls.getName());
                                            joRemBndl.put("displayName",idbndls.getDisplayName());
                                            joRemBndl.put("description",idbndls.getDescription("en_US"));
                                            joRemBndl.put("type", "Role");
                                            joRemBndl.put("id", idbndls.getId());
                                            if (idbndls.getOwner() != null) {
                                                joRemBndl.put("Owner", idbndls.getOwner().getDisplayName());
                                            }
                                            itemsRemove.add(joRemBndl);
                                        }
                                    }
                                } else {
                                    if (snRemoveAppList != "" && snRemoveAppList != null && !snRemoveAppList.isEmpty() && snRemoveAppList.length() > 0) {
                                        // Same application test as the filtered branch, without
                                        // the text test.
                                        entDetails = RoleUtil.getAllSimpleEntitlements(idbndls, context, new Locale("en", "US"),TimeZone.getTimeZone("IST"),context.getObjectByName(Identity.class,getAuthenticatedUser()));
                                        if (null != entDetails && !entDetails.isEmpty()){
                                            for (Map details : entDetails) {
                                                if (details.get("applicationName") != null && details.get("applicationName") != "" && details.get("applicationName").toString().equalsIgnoreCase(snRemoveAppList)) {
                                                    JSONObject joRemBndl = new JSONObject();
                                                    joRemBndl.put("name", idbndls.getName());
                                                    joRemBndl.put("displayName",idbndls.getDisplayName());
                                                    joRemBndl.put("description",idbndls.getDescription("en_US"));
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
                                    }else{
                                        JSONObject joRemBndl = new JSONObject();
                                        joRemBndl.put("name", idbndls.getName());
                                        joRemBndl.put("displayName",idbndls.getDisplayName());
                                        joRemBndl.put("description",idbndls.getDescription("en_US"));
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
                        }					
						logger.debug("*Remove Access search End*");
						}
					}
                }
                
            } catch (GeneralException e) {
                // A GeneralException from any lookup is logged and printed, then swallowed; the
                // reply holds whatever items were collected before the failure, with no error
                // marker.
                logger.debug("Exception :"+e.toString());
                e.printStackTrace();
            }
        }else{
            // Several targets: only the catalogue search runs, with the same filters and
            // precedence as single add mode; nothing is pruned against held access because no
            // identity is loaded, and the Remove list stays empty.
            logger.debug("*Multiple users selected* ");
            // The same trigger rule applies: without any text, application, role type, owner or
            // data classification value, the Add list stays empty.
            if ((!filter.equals("")) || (!snAppList.equals(""))||(!roleType.equals(""))||(!entOwnerList.equals(""))||(!entAttrDatalist.equals(""))) {
                try {
                    QueryOptions qo = new QueryOptions();
                    QueryOptions qor = new QueryOptions();
                    if (filter != "" && filter != null && !filter.isEmpty() && filter.length() > 0) {
                        qo.add(Filter.or(Filter.like("ManagedAttribute.value", filter, Filter.MatchMode.ANYWHERE), Filter.like("ManagedAttribute.displayName", filter, Filter.MatchMode.ANYWHERE)));
                    }
                    if (snAppList != "" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0) {
                        qo.add(Filter.eq("ManagedAttribute.application.name", snAppList));
                    }
                    if (entOwnerList != "" && entOwnerList != null && !entOwnerList.isEmpty() && entOwnerList.length() > 0) {
                        qo.add(Filter.eq("ManagedAttribute.owner.name", entOwnerList));
                    }
                    qo.addFilter(Filter.eq("requestable", true));
                    logger.debug("Filter Qualification: " + qo.toString());
                    List<ManagedAttribute> maList = context.getObjects(ManagedAttribute.class, qo);
                    logger.debug("*Multiple users Entitlement to select* "+maList);
                    // Same precedence as single mode: data classification first, then description,
                    // else keep every row.
                    for (ManagedAttribute ent : maList) {
                        if (entAttrDatalist != "" && entAttrDatalist != null && !entAttrDatalist.isEmpty() && entAttrDatalist.length() > 0) {
                            Attributes entAttr = ent.getAttributes();
                            if (entAttr != null && entAttr.getString("dataClassifications") != null && entAttr.getString("dataClassifications").equalsIgnoreCase(entAttrDatalist)) {
                                entList.add(ent);
                            }
                        } else if (snDescription != "" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0) {
                            String entDescription = ent.getDescription("en_US");
                            if (!Util.isNullOrEmpty(entDescription) && entDescription.toLowerCase().contains(snDescription.toLowerCase())) {
                                entList.add(ent);
                            }
                        } else {
                            entList.add(ent);
                        }
                    }                   
                QueryOptions qobndl = new QueryOptions();
                if (filter != "" && filter != null && !filter.isEmpty() && filter.length() > 0) {
                        qobndl.add(Filter.or(Filter.like("Bundle.name", filter, Filter.MatchMode.ANYWHERE), Filter.like("Bundle.displayName", filter, Filter.MatchMode.ANYWHERE)));
                }
                if (!roleType.equals("") && roleType != null && roleType.length() > 0) {
                        if(!Util.isNullOrEmpty(roleType)){
                            arrRoleList = Arrays.asList(roleType.split(","));
                        }else{
                            arrRoleList.add(strRoleType);
                        }
                        qobndl.add(Filter.in("Bundle.type", arrRoleList));
                    }
                    if (entOwnerList != "" && entOwnerList != null && !entOwnerList.isEmpty() && entOwnerList.length() > 0) {
                        qobndl.add(Filter.eq("Bundle.owner.name", entOwnerList));
                    }
                
                    // Role selection matches single add mode: enabled roles only, an application
                    // test through simple entitlements, then the description test.
                    List<Bundle> bundle = context.getObjects(Bundle.class, qobndl);
                    for (Bundle bdl : bundle) {
                    	if(!bdl.isDisabled()){
                            if (snAppList != "" && snAppList != null && !snAppList.isEmpty() && snAppList.length() > 0) {
                                entDetails = RoleUtil.getAllSimpleEntitlements(bdl, context, new Locale("en", "US"),TimeZone.getTimeZone("IST"),context.getObjectByName(Identity.class,getAuthenticatedUser()));
                                if (null != entDetails && !entDetails.isEmpty()){
                                    for (Map details : entDetails) {
                                        if (details.get("applicationName") != null && details.get("applicationName") != "" && details.get("applicationName").toString().equalsIgnoreCase(snAppList) && !bdl.isDisabled()) {
                                            if (snDescription != "" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0){
                                               String bundleDescription = bdl.getDescription("en_US");
                                               if (!Util.isNullOrEmpty(bundleDescription) && bundleDescription.toLowerCase().contains(snDescription.toLowerCase())) {
                                                    roleList.add(bdl);
                                                }
                                            }else{
                                                roleList.add(bdl);
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else if (snDescription != "" && snDescription != null && !snDescription.isEmpty() && snDescription.length() > 0) {
                                String bundleDescription = bdl.getDescription("en_US");
                                if (!Util.isNullOrEmpty(bundleDescription) && bundleDescription.toLowerCase().contains(snDescription.toLowerCase()) && !bdl.isDisabled()) {
                                    roleList.add(bdl);
                                }
                            } else {
                                if (!bdl.isDisabled()) {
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
                        if (bndl.getOwner() != null) {
                            joBndl.put("Owner", bndl.getOwner().getDisplayName());
                        }
                        items.add(joBndl);      
                    }
                    // Entitlement objects have the same keys as in single mode.
                    for (ManagedAttribute entitlement : entList) {
                        JSONObject joEnt = new JSONObject();                       
                        if(entitlement.getDisplayName()!= null) {
                        	joEnt.put("name", entitlement.getDisplayName());
                    	}
                    	else {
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
            
                } catch (GeneralException e) {
                    // A failure is printed to standard error only; the Add list may be partial.
                    e.printStackTrace();
                }
            }
        }
        // items and itemsRemove are created above and never reassigned, so Add and Remove are
        // always present, possibly as empty arrays.
        if(items != null) {
            itemsAll.put("Add",items);
        }
        if(itemsRemove != null){
            itemsAll.put("Remove",itemsRemove);
        }
        if(itemsAll != null){
            joAccessList.put("accessList",itemsAll);
        }
        logger.debug("*List to request access* "+joAccessList.toString());
        return joAccessList.toString();
    }

    /**
     * Files one add or remove request for one role or entitlement. Flow: map the body to
     * CreateAccessRequestBody, resolve target and requester identities, build one AccountRequest
     * holding one AttributeRequest in a ProvisioningPlan, launch the workflow named by
     * workflowName, locate the IdentityRequest it created, stamp it with the external ticket data,
     * then optionally auto-approve. Returns {"identityRequestId":...,"errors":...}, with a key
     * left out when its value is null.
     */
    @POST
    @Path("/createAccessRequest")
    @Operation(
            summary = "Create new accesses",
            description = "Creating new access request for the ServiceNow user",
            responses = {
                    @ApiResponse(
                            description = "Result of the request creating",
                            content = @Content(schema = @Schema(implementation = CreateAccessRequest.class))
                    )
            },
            requestBody = @RequestBody(
                    required = true,
                    content = @Content(schema = @Schema(implementation = CreateAccessRequestBody.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getRequestCreateRemove(Map<String, String> params) throws GeneralException, JSONException, ParseException {

        // Jackson converts the raw request map into the body type with a new default ObjectMapper
        // on each call; fields are then read directly from the body.
        ObjectMapper mapper = new ObjectMapper();
        final CreateAccessRequestBody body = mapper.convertValue(params, CreateAccessRequestBody.class);
        BranoBexContext context = BranoBexFactory.getCurrentContext();

        // The requester defaults to the authenticated caller and is replaced by the identity
        // matching snOpenedBy when that lookup succeeds; it becomes the workflow launcher and, for
        // auto-approval, the owner of the work items to approve.
        String snSetUpUserName = getAuthenticatedUser();
        // identityName may arrive as any property value; when identityAttributeName is also given
        // and an Identity matches, it is replaced by that identity's name, which all later steps
        // use. If nothing matches the value is kept as sent and treated as a name.
        if(body.identityName != null && body.identityAttributeName != null)
        {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName,body.identityName));
            Iterator<Object[]> itIdentitySearh = context.search(Identity.class,qoSearchIdentity,"name");
            if (itIdentitySearh.hasNext())
            {
                body.identityName = (String)((Object[]) itIdentitySearh.next())[0];
            }
            Util.flushIterator(itIdentitySearh);
        }
        if(body.snOpenedBy != null && body.identityAttributeName != null)
        {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName,body.snOpenedBy));
            Iterator<Object[]> itIdentitySearh = context.search(Identity.class,qoSearchIdentity,"name");
            if (itIdentitySearh.hasNext())
            {
                snSetUpUserName = (String)((Object[]) itIdentitySearh.next())[0];
            }
            Util.flushIterator(itIdentitySearh);
        }
        ProvisioningPlan plan = new ProvisioningPlan();
        ProvisioningPlan.AccountRequest accountRequest  = new ProvisioningPlan.AccountRequest();
        ProvisioningPlan.AttributeRequest attributes = new ProvisioningPlan.AttributeRequest();
        Attributes<String, Object> arguments = new Attributes<String, Object>();
        boolean assignment = false;
        // comments, addDate, removeDate and assignment go on the attribute request only when at
        // least one was set, tested with arguments.isEmpty() below.
        if (body.comments != null && body.comments.length() > 0){
            arguments.put("comments", body.comments);
        }

        // startdate and enddate must be non-null; an empty string means not given. A given value
        // must pass ISO_DATE_TIME and also carry an offset or Z, because OffsetDateTime.parse
        // rejects a value without one with DateTimeParseException.
        if(body.startdate.length() > 0) {
            if (!isValidISODateTime(body.startdate)) {
                throw new GeneralException("Error when trying to parse value of input param 'startdate'");
            }
            Date startDateDt = Date.from(OffsetDateTime.parse(body.startdate).toInstant());
            // A date that is not strictly after now is dropped without error, so a past or current
            // start date sends the request without addDate; either kept date also sets
            // assignment=true.
            if (null != startDateDt && startDateDt.after(new Date())) {
                arguments.put("addDate",startDateDt);
                assignment = true;
            }
        }

        if(body.enddate.length() > 0) {
            if (!isValidISODateTime(body.enddate)) {
                throw new GeneralException("Error when trying to parse value of input param 'enddate'");
            }
            Date endDateDt = Date.from(OffsetDateTime.parse(body.enddate).toInstant());
            if (null != endDateDt && endDateDt.after(new Date())) {
                arguments.put("removeDate",endDateDt);
                assignment = true;
            }
        }

        // assignment=true is set only when a future addDate or removeDate was kept.
        if(assignment) {
        	arguments.put("assignment",true);
        }

        Attributes<String, Object> accountRequestAttrs = new Attributes<String, Object>();
        // externalTaskId ties the account request to the caller's task; the batch endpoint reads
        // it back to find each item's body.
        accountRequestAttrs.put("externalTaskId", body.taskId);
        accountRequest.setArguments(accountRequestAttrs);
        // action must equal Add exactly to add; any other value, including add in lower case,
        // builds a removal. accessType Role exactly means a role; anything else is treated as an
        // entitlement.
        if(body.action.equals("Add")){
            if (body.accessType.equals("Role")) {
                logger.debug("*Create Access Request for roles* ");
                // Roles are requested as a Modify of the assignedRoles attribute under a fixed
                // application name, with accessName, the role name, as the value.
                accountRequest.setApplication("IIQ");
                accountRequest.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
                attributes.setOp(ProvisioningPlan.Operation.Add);
                attributes.setName("assignedRoles");
                attributes.setValue(body.accessName);
                if(!arguments.isEmpty()){
                    attributes.setArguments(arguments);
                }
                accountRequest.add(attributes);
                logger.debug("*Create Access Request for roles accountrequest* "+accountRequest);
            } else {
                logger.debug("*Create Access Request for entitlement* ");
                // The target account's native identity comes from the identity's first link on the
                // named application; with no link none is set, and with several links only the
                // first is used.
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
                if(identityAttribute != null){
                    accountRequest.setNativeIdentity(identityAttribute);
                }
                // displayValue carries the readable name while name and value say what is
                // provisioned, e.g. attribute memberOf, value a group DN, displayValue the group's
                // label.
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
            if (body.accessType.equals("Role")) {
                logger.debug("*Remove Access Request for roles accountrequest* ");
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
            } else {
                logger.debug("*Remove Access Request for entitlement * ");
                // Same link lookup as the add branch, so a removal goes to the same first account.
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
                if(identityAttribute != null){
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
        // The plan holds exactly this one account request.
        plan.add(accountRequest);

        // The plan's identity is the resolved target; if the name matches no Identity,
        // plan.getIdentity() is null and the displayable-name call below throws.
        plan.setIdentity(context.getObjectByName(Identity.class, body.identityName));
        // The launcher must exist under this name; its display name is kept for the
        // IdentityRequest requester field.
        Identity launcher = context.getObjectByName(Identity.class, snSetUpUserName);
        String launcherDisplayName = launcher.getDisplayableName();
        Attributes<String, Object> wfArgs = new Attributes<String, Object>();
        wfArgs.put("identityName", body.identityName);
        wfArgs.put("identityDisplayName", plan.getIdentity().getDisplayableName());
        wfArgs.put("launcher", launcher.getName());
        wfArgs.put("flow", "AccessRequest");
        wfArgs.put("source", "LCM");

        // The plan travels to the workflow as the variable plan, next to identity, launcher, flow
        // and source values.
        wfArgs.put("plan", plan);
        logger.debug("*Workflow Args* "+wfArgs);
        logger.debug("Final workflowName: " + body.workflowName);
        // targetId is kept so the IdentityRequest can be searched for when the task result does
        // not name it.
        String targetId = plan.getIdentity().getId();
        WorkflowLaunch wflaunch = new WorkflowLaunch();

        // workflowName must name an existing Workflow; a null lookup makes wf.getName() throw
        // before anything is launched.
        Workflow wf = context.getObjectByName(Workflow.class, body.workflowName);
        wflaunch.setWorkflowName(wf.getName());
        wflaunch.setWorkflowRef(wf.getName());
        // Case names embed the current Date.toString(), so two launches for the same identity
        // share a name only within the same second.
        wflaunch.setCaseName("Run " + body.workflowName + " for: " + body.identityName + " (" + new Date() + ")");
        wflaunch.setVariables(wfArgs);

        Workflower workflower = new Workflower(context);
        WorkflowLaunch launch = workflower.launch(wflaunch);
        // The task result's id is the key for the fallback search below, and its identityRequestId
        // attribute is the direct answer when present.
        String taskResultId = launch.getTaskResult().getId();
        String accessRequestId = null;
        if(null != launch.getTaskResult().getAttribute("identityRequestId")){
            accessRequestId =  launch.getTaskResult().getAttribute("identityRequestId").toString();
        }
        // Fallback: among executing IdentityRequests for the target, the first whose task result
        // id equals the launch's, ignoring case, is taken. If none matches, the id stays null and
        // the request is not stamped.
        if(null == accessRequestId){
            // Find the executing request that belongs to the launched task
            QueryOptions qo = new QueryOptions();
            qo.addFilter(Filter.eq("IdentityRequest.targetId", targetId));
            qo.addFilter(Filter.eq("IdentityRequest.executionStatus", "executing"));
            Iterator iterator = context.search(IdentityRequest.class, qo, "name");
            while (iterator.hasNext())
            {
                Object[] values = (Object[]) iterator.next();
                // Each candidate is loaded by name only to read its task result id.
                IdentityRequest idr = context.getObjectByName(IdentityRequest.class, (String) values[0]);
                String requestWorkFlowID = idr.getTaskResultId();
                if (taskResultId.equalsIgnoreCase(requestWorkFlowID))
                {
                    accessRequestId = (String) values[0];
                    break;
                }
            }
            Util.flushIterator(iterator);
        }

        IdentityRequest ir = null;
        WorkflowContext wfcontext = launch.getWorkflowContext();
        if ( ( (launch.getTaskResult().getCompletionStatus() != null) &&
                (launch.getTaskResult().getCompletionStatus() != TaskResult.CompletionStatus.Success) ) ||
                ( ( null != accessRequestId))) {
        }
        List messages = null;
        // On Error completion the task messages are copied into the workflow case and returned to
        // the caller, and the request id is cleared so no IdentityRequest is stamped; a requested
        // auto-approval still runs, with a null id.
        if ((launch.getTaskResult().getCompletionStatus() == TaskResult.CompletionStatus.Error))
        {
            messages = launch.getTaskResult().getMessages();
            wfcontext.getWorkflowCase().addMessages(messages);
            accessRequestId = null;
        }
        String finalErrorMsg = "Failure in launchLCMProvisioning: ";
        // The found request gets the external ticket id from reqId, a fixed source label, the
        // requester display name and requestProcessed=init; the change is saved and committed
        // before auto-approval starts.
        if (accessRequestId != null) {
            ir = context.getObjectByName(IdentityRequest.class, accessRequestId);
            ir.setExternalTicketId(body.reqId);
            ir.setSource("Service-Now");
            ir.setRequesterDisplayName(launcherDisplayName);
            ir.getAttributes().put("requestProcessed", "init");
            context.saveObject(ir);
            context.commitTransaction();
        }
        // Auto-approval runs only when isApprovedInSN equals yes in any case; the config carries
        // the context, this body, the request id (possibly null), the account request and the
        // plan.
        if (body.isApprovedInSN != null && body.isApprovedInSN.equalsIgnoreCase("yes")) {
	        AutoApprovalWorkflowConfig config = AutoApprovalWorkflowConfig.builder()
	                .context(context)
	                .accessRequest(body)
	                .accessRequestId(accessRequestId)
	                .accountRequest(accountRequest)
	                .plan(plan)
	                .build();
	        this.executeAutoApprovalFlow(config, snSetUpUserName);
        }
        // ir is set only when a request id was found, so IdentityRequest errors are added to the
        // case only then.
        if (null != ir && null != wfcontext)
        {
            wfcontext.getWorkflowCase().addMessages(ir.getErrors());
        }
        // org.json drops null values: a missing request id leaves identityRequestId out, and a run
        // without Error leaves errors out; a message list is written as a JSON array.
        JSONObject jo = new JSONObject();
        jo.put("identityRequestId",accessRequestId);
        jo.put("errors",messages);
        logger.debug("*Result from request creation* "+jo.toString());
        return jo.toString();
    }

    /**
     * Batch form of createAccessRequest: each item becomes its own AccountRequest in one shared
     * plan, so one workflow run and one IdentityRequest cover them all. Target and requester are
     * resolved once from the top-level fields; per-item identityName is used as given for link
     * lookups. Returns HTTP 200 with the same identityRequestId and errors JSON.
     */
    @POST
    @Path("/createAccessRequestWithMultipleItems")
    @Operation(
            summary = "Create a batch of new accesses",
            description = "Creating a batch of new access request for the ServiceNow user",
            responses = {
                    @ApiResponse(
                            description = "Result of the request creating",
                            content = @Content(schema = @Schema(implementation = CreateAccessRequest.class))
                    )
            },
            requestBody = @RequestBody(
                    required = true,
                    content = @Content(schema = @Schema(implementation = CreateAccessRequestBody.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createAccessRequestWithMultipleItems(Map<String, Object> params) throws GeneralException, ParseException {
        ObjectMapper mapper = new ObjectMapper();
        final CreateMultipleAccessRequestsBody body = mapper.convertValue(params, CreateMultipleAccessRequestsBody.class);
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        ProvisioningPlan plan = new ProvisioningPlan();
        // requestsMap keys each item body by taskId so auto-approval can recover it from an
        // account request's externalTaskId; items sharing a taskId overwrite each other, so the
        // last one serves all of them.
        HashMap<String, CreateAccessRequestBody> requestsMap = new HashMap<String, CreateAccessRequestBody>();
        String snSetUpUserName = getAuthenticatedUser();
        if(body.identityName != null && body.identityAttributeName != null)
        {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName,body.identityName));
            Iterator<Object[]> itIdentitySearh = context.search(Identity.class,qoSearchIdentity,"name");
            if (itIdentitySearh.hasNext())
            {
                body.identityName = (String)((Object[]) itIdentitySearh.next())[0];
            }
            Util.flushIterator(itIdentitySearh);
        }
        if(body.snOpenedBy != null && body.identityAttributeName != null)
        {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(body.identityAttributeName,body.snOpenedBy));
            Iterator<Object[]> itIdentitySearh = context.search(Identity.class,qoSearchIdentity,"name");
            if (itIdentitySearh.hasNext())
            {
                snSetUpUserName = (String)((Object[]) itIdentitySearh.next())[0];
            }
            Util.flushIterator(itIdentitySearh);
        }
        // Items are processed in body order, and any bad date throws GeneralException before
        // anything is launched, so the whole batch fails.
        for (CreateAccessRequestBody request : body.items) {
            ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
            ProvisioningPlan.AttributeRequest attributes = new ProvisioningPlan.AttributeRequest();
            Attributes<String, Object> arguments = new Attributes<String, Object>();
            boolean assignment = false;
            // Same date rules as the single endpoint: non-null strings, empty to skip, an offset
            // required, values not after now dropped.
            if (request.startdate.length() > 0) {
                if (!isValidISODateTime(request.startdate)) {
                    throw new GeneralException("Error when trying to parse value of input param 'startdate'");
                }
                Date startDateDt = Date.from(OffsetDateTime.parse(request.startdate).toInstant());
                if (null != startDateDt && startDateDt.after(new Date())) {
                    arguments.put("addDate", startDateDt);
                    assignment = true;
                }
            }
            if (request.enddate.length() > 0) {
                if (!isValidISODateTime(request.enddate)) {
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
            // Unlike the single endpoint, comments are added after the date arguments; the map
            // content is the same.
            if (request.comments != null && request.comments.length() > 0){
                arguments.put("comments", request.comments);
            }
            Attributes<String, Object> accountRequestAttrs = new Attributes<String, Object>();
            accountRequestAttrs.put("externalTaskId", request.taskId);
            accountRequest.setArguments(accountRequestAttrs);
            requestsMap.put(request.taskId, request);
            if(request.action.equals("Add")){
                if (request.accessType.equals("Role")) {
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
                } else {
                    logger.debug("*Create Access Request for entitlement* ");
                    // request.identityName is not resolved through identityAttributeName, so it
                    // must already be an Identity name for the link lookup to find accounts.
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
                    if(identityAttribute != null){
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
                if (request.accessType.equals("Role")) {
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
                } else {
                    logger.debug("*Remove Access Request for entitlement * ");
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
                    if(identityAttribute != null){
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
            // Each item adds a separate AccountRequest, even when several target the same
            // application; the plan keeps item order.
            plan.add(accountRequest);
        }
        // The plan identity comes from the resolved top-level identityName, which may differ from
        // per-item names.
        plan.setIdentity(context.getObjectByName(Identity.class, body.identityName));
        Identity launcher = context.getObjectByName(Identity.class, snSetUpUserName);
        String launcherDisplayName = launcher.getDisplayableName();
        Attributes<String, Object> wfArgs = new Attributes<String, Object>();
        wfArgs.put("identityName", body.identityName);
        wfArgs.put("identityDisplayName", plan.getIdentity().getDisplayableName());
        wfArgs.put("launcher", launcher.getName());
        wfArgs.put("flow", "AccessRequest");
        wfArgs.put("source", "LCM");
        wfArgs.put("plan", plan);
        logger.debug("*Workflow Args* "+wfArgs);
        logger.debug("Final workflowName: " + body.workflowName);
        String targetId = plan.getIdentity().getId();
        WorkflowLaunch wflaunch = new WorkflowLaunch();
        // As in the single endpoint, workflowName must name an existing Workflow.
        Workflow wf = context.getObjectByName(Workflow.class, body.workflowName);
        wflaunch.setWorkflowName(wf.getName());
        wflaunch.setWorkflowRef(wf.getName());
        wflaunch.setCaseName("Run " + body.workflowName + " for: " + body.identityName + " (" + new Date() + ")");
        wflaunch.setVariables(wfArgs);

        Workflower workflower = new Workflower(context);
        WorkflowLaunch launch = workflower.launch(wflaunch);
        String taskResultId = launch.getTaskResult().getId();
        String accessRequestId = null;
        if(null != launch.getTaskResult().getAttribute("identityRequestId")){
            accessRequestId =  launch.getTaskResult().getAttribute("identityRequestId").toString();
        }
        // Same fallback search as the single endpoint: first executing request for the target
        // whose task result id matches.
        if(null == accessRequestId){
            // Find the executing request that belongs to the launched task
            QueryOptions qo = new QueryOptions();
            qo.addFilter(Filter.eq("IdentityRequest.targetId", targetId));
            qo.addFilter(Filter.eq("IdentityRequest.executionStatus", "executing"));
            Iterator<Object[]> iterator = context.search(IdentityRequest.class, qo, "name");
            while (iterator.hasNext())
            {
                Object[] values = iterator.next();
                IdentityRequest idr = context.getObjectByName(IdentityRequest.class, (String) values[0]);
                String requestWorkFlowID = idr.getTaskResultId();
                if (taskResultId.equalsIgnoreCase(requestWorkFlowID))
                {
                    accessRequestId = (String) values[0];
                    break;
                }
            }
            Util.flushIterator(iterator);
        }
        IdentityRequest ir = null;
        WorkflowContext wfcontext = launch.getWorkflowContext();
        if ( ( (launch.getTaskResult().getCompletionStatus() != null) &&
                (launch.getTaskResult().getCompletionStatus() != TaskResult.CompletionStatus.Success) ) ||
                ( ( null != accessRequestId))) {
        }
        List<Message> messages = null;
        // An Error completion clears the id here too, so the request is not stamped and
        // auto-approvals receive a null id.
        if ((launch.getTaskResult().getCompletionStatus() == TaskResult.CompletionStatus.Error))
        {
            messages = launch.getTaskResult().getMessages();
            wfcontext.getWorkflowCase().addMessages(messages);
            accessRequestId = null;
        }
        if (accessRequestId != null) {
            ir = context.getObjectByName(IdentityRequest.class, accessRequestId);
            ir.setExternalTicketId(body.reqId);
            ir.setSource("Service-Now");
            ir.setRequesterDisplayName(launcherDisplayName);
            ir.getAttributes().put("requestProcessed", "init");
            context.saveObject(ir);
            context.commitTransaction();
        }
        // One auto-approval workflow runs per account request; each finds its body through the
        // externalTaskId set on every account request in the build loop, and all share the one
        // request id.
        if (body.isApprovedInSN != null && body.isApprovedInSN.equalsIgnoreCase("yes")) {
            for (ProvisioningPlan.AccountRequest accountRequest : plan.getAccountRequests()) {
                String id = accountRequest.getArgument("externalTaskId").toString();
                AutoApprovalWorkflowConfig  config = AutoApprovalWorkflowConfig.builder()
                        .context(context)
                        .accessRequest(requestsMap.get(id))
                        .accessRequestId(accessRequestId)
                        .accountRequest(accountRequest)
                        .plan(plan)
                        .build();
                executeAutoApprovalFlow(config, snSetUpUserName);
            }
        }
        if (null != ir && null != wfcontext)
        {
            wfcontext.getWorkflowCase().addMessages(ir.getErrors());
        }
        JSONObject jo = new JSONObject();
        jo.put("identityRequestId",accessRequestId);
        jo.put("errors",messages);
        logger.debug("*Result from request creation* "+jo);
        // Unlike the single endpoint, the JSON is wrapped in a JAX-RS Response with status 200 and
        // an explicit JSON media type.
        return Response.ok(jo.toString(), MediaType.APPLICATION_JSON).build();
    }

    /**
     * Checks a proposed change without creating anything, in three stages where each runs only if
     * the earlier ones found nothing: items in map already held, items in map or removeMap already
     * pending in executing requests, then policy violations from compiling the whole change.
     * Returns {"error":[...]}; an empty array means no problem was found.
     */
    @POST
    @Path("/getValidation")
    @Operation(
            summary = "Validate request from ServiceNow",
            description = "Validating an access request from the ServiceNow to IIQ",
            responses = {
                    @ApiResponse(
                            description = "Result of the validation",
                            content = @Content(schema = @Schema(implementation = Validation.class))
                    )
            },
            requestBody = @RequestBody(
                    required = true,
                    description = "`map` property includes data about the requesting items, depending on the type different attributes are required",
                    content = @Content(schema = @Schema(implementation = ValidationBody.class))
            )
    )
    @SecurityRequirement(name = "bearerAuth")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getAddRemoveValidation(Map param) throws GeneralException, JSONException {

        List<Map> removeMap = null;
        List<Map> map = null;
        String identityId = null;
        Identity identity = null;
        // identityName and identityAttributeName are required; a missing key makes toString throw
        // NullPointerException before any lookup.
        String identityName = param.get("identityName").toString();
        String identityAttributeName = param.get("identityAttributeName").toString();
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        JSONObject errorJo =  new JSONObject();
        logger.debug("*Request Validation started* ");
        // map and removeMap are switched off by sending false, as boolean or text; any other value
        // must be a List of item maps with type and name, plus id for map items and atribute,
        // value and application for entitlements.
        if(!param.get("map").toString().equals("false")) {
            map = (List) param.get("map");
        }
        if(!param.get("removeMap").toString().equals("false")) {
            removeMap = (List) param.get("removeMap");
        }

        List<String> error = new ArrayList<String>();

        if(identityName != null && identityAttributeName != null) {
            QueryOptions qoSearchIdentity = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(identityAttributeName,identityName));
            Iterator itIdentitySearh = context.search(Identity.class,qoSearchIdentity,"id");
            if (itIdentitySearh.hasNext()) {
                identityId = (String)((Object[]) itIdentitySearh.next())[0];
            }
            Util.flushIterator(itIdentitySearh);
        }
        // After a match identityName becomes the real Identity name, because later queries filter
        // on identity.name.
        if(identityId != null)
        {
            identity = context.getObjectById(Identity.class, identityId);
            identityName = identity.getName();
        }

        // With no identity only this one message is returned and the later stages are skipped.
        if(null == identity){
            error.add("The Identity '" + identityName + "' is not available in BranoBex IdentityIQ. Please check with administrator...");
        }else if(error.size() == 0) {

            if (map != null) {
                // The label lets a held role skip the rest of the held-role scan and move to the
                // next requested item, so each role adds at most one message.
                requestedAccess:
                for (int a =0 ; a< map.size() ; a++) {
                    String accessType = map.get(a).get("type").toString();
                    String accessName = map.get(a).get("name").toString();
                    // Entitlements are matched by catalogue id, trimmed, against the ids of
                    // catalogue rows found for each held entitlement; roles are matched by name
                    // against assignedRoles values.
                    String accessId = map.get(a).get("id").toString().trim();
                    if(accessType.equals("Role")){
                        logger.debug("* Validation if role is assigned* ");
                        QueryOptions qon = new QueryOptions();
                        qon.addFilter(Filter.eq("identity.id", identity.getId()));
                        qon.addFilter(Filter.eq("name", "assignedRoles"));
                        List<IdentityEntitlement> idRoles = context.getObjects(IdentityEntitlement.class, qon);
                        if (idRoles != null) {
                            for (IdentityEntitlement idbndl : idRoles) {
                                if(accessName.equals(idbndl.getValue())){
                                    String displayName = getRoleDisplayNameByName(context, accessName);
                                    error.add("The role " + displayName + " you have selected is already assigned.");
                                    logger.debug("The role " + displayName + " you have selected is already assigned.");
                                    continue requestedAccess;
                                }
                            }
                        }
                    }else{
                        QueryOptions qoe = new QueryOptions();
                        qoe.addFilter(Filter.eq("identity.name", identityName));
                        qoe.addFilter(Filter.eq("type", "Entitlement"));
                        List<IdentityEntitlement> idEntitlements = context.getObjects(IdentityEntitlement.class, qoe);
                        if(idEntitlements != null) {
                            for (IdentityEntitlement idEnt : idEntitlements) {
                              QueryOptions qom = new QueryOptions();
                              qom.addFilter(Filter.eq("value", idEnt.getValue()));
                              qom.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
                              List<ManagedAttribute> idenEntitlement = context.getObjects(ManagedAttribute.class, qom);
                              for (ManagedAttribute singleEnt : idenEntitlement) {
                                    if (accessId.equals(singleEnt.getId())){
                                        String displayName = getEntitlementDisplayNameById(context, singleEnt.getId());
                                        error.add("The entitlement " + displayName + " you have selected is already assigned.");
                                        logger.debug("The entitlement " + displayName + " you have selected is already assigned.");
                                        // break leaves only the catalogue-row loop for this held
                                        // entitlement; the other held entitlements are still
                                        // scanned.
                                        break;
                                    }
                              }
                            }
                        }
                    }
                }
            }
            // Pending check over IdentityRequests for the target that are still executing. For
            // each request item, add entries match a role name, or attribute, value and
            // application, with operation Add; remove entries match the same with operation
            // Remove. Each match names the pending request.
            if(error.size() == 0){
                QueryOptions qoReq = new QueryOptions();
                qoReq.addFilter(Filter.eq("IdentityRequest.targetId", identity.getId()));
                qoReq.addFilter(Filter.eq("IdentityRequest.executionStatus", "executing"));
                List<IdentityRequest> idReqs = context.getObjects(IdentityRequest.class, qoReq);
                for (IdentityRequest idReq : idReqs) {
                    List<IdentityRequestItem> reqItems = idReq.getItems();
                    for (IdentityRequestItem reqItem : reqItems) {
                        if (map != null && map instanceof List) {
                            for (int b=0 ; b< map.size() ; b++) {
                                String accessType = map.get(b).get("type").toString();
                                String accessName = map.get(b).get("name").toString();
                                if(accessType.equals("Role")){
                                    if(reqItem.getValue() != null)
                                    {
                                        String reqItemValue = reqItem.getValue().toString();
                                        if (null != reqItemValue && reqItemValue.equals(accessName) && reqItem.getOperation().toString().equals("Add")) {
                                            String displayName = getRoleDisplayNameByName(context, accessName);
                                            error.add("The role " + displayName + " you have selected has already been requested in a pending access request. Access Request Id: " + idReq.getName());
                                            logger.debug("The role "+displayName+" you have selected has already been requested in a pending access request. Access Request Id: "+idReq.getName());
                                            // break ends the scan of requested items for this
                                            // request item only; other request items and requests
                                            // are still checked, so one requested item can be
                                            // reported once per pending request that holds it.
                                            break;
                                        }
                                    }
                                }else{
                                    String attribute = map.get(b).get("atribute").toString();
                                    String value = map.get(b).get("value").toString();
                                    String application = map.get(b).get("application").toString();
                                    String reqItemValue = null;
                                    if(reqItem.getValue() != null) {
                                        reqItemValue = reqItem.getValue().toString();
                                    }
                                    String reqItemName = null;
                                    if(reqItem.getName() != null) {
                                        reqItemName = reqItem.getName();
                                    }
                                    // reqItem.getName() is the attribute name, compared with the
                                    // item's atribute key; value, attribute and application must
                                    // all match exactly, including case.
                                    if (null != reqItemValue && reqItemValue.equals(value) && null != reqItemName && reqItemName.equals(attribute) && reqItem.getApplication().equals(application) && reqItem.getOperation().toString().equals("Add")) {
                                        String displayName = getEntitlementDisplayNameByName(context, value, application);
                                        error.add("The entitlement " + displayName + " you have selected has already been requested in a pending access request. Access Request Id: " + idReq.getName());
                                        logger.debug("The entitlement " + displayName + " you have selected has already been requested in a pending access request. Access Request Id: " + idReq.getName());
                                        break;
                                    }
                                }
                            }
                        }
                        if (removeMap != null && removeMap instanceof List) {
                            for (int a=0 ; a< removeMap.size() ; a++) {
                                String accessType = removeMap.get(a).get("type").toString();
                                String accessName = removeMap.get(a).get("name").toString();
                                if(accessType.equals("Role")){
                                    if(reqItem.getValue() != null)
                                    {
                                        String reqItemValue = reqItem.getValue().toString();
                                        if (null != reqItemValue && reqItemValue.equals(accessName) && reqItem.getOperation().toString().equals("Remove")) {
                                            String displayName = getRoleDisplayNameByName(context, accessName);
                                            // Removal messages quote the requested name as sent
                                            // rather than a display name.
                                            error.add("The role " + accessName + " you have selected has already been requested in a pending access removal request. Access Request Id: " + idReq.getName());
                                            logger.debug("The role "+accessName+" you have selected has already been requested in a pending access removal request. Access Request Id: "+idReq.getName());
                                            break;
                                        }
                                    }
                                }else{
                                    String attribute = removeMap.get(a).get("atribute").toString();
                                    String value = removeMap.get(a).get("value").toString();
                                    String application = removeMap.get(a).get("application").toString();
                                    String reqItemValue = null;
                                    if(reqItem.getValue() != null) {
                                        reqItemValue = reqItem.getValue().toString();
                                    }
                                    String reqItemName = null;
                                    if(reqItem.getName() != null) {
                                        reqItemName = reqItem.getName();
                                    }
                                    if (null != reqItemValue && reqItemValue.equals(value) && null != reqItemName && reqItemName.equals(attribute) && reqItem.getApplication().equals(application) && reqItem.getOperation().toString().equals("Remove")) {
                                        String displayName = getEntitlementDisplayNameByName(context, value, application);
                                        error.add("The entitlement " + accessName + " you have selected has already been requested in a pending access removal request. Access Request Id: " + idReq.getName());
                                        logger.debug("The entitlement "+accessName+" you have selected has already been requested in a pending access removal request. Access Request Id: "+idReq.getName());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if(error.size() == 0){
                    // Compile the requested changes to check them for policy violations
                    ProvisioningPlan plan = new ProvisioningPlan();
                    plan.setIdentity(identity);
                    // Additions are added to the plan before removals, each as its own
                    // AccountRequest; entitlements reuse the native identity of the identity's
                    // first link on the application, as in the create endpoints.
                    if (map != null && map instanceof List) {
                        for (int c= 0; c< map.size() ; c++) {
                            String accessType = map.get(c).get("type").toString();
                            String accessName = map.get(c).get("name").toString();
                            if(accessType.equals("Role")) {
                                ProvisioningPlan.AccountRequest accountRequestRole = new ProvisioningPlan.AccountRequest();
                                accountRequestRole.setApplication("IIQ");
                                accountRequestRole.setOp(ProvisioningPlan.ObjectOperation.Modify);
                                ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest();
                                attr.setName("assignedRoles");
                                attr.setOp(ProvisioningPlan.Operation.Add);
                                attr.setValue(accessName);
                                accountRequestRole.add(attr);
                                plan.add(accountRequestRole);
                            } else {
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
                    if (removeMap != null && removeMap instanceof List) {
                        for (int a= 0; a< removeMap.size() ; a++) {
                            String accessType = removeMap.get(a).get("type").toString();
                            String accessName = removeMap.get(a).get("name").toString();
                            if(accessType.equals("Role")) {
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
                    // The compiled project and plan go to the workflow named Identity Request
                    // Violation Review with policyScheme fail and violations allowed; only
                    // policyViolations is read back from the launch's workflow context.
                    ProvisioningProject project = provisioner.compile(plan, null);
                    HashMap launchArgsMap = new HashMap();
                    launchArgsMap.put("identityName", identity.getName());
                    launchArgsMap.put("plan", plan);
                    launchArgsMap.put("project", project);
                    launchArgsMap.put("policyScheme", "fail");
                    launchArgsMap.put("optimisticProvisioning", "false");
                    launchArgsMap.put("flow", "RolesRequest");
                    launchArgsMap.put("requireViolationReviewComments", "false");
                    launchArgsMap.put("allowRequestsWithViolations", "true");
                    WorkflowLaunch wflaunch = new WorkflowLaunch();
                    Workflow wf = context.getObjectByName(Workflow.class, "Identity Request Violation Review");
                    wflaunch.setWorkflowName(wf.getName());
                    wflaunch.setWorkflowRef(wf.getName());
                    wflaunch.setVariables(launchArgsMap);

                    Workflower workflower = new Workflower(context);
                    WorkflowLaunch launch = workflower.launch(wflaunch);
                    // Each violation is read by policyType: SOD takes the first right and left
                    // bundle names, EntitlementSOD takes the value of the first and second entries
                    // of its entitlements list, which must hold at least two, and Advanced gives a
                    // generic message. E.g. SOD with rightBundles [R1] and leftBundles [L1] gives
                    // a message asking to remove R1 or L1.
                    List<Map> policyViolations = (List) launch.getWorkflowContext().getArguments().get("policyViolations");
                    if (policyViolations != null) {
                        for (Map policyViolation : policyViolations) {
                            String rightItem = null;
                            String leftItem = null;
                            if (policyViolation.get("policyType").toString().equals("SOD")) {
                                List<String> rightMap = (List) policyViolation.get("rightBundles");
                                List<String> leftMap = (List) policyViolation.get("leftBundles");
                                rightItem = rightMap.get(0).toString();
                                leftItem = leftMap.get(0).toString();
                            } else if (policyViolation.get("policyType").toString().equals("EntitlementSOD")) {
                                List<Map> rightEntMap = (List) policyViolation.get("entitlements");
                                List<Map> leftEntMap = (List) policyViolation.get("entitlements");
                                rightItem = rightEntMap.get(0).get("value").toString();
                                leftItem = leftEntMap.get(1).get("value").toString();
                            }
                            if (policyViolation.get("policyType").toString().equals("Advanced")) {
                                error.add("Policy Violations " + policyViolation.get("policyName") + " occured : Please remove related access from user.");
                            } else {
                                error.add("Policy Violations " + policyViolation.get("policyName") + " occured : Please remove " + rightItem + " or " + leftItem + " from user(whichever you have selected for this user).");
                            }
                        }
                    }
                }
            }
        }
        // error is never null, so the reply always carries an error array, empty when every stage
        // passed.
        if(error != null) {
            errorJo.put("error",error);
        }
        logger.debug("*Request Validation ends* "+errorJo.toString());
        return errorJo.toString();
    }


    /**
     * Returns the display name of the first Bundle with that id, or its name when the display name
     * is null, and an empty string when none matches; the loop returns on its first pass.
     */
    private String getRoleDisplayNameById(BranoBexContext context, String id) throws GeneralException {
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("id",id));
        List<Bundle> rolesResult = context.getObjects(Bundle.class, queryOptions);
        for(Iterator iterator = rolesResult.iterator(); iterator.hasNext();) {
            Bundle roleItem = (Bundle) iterator.next();
            return roleItem.getDisplayName() != null?roleItem.getDisplayName():roleItem.getName();
        }
        return "";
    }

    /**
     * Same as the id lookup but by role name; used to turn role names into readable text in
     * validation messages, falling back to the name and then to an empty string.
     */
    private String getRoleDisplayNameByName(BranoBexContext context, String name) throws GeneralException {
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("name",name));
        List<Bundle> rolesResult = context.getObjects(Bundle.class, queryOptions);
        for(Iterator iterator = rolesResult.iterator(); iterator.hasNext();) {
            Bundle roleItem = (Bundle) iterator.next();
            return roleItem.getDisplayName() != null?roleItem.getDisplayName():roleItem.getName();
        }
        return "";
    }

    /**
     * Looks up a ManagedAttribute by id and returns its display name or, when that is null,
     * getName(); an empty string when no row matches.
     */
    private String getEntitlementDisplayNameById(BranoBexContext context, String id) throws GeneralException {
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("id",id));
        List<ManagedAttribute> entitlementsResult = context.getObjects(ManagedAttribute.class, queryOptions);
        for(Iterator iterator = entitlementsResult.iterator(); iterator.hasNext();) {
            ManagedAttribute item = (ManagedAttribute) iterator.next();
            return item.getDisplayName() != null?item.getDisplayName():item.getName();
        }
        return "";
    }

    /**
     * Filters by value and application together, since the same value can exist on several
     * applications; e.g. value admins on two applications gives two rows, and the application
     * filter keeps one.
     */
    private String getEntitlementDisplayNameByName(BranoBexContext context, String name, String applicationName) throws GeneralException {
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.addFilter(Filter.eq("ManagedAttribute.value",name));
        queryOptions.addFilter(Filter.eq("ManagedAttribute.application.name",applicationName));
        List<ManagedAttribute> entitlementsResult = context.getObjects(ManagedAttribute.class, queryOptions);
        for(Iterator iterator = entitlementsResult.iterator(); iterator.hasNext();) {
            ManagedAttribute item = (ManagedAttribute) iterator.next();
            return item.getDisplayName() != null?item.getDisplayName():item.getName();
        }
        return "";
    }

    /**
     * Launches the fixed auto-approval workflow for one requested item, then completes that item's
     * approval work items for the external approver. Work items are chosen by request id, by owner
     * equal to the requester Identity, and by a description ending in the item's taskId. Approval
     * dates are optional strings in yyyy-MM-dd HH:mm:ss read as UTC.
     */
    private void executeAutoApprovalFlow(AutoApprovalWorkflowConfig config, String snSetUpUserName) throws GeneralException {
        BranoBexContext context = config.getContext();
        CreateAccessRequestBody req = config.getAccessRequest();
        Attributes<String, Object> wfSNApprovalArgs = new Attributes<String, Object>();
        String workflowNameSNApproval = "SP_SPNT_SNOW_INT_AutoApproveServiceNowRequest";
        logger.debug("*Branobex auto approve workflow is * "+workflowNameSNApproval);
        // Case name example: identity u1, request id R7 and task T5 give Manager Approval Run
        // followed by the workflow name, then for: u1 (R7 -> T5).
        String caseName =  "Manager Approval Run "+workflowNameSNApproval+" for: "+req.identityName+" (" + config.getAccessRequestId()+" -> "+req.taskId+")";
        wfSNApprovalArgs.put("snSetUpUserName", snSetUpUserName);
        wfSNApprovalArgs.put("snApprover", req.snApprover);
        wfSNApprovalArgs.put("snApprovalStartDate", req.snApprovalStartDate);
        wfSNApprovalArgs.put("snApprovalEndDate", req.snApprovalEndDate);
        wfSNApprovalArgs.put("snApprovalComments", req.snApprovalComments);
        wfSNApprovalArgs.put("identityRequestId", config.getAccessRequestId());
        wfSNApprovalArgs.put("accountRequest", config.getAccountRequest());
        wfSNApprovalArgs.put("plan", config.getPlan());
        wfSNApprovalArgs.put("caseName", caseName);
        wfSNApprovalArgs.put("taskId", req.taskId);
        Date snApprovalStartDt = null;
        Date snApprovalEndDt = null;

        // A local SimpleDateFormat keeps the parser out of shared state; UTC is set so a time like
        // 10:00:00 means 10:00 UTC whatever the server zone.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A ParseException leaves the date null; items then get no start date, and their end date
        // falls back to now.
        if(null != req.snApprovalStartDate) {
            try {
                snApprovalStartDt = sf.parse(req.snApprovalStartDate);
            } catch (ParseException e) {

            }
        }
        if(null != req.snApprovalEndDate) {
            try {
                snApprovalEndDt = sf.parse(req.snApprovalEndDate);
            } catch (ParseException e) {

            }
        }

        WorkflowLaunch wflaunchSNApproval = new WorkflowLaunch();
        // The auto-approval workflow must exist under this fixed name; otherwise wfSNApproval is
        // null and getName() throws.
        Workflow wfSNApproval = context.getObjectByName(Workflow.class, workflowNameSNApproval);
        wflaunchSNApproval.setWorkflowName(wfSNApproval.getName());
        wflaunchSNApproval.setWorkflowRef(wfSNApproval.getName());
        wflaunchSNApproval.setCaseName(caseName);
        wflaunchSNApproval.setVariables(wfSNApprovalArgs);

        Workflower workflowerSNApproval = new Workflower(context);
        WorkflowLaunch launchSNApproval = workflowerSNApproval.launch(wflaunchSNApproval);
        String taskResultIdSNApproval = launchSNApproval.getTaskResult().getId();
        logger.debug("*Branobex auto approve workflow is * "+taskResultIdSNApproval);

        // Approve the matching work items on behalf of the ServiceNow approver
        QueryOptions qo = new QueryOptions();
        // The three filters are combined with Filter.and. The END match means task id 42 also
        // matches a description ending in 142.
        Filter f1 = Filter.eq("identityRequestId",config.getAccessRequestId());
        // Owner is compared with the requester Identity object, so only work items assigned to
        // that identity are completed.
        Filter f2 = Filter.eq("owner",context.getObjectByName(Identity.class, snSetUpUserName));
        Filter f3 = Filter.like("description", config.getAccessRequest().taskId, Filter.MatchMode.END);
        ArrayList<Filter> filters = new ArrayList<Filter>();
        filters.add(f1);
        filters.add(f2);
        filters.add(f3);
        qo.addFilter(Filter.and(filters));
        // Only names are projected; each work item is reloaded by name to reach its ApprovalSet.
        Iterator<Object[]> it = context.search(WorkItem.class, qo, "name");
        while(it.hasNext()) {
            Object[] valueswi = it.next();
            String name = (String) valueswi[0];
            WorkItem wi = context.getObjectByName(WorkItem.class, name);
            if(wi != null)
            {
                ApprovalSet set = wi.getApprovalSet();
                if(set != null)
                {
                    List<ApprovalItem> appItems = set.getItems();
                    if(null != appItems && appItems.size()>0) {
                        // Every approval item in the set is marked finished and approved with
                        // snApprover as approver and owner, whatever task it belongs to.
                        for (ApprovalItem item : appItems) {
                            item.setApprover(req.snApprover);
                            item.setOwner(req.snApprover);
                            item.setState(WorkItem.State.Finished);
                            if(snApprovalStartDt != null) {
                                item.setStartDate(snApprovalStartDt);
                            }
                            if(snApprovalEndDt != null) {
                                item.setEndDate(snApprovalEndDt);
                            }else{
                                // Without a parsed end date the approval is stamped with the
                                // current time.
                                item.setEndDate(new Date());
                            }
                            String approverComment = "ServiceNow (" + req.taskId + ")";
                            // The new list replaces the item's comments: an optional approver
                            // line, then a line built from the task id with the approval comments
                            // after a colon when present; both are authored by the requester name.
                            ArrayList<Comment> commentssnApproval = new ArrayList<Comment>();
                            if (req.snApprover != null && req.snApprover.length() > 0) {
                                commentssnApproval.add(new Comment("ServiceNow Approver: "+req.snApprover, snSetUpUserName));
                            }
                            if (req.snApprovalComments != null && req.snApprovalComments.length() > 0) {
                                commentssnApproval.add(new Comment(approverComment + ": " + req.snApprovalComments, snSetUpUserName));
                            }else{
                                commentssnApproval.add(new Comment(approverComment, snSetUpUserName));
                            }
                            item.setComments(commentssnApproval);
                            item.approve();
                        }
                        // finish runs once per work item after all its approval items are
                        // approved; work items without a set or with no items are left untouched.
                        Workflower wfSNApprovalFinish = new Workflower(context);
                        wfSNApprovalFinish.finish(wi);
                    }
                }
            }
        }
    }

    /**
     * Prefers the branobex.rest.identityName request attribute and falls back to
     * branobex.oauth.identityName; when neither is set, toString throws NullPointerException, so
     * each caller needs a request carrying one of them.
     */
    private String getAuthenticatedUser() {
        Object attribute = request.getAttribute("branobex.rest.identityName") == null ? request.getAttribute("branobex.oauth.identityName") : request.getAttribute("branobex.rest.identityName");
        return attribute.toString();
    }

    /**
     * Accepts whatever DateTimeFormatter.ISO_DATE_TIME parses: date, T, time and an optional
     * offset or zone. It checks syntax only and does not require an offset.
     */
    private boolean isValidISODateTime(String date) {
        try {
            DateTimeFormatter.ISO_DATE_TIME.parse(date);
            return true;
        }  catch (DateTimeParseException ex) {
            return false;
        }
    }
}
