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
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.authorization.Authorizer;
import branobex.authorization.OAuthRightAuthorizer;
import branobex.object.Attributes;
import branobex.object.Bundle;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityEntitlement;
import branobex.object.ManagedAttribute;
import branobex.object.QueryOptions;
import branobex.rest.model.AccessList;
import branobex.rest.model.AccessListBody;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.web.modeler.RoleUtil;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name = "bearerAuth", type = SecuritySchemeType.HTTP, scheme = "bearer", description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {

	/** Logging variable */
	private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);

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
		authorize(new Authorizer[] { new OAuthRightAuthorizer(new String[] { "FullAccessServiceNowServiceCatalog" }) });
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
		if (param.get("limit") != null) {
			// The page size is capped at 250 records. A value that is not a number fails here with
			// NumberFormatException before any search is run.
			limit = Integer.parseInt(param.get("limit"));
			if (limit > 250) {
				limit = 250;
			}
		}
		if (param.get("offset") != null) {
			// This is a page number starting at 1 (see the paging at the end). 0 means no paging.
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
			// Any value other than exactly "asc" sorts descending.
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
		String remFilter = param.get("removeFilter");
		String calledFrom = param.get("calledFrom");

		JSONObject joAccessList = new JSONObject();
		String identitySize = param.get("identitySize");

		BranoBexContext context = BranoBexFactory.getCurrentContext();

		List<JSONObject> items = new ArrayList<JSONObject>();
		List<JSONObject> itemsRemove = new ArrayList<JSONObject>();

		// Getting business Roles
		List<Map<String, Object>> entDetails = null;
		String strRoleType = "business";
		List<String> arrRoleList = new ArrayList<>();
		if (!Util.isNullOrEmpty(roleType)) {
			// Arrays.asList returns a fixed-size list. After this assignment arrRoleList must not
			// be added to, only read.
			arrRoleList = Arrays.asList((roleType.split(",")));
		} else {
			arrRoleList.add(strRoleType);
		}

		JSONObject itemsAll = new JSONObject();
		// The identity is looked up by any attribute the caller names. Only the first match is
		// used.
		if (identityName != null && identityAttributeName != null) {
			QueryOptions qoSearchIdentity = new QueryOptions();
			qoSearchIdentity.addFilter(Filter.eq(identityAttributeName, identityName));

			// Only the id column is projected, so the search does not load full Identity objects.
			// The object is fetched once below.
			Iterator itIdentitySearch = context.search(Identity.class, qoSearchIdentity,
					"id");
			if (itIdentitySearch.hasNext()) {
				identityId = (String) ((Object[]) itIdentitySearch.next())[0];
			}
		}

		if (identityId != null) {
			identity = context.getObjectById(Identity.class, identityId);
		}

		List<ManagedAttribute> entList = new ArrayList<ManagedAttribute>();
		List<Bundle> roleList = new ArrayList<Bundle>();
		List idEntitList = new ArrayList();
		List idRole = new ArrayList();

		// "1" means a single identity was selected. Any other value takes the multi-user branch,
		// which does not look at the identity and does not drop already-held access.
		if (identitySize.equals("1")) {
			try {
				if (null == identity) {
					// An unknown identity returns only this message, with empty Add and Remove
					// lists.
					itemsAll.put("msg", "invalidIdentityName");
				} else if (calledFrom.equalsIgnoreCase("add")) {
					logger.debug("*Add roles and entitlement*");
					// The add search runs only when at least one of these filters is set. A
					// description filter on its own leaves the Add list empty.
					if ((!filter.equals(""))|| !(snAppList.equals("")) || !(roleType.equals("")) || !(entOwnerList.equals(""))
							|| !(entAttrDatalist.equals(""))) {

						QueryOptions queryOptionsForEntilements = new QueryOptions();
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
						queryOptionsForEntilements
								.setOrderBy(Util.isEmpty(orderColumnNameFromAdd) ? "displayName" : orderColumnNameFromAdd);
						// only requestable entitlements, no permissions
						queryOptionsForEntilements.addFilter(Filter.eq("requestable", true));
						queryOptionsForEntilements.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));
						logger.debug("Filter Qualification: " + queryOptionsForEntilements.toString());

						List<ManagedAttribute> maList = context.getObjects(ManagedAttribute.class,
								queryOptionsForEntilements);
						logger.debug("*Add roles and entitlement*" + maList);

						for (ManagedAttribute ent : maList) {
							// When a data classification is given, it is matched exactly (ignoring
							// case), and the description filter is not applied to entitlements.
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
								// The description is read in the en_US locale and matched as a
								// case-insensitive substring.
								String entDescription = ent.getDescription("en_US");
								// check the individual entitlement description
								if(!Util.isNullOrEmpty(entDescription) && entDescription.toLowerCase().contains(snDescription.toLowerCase()))
									entList.add(ent);
							} else {
								entList.add(ent);

							}
						}
						new RoleUtil();

						QueryOptions queryOptionsForRoles = new QueryOptions();
						// Order by functionality
						queryOptionsForRoles.setOrderAscending(sortOrderFromAdd);
						queryOptionsForRoles
								.setOrderBy(Util.isEmpty(orderColumnNameFromAdd) ? "displayName" : orderColumnNameFromAdd);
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
							queryOptionsForRoles.add(Filter.in("Bundle.type", arrRoleList));
						}
						if (entOwnerList != "" && entOwnerList != null && !entOwnerList.isEmpty()
								&& entOwnerList.length() > 0) {
							queryOptionsForRoles.add(Filter.eq("Bundle.owner.name", entOwnerList));
						}
						logger.debug("Filter Qualification Role: " + queryOptionsForRoles.toString());
						List<Bundle> bundle = context.getObjects(Bundle.class, queryOptionsForRoles);

						for (Bundle bdl : bundle) {
							// Disabled roles are never offered.
							if(!bdl.isDisabled()) {
							// With an application filter, a role qualifies when any of its simple
							// entitlements belongs to that application (names compared ignoring
							// case).
							if (snAppList != "" && snAppList != null && !snAppList.isEmpty()
									&& snAppList.length() > 0) {
								// fetching entitlements associated with role
								entDetails = RoleUtil.getAllSimpleEntitlements(bdl, context, new Locale("en_US"),
										TimeZone.getTimeZone("IST"), (Identity) context.getObjectByName(Identity.class, getAuthenticatedUser()));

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
												// Stops at the first entitlement from the
												// application, so a role is added at most once. This
												// holds even when its description does not match.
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
									// The assigned entitlement is mapped back to its catalog entry
									// by value plus application name.
									queryOptionsForManagedAttributes.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
									queryOptionsForManagedAttributes.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));
									List<ManagedAttribute> identityEntitlements = context
											.getObjects(ManagedAttribute.class,
													queryOptionsForManagedAttributes);
									for (ManagedAttribute singleEnt : identityEntitlements) {
										// Only entitlements that isAccessAssignedToAllAccounts
										// reports for this identity are treated as already held.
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
							// Entries are matched by display name, or by value when the display
							// name is null, the same key used to build idEntitList.
							for (int j = 0; j < idEntitList.size(); j++) {
								for (int index = 0; index < entList.size(); index++) {
									if (entList.get(index).getDisplayName() != null) {
										if (idEntitList.get(j).equals(entList.get(index).getDisplayName())) {
											entList.remove(index);
										}
									} else {
										if (idEntitList.get(j).equals(entList.get(index).getValue())) {
											entList.remove(index);
										}
									}

								}
							}
							// REMOVING THE ALREADY ASSIGNED BUSINESS ROLES
							QueryOptions queryOptionsForAssignedRoles = new QueryOptions();
							queryOptionsForAssignedRoles.addFilter(Filter.eq("identity.name", identity.getName()));
							// Role assignments are stored as IdentityEntitlement rows named
							// assignedRoles, whose value is the role name.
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
									// A role is dropped when its name equals an assigned role's
									// value.
									if (roleList.get(index).getName().toString().equals(idRole.get(i).toString())) {
										roleList.remove(index);
									}
								}
							}
						}

						// Roles are placed before entitlements in the Add list. Paging is applied
						// to this combined order.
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
							// The Add entry assumes every entitlement has an application.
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
				QueryOptions qoRoleRem = new QueryOptions();
				QueryOptions queryOptionsForAssignedEntitlements = new QueryOptions();
				if (null != identity) {
					qoRoleRem.addFilter(Filter.eq("identity.name", identity.getName()));
					queryOptionsForAssignedEntitlements.addFilter(Filter.eq("identity.name", identity.getName()));
					queryOptionsForAssignedEntitlements.addFilter(Filter.eq("type","Entitlement"));
					qoRoleRem.addFilter(Filter.eq("name", "assignedRoles"));
					// The application filter applies to assigned entitlements here by application
					// name.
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
						QueryOptions queryOptionsForAssignedManagedAttributes = new QueryOptions();
						queryOptionsForAssignedManagedAttributes.addFilter(Filter.eq("value", idEnt
								.getValue()));
						queryOptionsForAssignedManagedAttributes.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
						// Permission-type entries are left out of the remove list, the same as in
						// the add search.
						queryOptionsForAssignedManagedAttributes.addFilter(Filter.ne("ManagedAttribute.type", "Permission"));
						List<ManagedAttribute> idenEntitlement = context
								.getObjects(ManagedAttribute.class, queryOptionsForAssignedManagedAttributes);
						if (idenEntitlement != null) {
							for (ManagedAttribute singleEnt : idenEntitlement) {
								// The remove filter for entitlements matches on display name only,
								// ignoring case. An entitlement with no display name never
								// matches.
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
											// The account shown is the display name of the
											// IdentityEntitlement, falling back to its name.
											joEnts.put("account", idEnt.getDisplayName());
										} else {
											joEnts.put("account", idEnt.getName());
										}
										// The native identity and application id are returned so
										// the caller can target the exact account when removing.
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
					
					qoRoleRem.setOrderAscending(sortOrderFromRemove);
					// Assigned roles are always ordered by role name (the value), whatever
					// orderColumnNameFromRemove says.
					qoRoleRem.setOrderBy("value");
					List<IdentityEntitlement> idenRoles = context.getObjects(IdentityEntitlement.class,	qoRoleRem);
					logger.debug("******Assigned roles - Remove****** " + idenRoles);
					if (idenRoles != null) {
						for (IdentityEntitlement idbndl : idenRoles) {
							idRole.add(idbndl.getValue());
							QueryOptions qobndl = new QueryOptions();
							// Finds the role object by the assigned role's name.
							qobndl.addFilter(Filter.eq("name", idbndl.getValue()));
							List<Bundle> idenbundles = context.getObjects(Bundle.class, qobndl);
							for (Bundle idbndls : idenbundles) {
							// skip roles whose display name and name both miss the filter
							if (!Util.isNullOrEmpty(remFilter)) {
								
								// A role is kept when the filter appears in either its display
								// name or its name, ignoring case.
								if ((idbndls.getDisplayName()== null) || !idbndls.getDisplayName().toLowerCase().contains(remFilter.toLowerCase())) {
									if((idbndls.getName()==null) || !idbndls.getName().toLowerCase().contains(remFilter.toLowerCase()))
									continue;
								}								
							}
							
							// With an application filter, roles are listed only through
							// entDetails, which is filled only by the add-side role search.
							if (snRemoveAppList != "" && snRemoveAppList != null && !snRemoveAppList.isEmpty()
									&& snRemoveAppList.length() > 0) {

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
				// Lookup failures are only logged. The response still goes out with whatever was
				// collected before the error.
				logger.debug("Exception :"+e.toString());
				e.printStackTrace();
			}

		} else {
			// must need to work if multiple users selected.
			logger.debug("*Multiple users selected* ");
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
					// In the multi-user search, entitlements are always ordered by display name.
					// orderColumnNameFromAdd is used only for roles here.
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
					// Unlike the single-identity search, there is no fallback when the column name
					// is empty.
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
					new RoleUtil();

					for (Bundle bdl : bundle) {
						if(!bdl.isDisabled()) {
						if (snAppList != "" && snAppList != null && !snAppList.isEmpty()
								&& snAppList.length() > 0) {
							// fetching entitlements associated with role
							entDetails = RoleUtil.getAllSimpleEntitlements(bdl, context, new Locale("en_US"),
									TimeZone.getTimeZone("IST"), (Identity) context.getObjectByName(Identity.class, getAuthenticatedUser()));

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
					// Errors are printed but not logged. The Add list may be partial or empty.
					e.printStackTrace();
				}
			}
		}
		// adding items and pagination
		if (items != null) {

			// This is the count before paging, so the caller can work out the number of pages.
			itemsAll.put("AddAllResultsCount", items.size());
			if ((offset > 0) && (limit > 0) && (items.size() > 0)) {
				// Offset is a 1-based page number, not a record offset. Paging runs only when both
				// offset and limit are positive; otherwise the whole Add list is returned and
				// AddPaginatedResultsCount is left out. Example: 23 items with limit 10 give pages
				// [0,10), [10,20) and [20,23).
				int leftover = (items.size() % limit);
				// This is the short last page. With 23 items, limit 10 and offset 3, leftover is 3
				// and ceil(23/10) is 3, so the end index is 30 - (10 - 3) = 23 instead of 30.
				if ((leftover > 0) && (offset == (int) Math.ceil((double) items.size() / limit))) { // last page

					// The start index is always limit * (offset - 1). Only the end index is
					// trimmed by the missing (limit - leftover) records.
					items = items.subList((limit * (offset - 1)), ((limit * offset) - (limit - leftover)));
				} else {
					// A full page, including the last page when the item count is an exact
					// multiple of limit (leftover is 0).
					items = items.subList((limit * (offset - 1)), (limit * offset));
				}
				itemsAll.put("AddPaginatedResultsCount", items.size());
			}

			itemsAll.put("Add", items);
		}
		// adding remove items
		if (itemsRemove != null) {
			itemsAll.put("Remove", itemsRemove);
		}

		// putting items in joAccessList
		if (itemsAll != null) {
			// The response is shaped as {"accessList": {"Add": [...], "Remove": [...], counts,
			// optional msg}}.
			joAccessList.put("accessList", itemsAll);
		}
		logger.debug("*List to request access* "+joAccessList.toString());
		return joAccessList.toString();
	}

	
}
