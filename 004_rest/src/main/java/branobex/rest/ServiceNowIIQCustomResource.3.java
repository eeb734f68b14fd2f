package branobex.rest;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.Path;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.ColumnConfig;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityEntitlement;
import branobex.object.ManagedAttribute;
import branobex.object.QueryOptions;
import branobex.tools.GeneralException;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name = "bearerAuth", type = SecuritySchemeType.HTTP, scheme = "bearer", description = "" +
		"Authentication is working through the bearer pattern. You can use basic flow with encoded " +
		"username and password or generate access keys through the IIQ admin panel which will allow you " +
		"to use OAuth flow and JWT access token")
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {

	/**
	 * Building the the entitlement grid default columns in one centralized place
	 * where the order will will be the integral part
	 * @return list of column configuration item, responsible to define default columns
	 */
	private List<ColumnConfig> getEntitlementColumnConfigs() {
		// A new list is built on every call, so callers may modify the returned list without
		// affecting later calls.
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
		columnConfig4.setDataIndex("accountName");
		columnConfig4.setStateId("accountName");

		ColumnConfig columnConfig5 = new ColumnConfig();
		columnConfig5.setHeaderKey("ui_access_attribute");
		columnConfig5.setDataIndex("attribute");
		columnConfig5.setStateId("attribute");
		columnConfig5.setGroupProperty("attribute");
		columnConfig5.setProperty("attribute");
		columnConfig5.setSortProperty("attribute");

		// This has no header key and is field-only, so it supplies the entitlement value as data
		// rather than a headed column.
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

		// This shares dataIndex and stateId "application" with columnConfig3 but carries
		// application.id rather than application.name. It is field-only, like columnConfig6.
		ColumnConfig columnConfig8 = new ColumnConfig();
		columnConfig8.setFieldOnly(true);
		columnConfig8.setDataIndex("application");
		columnConfig8.setStateId("application");
		columnConfig8.setGroupProperty("application.id");
		columnConfig8.setProperty("application.id");

		// The add order is the grid's default column order, so reordering these lines reorders the
		// columns.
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
		List assignedAccesses = new ArrayList();
		BranoBexContext context = BranoBexFactory.getCurrentContext();
		// querying identity entitlements on the identities object
		if (access_type.equalsIgnoreCase("entitlements")) {
			QueryOptions queryOptionsForIdentityEntitlements = new QueryOptions();
			queryOptionsForIdentityEntitlements.addFilter(Filter.eq("identity.name", requester.getName()));
			queryOptionsForIdentityEntitlements.addFilter(Filter.eq("type", "Entitlement"));
			List<IdentityEntitlement> idEntitlements = context.getObjects(IdentityEntitlement.class, queryOptionsForIdentityEntitlements);
			if (idEntitlements != null) {
				for (IdentityEntitlement idEnt : idEntitlements) {
					QueryOptions queryOptionsForManagedAttributes = new QueryOptions();
					queryOptionsForManagedAttributes.addFilter(Filter.eq("value", idEnt.getValue()));
					// A value alone can repeat across applications, so the managed attribute is
					// also narrowed by the entitlement's application name.
					queryOptionsForManagedAttributes.addFilter(Filter.eq("ManagedAttribute.application.name", idEnt.getAppName()));
					List<ManagedAttribute> identityEntitlements = context.getObjects(ManagedAttribute.class, queryOptionsForManagedAttributes);
					for (ManagedAttribute singleEnt : identityEntitlements) {
						// only entitlements assigned to all accounts of the identity are taken
						if (isAccessAssignedToAllAccounts(requester.getId(), singleEnt.getId())) {
							// This falls back to the raw value when no display name is set, so
							// every matched entitlement contributes exactly one string.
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
			QueryOptions queryOptionsForAssignedRoles = new QueryOptions();
			queryOptionsForAssignedRoles.addFilter(Filter.eq("identity.name", requester.getName()));
			// Role assignments are stored as IdentityEntitlement rows named "assignedRoles", with
			// the role name as the value. They are read directly, without a managed attribute
			// lookup.
			queryOptionsForAssignedRoles.addFilter(Filter.eq("name", "assignedRoles"));
			List<IdentityEntitlement> idRoles = context.getObjects(IdentityEntitlement.class, queryOptionsForAssignedRoles);
			if (idRoles != null) {
				for (IdentityEntitlement idbndl : idRoles) {
					assignedAccesses.add(idbndl.getValue());
				}
			}
		}
		// The result is a plain list, so the same name can appear more than once. For example, two
		// identity entitlements with the same value on one application each add their match.
		return assignedAccesses;
	}
}
