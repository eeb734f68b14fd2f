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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.authorization.Authorizer;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.Bundle;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityEntitlement;
import branobex.object.ManagedAttribute;
import branobex.object.QueryOptions;
import branobex.rest.model.AccessList;
import branobex.rest.model.AccessListBody;
import branobex.rest.model.SearchAccessObject;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.web.modeler.RoleUtil;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name = "bearerAuth", type = SecuritySchemeType.HTTP, scheme = "bearer", description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource
{
    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);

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
        String identityId = null;
        Identity identity = null;
        String roleType="";
        int limit = 0;
        int offset = 0;
        boolean sortOrderFromAdd = true;
        String sortColumnBy = "name";
        String identityName = param.get("identityName");
        String identityAttributeName = param.get("identityAttributeName");
        String filter = param.get("basicFilter");
        if (param.get("limit") != null) {
            limit = Integer.parseInt(param.get("limit"));
            if (limit > 250) {
                limit = 250;
            }
        }
        if (param.get("offset") != null) {
            offset = Integer.parseInt(param.get("offset"));
        }
        if (param.get("roleTypes") != null) {
            roleType = param.get("roleTypes");
            roleType = roleType.replaceAll("\\s", "");
        }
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
        if (identityName != null && identityAttributeName != null) {
            QueryOptions qoSearchIdentity  = new QueryOptions();
            qoSearchIdentity.addFilter(Filter.eq(identityAttributeName, identityName));
            Iterator itIdentitySearch = context.search(Identity.class, qoSearchIdentity, "id");
            if (itIdentitySearch.hasNext()) {
                identityId = (String) ((Object[]) (Object[]) itIdentitySearch.next())[0];
            }
        }
        if (identityId != null) {
            identity = (Identity) context.getObjectById(Identity.class, identityId);
        }
        List<ManagedAttribute> entList= new ArrayList<>();
        List<Bundle> roleList = new ArrayList<>();
        List idEntitList=new ArrayList();
        List idRole=new ArrayList();
        try {
            if (null == identity) {
                itemsAll.put("msg", "invalidIdentityName");
            } else {
                logger.debug("Input filter string " + filter);
                if (filter.equals("") && roleType.equals("")) {
                    logger.error("Native search filter and role types should not be empty : ");
                } else {
                    QueryOptions queryOptionsForEntilements = new QueryOptions();
                    queryOptionsForEntilements.setOrderAscending(sortOrderFromAdd);
                    queryOptionsForEntilements.setOrderBy(Util.isEmpty(sortColumnBy) ? "displayName" : sortColumnBy);
                    queryOptionsForEntilements.addFilter(Filter.eq("requestable",true));
                    queryOptionsForEntilements.addFilter(Filter.ne("ManagedAttribute.type","Permission"));
                    logger.debug("Filter query string " + queryOptionsForEntilements.toString());
                    List<ManagedAttribute> maList1 = context.getObjects(ManagedAttribute.class, queryOptionsForEntilements);
                    logger.debug("Retrieved Entitlement list " + maList1);
                  //filter based on search string
                    for (ManagedAttribute ent:maList1)
                    {
                        String entDescription = ent.getDescription("en_US");
                        String displayName  = ent.getDisplayableName();
                        if ((!Util.isNullOrEmpty(entDescription) && entDescription.toLowerCase().contains(filter.toLowerCase())) || (!Util.isNullOrEmpty(displayName) && displayName.toLowerCase().contains(filter.toLowerCase())))
                        {
                            entList.add(ent);
                    }
                    }
                    logger.debug("Final Entitlement list "+entList);
                    //Get roles for the search
                    RoleUtil roleUtil = new RoleUtil();
                    QueryOptions queryOptionsForRoles = new QueryOptions();
                    queryOptionsForRoles.setOrderAscending(sortOrderFromAdd);
                    queryOptionsForRoles.setOrderBy(Util.isEmpty(sortColumnBy) ? "displayName" : sortColumnBy);
                    //Get roles matching roleType filter
                    if (!(roleType.equals("")) && roleType != null && roleType.length() > 0)
                    {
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
            logger.error("Exception : "+ e.toString());
            e.printStackTrace();
        }
        if (items != null) {
            itemsAll.put("AddAllResultsCount",items.size());
            if(offset > 0 && limit > 0 && items.size() > 0)
            {
                int leftover = items.size() % limit;
                if(leftover > 0 && offset == (int)Math.ceil((double)items.size() / limit))
                {
                    items = items.subList(limit*(offset-1),(limit*offset)-(limit-leftover));
                }
                else
                {
                    items = items.subList(limit*(offset-1),limit*offset);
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
        if (Util.isEmpty(accessObjectId) || Util.isEmpty(accessObjectId)) {
            logger.error("accessObjectId should not be empty");
            throw new WebApplicationException("accessObjectId should not be empty", 404);
        }
        SearchAccessObject searchObj = new SearchAccessObject();
        try
        {
            authorize(new Authorizer[]{new OAuthRightAuthorizer(new String[]{"FullAccessServiceNowServiceCatalog"})});
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            Bundle aoRole = (Bundle) context.getObjectById(Bundle.class, accessObjectId);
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
                 aoEnt = (ManagedAttribute) context.getObjectById(ManagedAttribute.class, accessObjectId);
                if (aoEnt != null)
                {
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
