/*
 * Turns request-access queries into pages of maps. getResults first picks roles (Bundle) or
 * entitlements (ManagedAttribute) from accessType and builds the projection: id first, then the
 * configured column properties. It then gathers rows from either the held-access path or the
 * keyword path. Both paths build their filters with query() and turn projection rows into maps
 * with rows(), which also loads each object for its name and description. The context and locale
 * fixed at construction serve every query, and the locale also selects descriptions. The collected
 * rows are sliced by start and limit, and the full count goes back with the slice.
 */
package branobex.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import branobex.api.BranoBexContext;
import branobex.object.BranoBexObject;
import branobex.object.Bundle;
import branobex.object.ColumnConfig;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityEntitlement;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.QueryOptions;
import branobex.service.useraccess.UserAccessSearchResults;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.web.modeler.RoleUtil;

/**
 * Runs the request-access searches behind accessItems: "Keyword" gives the requestable roles or
 * entitlements that match the query and filters, "CurrentAccess" what the identity holds. Each row
 * is a map keyed by the column properties plus id, name, displayableName, description and
 * accessType; held entitlements also carry nativeIdentity and accountName.
 */
public class UserAccessUtil {
    /**
     * Every search, object load and role-entitlement expansion in the class runs through this
     * context.
     */
    private final BranoBexContext context;
    /**
     * Its toString() picks the description language, and it is passed on when role entitlements
     * are expanded.
     */
    private final Locale locale;

    public UserAccessUtil(BranoBexContext context, Locale locale) {
        this.context = context;
        this.locale = locale;
    }

    public UserAccessSearchResults getResults(Map<String, String> queryParameters, Map<String, List<ColumnConfig>> columns,
                                              Identity requester) throws GeneralException {
        // Any accessType other than "Role", null included, is treated as an entitlement search.
        boolean role = "Role".equals(queryParameters.get("accessType"));
        Class<? extends BranoBexObject> cls = role ? Bundle.class : ManagedAttribute.class;
        List<String> properties = new ArrayList<>();
        // id must stay first: rows() reads values[0] as the id to load each matched object.
        properties.add("id");
        // Without column settings for the type, only id is projected and rows carry just the
        // fields rows() adds.
        List<ColumnConfig> columnConfigs = columns.get(role ? "Role" : "Entitlement");
        if (columnConfigs != null) {
            for (ColumnConfig column : columnConfigs) {
                if (column.getProperty() != null) {
                    properties.add(column.getProperty());
                }
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Held access comes from the identity's IdentityEntitlement records: role assignments are
        // the records named assignedRoles, and entitlements are the records of type Entitlement.
        if ("CurrentAccess".equals(queryParameters.get("searchType"))) {
            QueryOptions held = new QueryOptions();
            held.addFilter(Filter.eq("identity.id", queryParameters.get("identityId")));
            held.addFilter(role ? Filter.eq("name", "assignedRoles") : Filter.eq("type", "Entitlement"));
            for (IdentityEntitlement entitlement : context.getObjects(IdentityEntitlement.class, held)) {
                // Each held record gets its own search with the shared filters, matched by role
                // name, or by entitlement value together with application name, so one record may
                // yield several rows or none.
                QueryOptions qo = query(queryParameters);
                if (role) {
                    qo.addFilter(Filter.eq("name", entitlement.getValue()));
                } else {
                    qo.addFilter(Filter.eq("value", entitlement.getValue()));
                    qo.addFilter(Filter.eq("application.name", entitlement.getAppName()));
                }
                for (Map<String, Object> row : rows(cls, qo, properties, queryParameters, requester)) {
                    if (!role) {
                        row.put("nativeIdentity", entitlement.getNativeIdentity());
                        // The account fields come from the held record, not from the matched
                        // entitlement, so two holdings of one entitlement on different accounts
                        // stay apart.
                        row.put("accountName", accountName(queryParameters.get("identityId"), entitlement));
                    }
                    rows.add(row);
                }
            }
        } else {
            QueryOptions qo = query(queryParameters);
            if (!role) {
                // Keyword results are limited to requestable entitlements that are not of type
                // Permission; held access skips this, so it can list anything the identity holds.
                qo.addFilter(Filter.eq("requestable", true));
                qo.addFilter(Filter.ne("type", "Permission"));
            }
            qo.addFilter(Filter.eq("disabled", false));
            // Only keyword results are ordered by displayName; held rows keep the order of the
            // held records.
            qo.setOrderBy("displayName");
            rows.addAll(rows(cls, qo, properties, queryParameters, requester));
        }
        // start is clamped to the row count and limit defaults to all rows. With 25 rows, start 20
        // and limit 10 give rows 20 to 24 and a total of 25; start 30 gives an empty page. start
        // must not be negative, since subList rejects a negative index.
        int from = Math.min(number(queryParameters.get("start"), 0), rows.size());
        int to = Math.min(from + number(queryParameters.get("limit"), rows.size()), rows.size());
        // The slice is copied out because subList is only a view of rows; the second argument is
        // the count before paging.
        return new UserAccessSearchResults(new ArrayList<>(rows.subList(from, to)), rows.size());
    }

    private QueryOptions query(Map<String, String> queryParameters) {
        QueryOptions qo = new QueryOptions();
        String query = queryParameters.get("query");
        // The query text matches anywhere in either the name or the displayName.
        if (!Util.isNullOrEmpty(query)) {
            qo.addFilter(Filter.or(Filter.like("name", query, Filter.MatchMode.ANYWHERE),
                    Filter.like("displayName", query, Filter.MatchMode.ANYWHERE)));
        }
        if (queryParameters.get("applicationIds") != null) {
            // applicationIds and ownerId arrive as JSON text with a value field and may hold
            // several ids; roleOwnerId below is a single plain id.
            qo.addFilter(Filter.in("application.id", values(queryParameters.get("applicationIds"))));
        }
        if (queryParameters.get("ownerId") != null) {
            qo.addFilter(Filter.in("owner.id", values(queryParameters.get("ownerId"))));
        }
        if (queryParameters.get("roleOwnerId") != null) {
            qo.addFilter(Filter.eq("owner.id", queryParameters.get("roleOwnerId")));
        }
        return qo;
    }

    private List<Map<String, Object>> rows(Class<? extends BranoBexObject> cls, QueryOptions qo, List<String> properties,
                                           Map<String, String> queryParameters, Identity requester) throws GeneralException {
        // sourceApplicationNames is parsed once per call and only narrows roles; entitlement rows
        // ignore it.
        List<String> sourceApplications = queryParameters.get("sourceApplicationNames") == null ? null
                : values(queryParameters.get("sourceApplicationNames"));
        List<Map<String, Object>> rows = new ArrayList<>();
        Iterator<Object[]> iterator = context.search(cls, qo, properties);
        while (iterator.hasNext()) {
            Object[] values = iterator.next();
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < values.length; i++) {
                // Each search result holds the projected values in the order of properties, so
                // index i maps to the i-th property name.
                row.put(properties.get(i), values[i]);
            }
            // The full object is loaded by id because name, display name and the localized
            // description are not taken from the projection; they overwrite any column of the same
            // name.
            BranoBexObject object = context.getObjectById(cls, (String) values[0]);
            if (object instanceof Bundle) {
                Bundle bundle = (Bundle) object;
                // A role is dropped when none of its entitlements sits on any of the listed
                // applications.
                if (sourceApplications != null && !hasEntitlementOn(bundle, sourceApplications, requester)) {
                    continue;
                }
                row.put("name", bundle.getName());
                // Roles without a display name show their name instead.
                row.put("displayableName", bundle.getDisplayName() != null ? bundle.getDisplayName() : bundle.getName());
                row.put("description", bundle.getDescription(locale.toString()));
                row.put("accessType", "Role");
            } else {
                ManagedAttribute entitlement = (ManagedAttribute) object;
                row.put("name", entitlement.getName());
                row.put("displayableName", entitlement.getDisplayableName());
                row.put("description", entitlement.getDescription(locale.toString()));
                row.put("accessType", "Entitlement");
            }
            rows.add(row);
        }
        return rows;
    }

    private boolean hasEntitlementOn(Bundle role, List<String> applicationNames, Identity requester) throws GeneralException {
        // String.valueOf turns a missing applicationName into "null", which matches no name. Names
        // are compared ignoring case, and the first match ends the search.
        for (Map<String, Object> entitlement : RoleUtil.getAllSimpleEntitlements(role, context, locale, TimeZone.getDefault(), requester)) {
            for (String applicationName : applicationNames) {
                if (applicationName.equalsIgnoreCase(String.valueOf(entitlement.get("applicationName")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the identity's account on the same application with the same native identity and
     * returns its display name. It falls back to the native identity when no such account exists
     * or none has a display name.
     */
    private String accountName(String identityId, IdentityEntitlement entitlement) throws GeneralException {
        QueryOptions qo = new QueryOptions();
        qo.addFilter(Filter.eq("identity.id", identityId));
        qo.addFilter(Filter.eq("application.name", entitlement.getAppName()));
        qo.addFilter(Filter.eq("nativeIdentity", entitlement.getNativeIdentity()));
        for (Link link : context.getObjects(Link.class, qo)) {
            if (link.getDisplayName() != null) {
                return link.getDisplayName();
            }
        }
        return entitlement.getNativeIdentity();
    }

    /**
     * Reads the value field of a JSON object: {"value":["a","b"]} gives [a, b] and {"value":"a"}
     * gives [a]. A missing value field makes org.json throw JSONException.
     */
    private static List<String> values(String filter) {
        Object value = new JSONObject(filter).get("value");
        List<String> values = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (Object element : (JSONArray) value) {
                values.add(element.toString());
            }
        } else {
            values.add(value.toString());
        }
        return values;
    }

    private static int number(String value, int fallback) {
        // A null or empty value gives the fallback; any other text must be a whole number, or
        // parseInt throws NumberFormatException.
        return Util.isNullOrEmpty(value) ? fallback : Integer.parseInt(value);
    }
}
