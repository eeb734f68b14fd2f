package branobex.rest;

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
import branobex.authorization.Authorizer;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.Application;
import branobex.object.Bundle;
import branobex.object.ColumnConfig;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.ManagedAttribute;
import branobex.object.QueryOptions;
import branobex.rest.model.AccessItems;
import branobex.rest.model.AccessItemsBody;
import branobex.rest.model.ConfigurationResponse;
import branobex.rest.model.EntitlementOwnerList;
import branobex.rest.model.FilterList;
import branobex.service.useraccess.UserAccessSearchResults;
import branobex.tools.GeneralException;
import branobex.tools.Util;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name="bearerAuth", type=SecuritySchemeType.HTTP, scheme="bearer", description="Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource{


    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);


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

        authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        JSONObject joOwnerList =  new JSONObject();

        QueryOptions qor = new QueryOptions();

        List<QueryOptions.Ordering> orderings = new ArrayList<QueryOptions.Ordering>();

        QueryOptions.Ordering o = new QueryOptions.Ordering("owner.displayName", true);

        orderings.add(o);

        qor.setOrderings(orderings);

        qor.setDistinct(true);

        qor.addFilter(Filter.eq("requestable", true));
        qor.addFilter(Filter.notnull("owner"));

        List<Map<String,String>> ownerList = new ArrayList<Map<String, String>>();


        List<String> entOwnerList = new ArrayList<String>();

        List<String> attributes = new ArrayList<String>();

        attributes.add("owner.name");
        attributes.add("owner.displayName");

        Iterator iterator = context.search(ManagedAttribute.class,qor,attributes);

        while(iterator.hasNext()){

            Object[] values = (Object[]) iterator.next();

            String ownerName = (String) values[0];
            String ownerDisplayName = (String) values[1];

            Map<String, String> ownerMap = new HashMap<String, String>();
            ownerMap.put("identityName", ownerName);
            ownerMap.put("identityDisplayName", ownerDisplayName);

            ownerList.add(ownerMap);
            entOwnerList.add(ownerName);
        }
        Util.flushIterator(iterator);

        QueryOptions qor1 = new QueryOptions();

        qor1.setOrderings(orderings);
        qor1.setDistinct(true);
        qor1.addFilter(Filter.notnull("owner"));

        iterator = context.search(Bundle.class,qor1,attributes);

        while(iterator.hasNext()){

            Object[] values = (Object[]) iterator.next();

            String ownerName = (String) values[0];
            String ownerDisplayName = (String) values[1];

            if(!entOwnerList.contains(ownerName)){

                Map<String, String> ownerMap = new HashMap<String, String>();
                ownerMap.put("identityName", ownerName);
                ownerMap.put("identityDisplayName", ownerDisplayName);

                ownerList.add(ownerMap);
            }
        }

        Util.flushIterator(iterator);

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

        authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});

        BranoBexContext context = BranoBexFactory.getCurrentContext();

        JSONObject joFilterList =  new JSONObject();
        JSONObject joFilterLists =  new JSONObject();


        joFilterList.put("joAppList",getApplicationList());

        joFilterList.put("joEntOwnerList",getEntitlementOwner());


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
        authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});
        BranoBexContext context = BranoBexFactory.getCurrentContext();
        JSONObject response = new JSONObject();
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

        logger.trace("Entering getAccessItems for param `"+param.toString()+"`.");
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
        int identitySize = !Util.isNullOrEmpty(param.get("identitySize")) ? Integer.parseInt(param.get("identitySize")) : 0;
        long totalResultCount = 0;
        //Add access
        if (!Util.isNullOrEmpty(param.get("calledFrom")) && param.get("calledFrom").equalsIgnoreCase("add")) {
            try {
                UserAccessSearchResults searchResult = search(param, "Keyword");
                results = searchResult.getResults();
                totalResultCount = searchResult.getTotalResultCount();
                if (identitySize == 1) {
                    assignedAccess = getAssignedAccesses(getIdentity(param.get("identityName"), param.get("identityAttributeName")), param.get("accessType"));
                }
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
        } else if (!Util.isNullOrEmpty(param.get("calledFrom")) && param.get("calledFrom").equalsIgnoreCase("remove")) {
            try {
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
        List<JSONObject> items = new ArrayList<>();
        if (results != null) {
            for (Map<String, Object> result : results) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", result.get("id"));
                jsonObject.put("displayName", result.get("displayableName"));
                jsonObject.put("name",result.get("name"));
                jsonObject.put("description", result.get("description"));
                jsonObject.put("type", result.get("accessType"));
                jsonObject.put("Owner", result.get("owner.displayName"));
                if (result.get("accessType").equals("Entitlement")) {
                    jsonObject.put("application", result.get("application.name"));
                    jsonObject.put("applicationId", result.get("application.id"));
                    jsonObject.put("attribute", result.get("attribute"));
                    jsonObject.put("value", result.get("value"));
                    if (!Util.isNullOrEmpty(result.get("displayableName").toString())) {
                        jsonObject.put("name", result.get("displayableName"));
                    } else {
                        jsonObject.put("displayName", result.get("value"));
                        jsonObject.put("name", result.get("value"));
                    }
                    if (result.get("nativeIdentity") != null) {
                        jsonObject.put("nativeIdentifier", result.get("nativeIdentity").toString());

                    }
                    if(result.get("accountName")!=null) {
                        jsonObject.put("account", result.get("accountName").toString());
                    }
                }
                //Flag accesses the single selected identity already has
                if (identitySize == 1) {
                    if (result.get("accessType").equals("Entitlement")) {
                        if (!Util.isNullOrEmpty(result.get("displayableName").toString())) {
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
                    jsonObject.put("isAlreadyAssigned", false);
                }


                items.add(jsonObject);
            }
        }
        JSONObject returnItem = new JSONObject();
        returnItem.put("accessItems", items);
        returnItem.put("totalResultCount", totalResultCount);
        return returnItem.toString();
    }

    private UserAccessSearchResults search(Map<String, String> param, String searchType) throws GeneralException {

        logger.trace("Entering search");

        String identityId = null, requesterId = null, applicationId=null, ownerId=null;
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
        if(!Util.isNullOrEmpty(identityName) && !Util.isNullOrEmpty(identityAttributeName)){
            Identity identity = getIdentity(identityName,identityAttributeName);
            if(identity == null){
                throw new GeneralException("Identity is missing in IIQ");
            }
            identityId = identity.getId();
        }
        if(!Util.isNullOrEmpty(requesterName) && !Util.isNullOrEmpty(identityAttributeName)){
            Identity requester = getIdentity(requesterName,identityAttributeName);
            if(requester != null) {
                requesterId = requester.getId();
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

        UserAccessUtil   userAccessUtil  = new UserAccessUtil(context,new Locale("en_US"));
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
        if(accessType.equals("entitlements")) {
            columns.put("Entitlement", getEntitlementColumnConfigs());
            String accessTypeFilter = "Entitlement";
            queryParameters.put("accessType", accessTypeFilter);
            if(!Util.isNullOrEmpty(applicationId)) {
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
            if(!Util.isNullOrEmpty(applicationId) && !Util.isNullOrEmpty(filterApplicationName)) {
                String applicationFilter = "{\"operation\":\"Equals\",\"value\":[\"" + filterApplicationName + "\"]}";
                queryParameters.put("sourceApplicationNames", applicationFilter);
            }
            if(!Util.isNullOrEmpty(ownerId) && !Util.isNullOrEmpty(filterOwnerName)){
                queryParameters.put("roleOwnerId", ownerId);
            }
        }
        Identity requester = (Identity) context.getObjectById(Identity.class, requesterId);
        if (requester != null)
            context.setUserName(requester.getName());
        return userAccessUtil.getResults(queryParameters, columns,requester);
    }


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

}
