/*
 * Checks the identity, accessItems, getAccessListNativeSearch, getAccessObject and accounts
 * endpoints through one PluginClient that is started for the whole class. items builds the mutable
 * request body that most accessItems calls change. assigned, nativeSearch and id pull out the
 * parts of a reply that the checks compare. id resolves a lookup path to a stored id, so later
 * bodies can name roles and entitlements by id.
 */
package branobex.rest;

import static branobex.server.PluginClient.joined;
import static branobex.server.PluginClient.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import branobex.server.PluginClient;

class Part004Test {
    private static PluginClient client;

    @BeforeAll
    static void start() throws Exception {
        client = PluginClient.start();
    }

    @AfterAll
    static void stop() {
        client.close();
    }

    @Test
    void identityListsRequesterFirstThenTheMatchingUsers() throws Exception {
        // The requester comes first. The other names follow, here in name order, with the
        // requester not repeated and the unknown name dropped instead of failing the call.
        JsonNode list = client.post("identity?identityAttributeName=name&requesterIdentityAttributeValue=snowadmin",
                List.of("carol.jones", "snowadmin", "bob.kim", "nobody")).json();
        assertEquals(List.of("snowadmin", "bob.kim", "carol.jones"), texts(list, "userName"));
        assertEquals("alice.martin", list.get(1).get("manager").get("name").asText());
        // Both the requester and the listed users can be given by email, and names come back.
        assertEquals(List.of("snowadmin", "dave.lee"), texts(client.post("identity?identityAttributeName=email"
                + "&requesterIdentityAttributeValue=snowadmin@example.com", List.of("dave.lee@example.com")).json(), "name"));

        // An empty list still returns the requester.
        assertEquals(List.of("snowadmin"), texts(client.post("identity?identityAttributeName=name&requesterIdentityAttributeValue=snowadmin",
                List.of()).json(), "name"));
        // An unknown requester gives 404 with a message that quotes the search criteria.
        PluginClient.Reply unknown = client.post("identity?identityAttributeName=name&requesterIdentityAttributeValue=ghost", List.of("bob.kim"));
        assertEquals("404|The identity that matches search criteria `name equals ghost`  is not found",
                unknown.status + "|" + unknown.json().get("message").asText());
    }

    @Test
    void accessItemsOffersRequestableEntitlementsFlaggingThoseHeldOnEveryAccount() throws Exception {
        JsonNode reply = client.post("accessItems", items("carol.jones", "entitlements", "add")).json();
        // totalResultCount counts every match, not only the returned page. Each item carries its
        // owner and type.
        assertEquals(7, reply.get("totalResultCount").asInt());
        assertEquals("Finance Users|Corporate Directory|memberOf|finance-users|Alice Martin|Entitlement",
                joined(reply.get("accessItems").get(0), "name", "application", "attribute", "value", "Owner", "type"));
        assertEquals(List.of("Finance Users", "Ledger Read"), assigned(reply));

        // This identity has two accounts on one application, and an entitlement held on only one
        // of them is not flagged as assigned.
        Map<String, String> dave = items("dave.lee", "entitlements", "add");
        dave.put("basicFilter", "users");
        JsonNode held = client.post("accessItems", dave).json();
        assertEquals(List.of("Finance Users", "Print Users", "VPN Users"), texts(held.get("accessItems"), "name"));
        assertEquals(List.of(), assigned(held));
    }

    @Test
    void accessItemsFiltersAndPagesRolesAndListsHeldAccess() throws Exception {
        Map<String, String> byOwner = items("carol.jones", "roles", "add");
        // Offset counts from zero here: with three matches, offset 1 and limit 2 return the last
        // two.
        byOwner.putAll(Map.of("filterAddAccessOwner", "bob.kim", "limit", "2", "offset", "1"));
        JsonNode page = client.post("accessItems", byOwner).json();
        assertEquals("3|[FinanceDBReader, PaymentsOfficer]", page.get("totalResultCount") + "|" + texts(page.get("accessItems"), "name"));
        Map<String, String> byApplication = items("carol.jones", "roles", "add");
        byApplication.put("filterAddAccessApplication", "Finance DB");
        JsonNode roles = client.post("accessItems", byApplication).json();
        assertEquals(List.of("FinanceAnalyst", "FinanceDBReader", "PaymentsOfficer"), texts(roles.get("accessItems"), "name"));
        assertEquals(List.of("FinanceAnalyst"), assigned(roles));

        JsonNode remove = client.post("accessItems", items("dave.lee", "entitlements", "remove")).json().get("accessItems");
        // The remove list pairs each held entitlement with its account's native identifier. The
        // second item sits on another account of the same identity.
        assertEquals("vpn-users|dave.lee|Dave Lee", joined(remove.get(0), "value", "nativeIdentifier", "account"));
        assertEquals("hr-viewer|dlee", joined(remove.get(1), "value", "nativeIdentifier"));
        assertEquals(List.of("HRSpecialist"), texts(client.post("accessItems", items("erin.brown", "roles", "remove")).json().get("accessItems"), "name"));

        // An unknown requester is reported in msg with a count of 0, rather than as an error
        // status.
        byOwner.put("requesterName", "ghost");
        JsonNode missing = client.post("accessItems", byOwner).json();
        assertEquals("Identity for requester 'ghost' is missing in IIQ|0", joined(missing, "msg", "totalResultCount"));
    }

    @Test
    void nativeSearchLeavesOutWhatTheIdentityHolds() throws Exception {
        JsonNode list = nativeSearch(Map.of("identityName", "carol.jones", "identityAttributeName", "name", "basicFilter", "finance"));
        assertEquals(List.of("FinanceDBReader"), texts(list.get("Add"), "name"));
        // roleTypes is a comma-separated list. AddAllResultsCount counts all matches and
        // AddPaginatedResultsCount counts the returned page.
        JsonNode page = nativeSearch(Map.of("identityName", "dave.lee@example.com", "identityAttributeName", "email",
                "basicFilter", "", "roleTypes", "it, business", "limit", "2", "offset", "2"));
        assertEquals("12|2", joined(page, "AddAllResultsCount", "AddPaginatedResultsCount"));
        assertEquals(List.of("FinanceDBReader", "HRSpecialist"), texts(page.get("Add"), "name"));
        // With 12 matches, offset 9 and limit 2 return nothing, so offset here counts pages of
        // limit items, not single items.
        JsonNode beyond = nativeSearch(Map.of("identityName", "dave.lee", "identityAttributeName", "name",
                "roleTypes", "it, business", "limit", "2", "offset", "9"));
        assertEquals("12|0", joined(beyond, "AddAllResultsCount", "AddPaginatedResultsCount"));

        JsonNode unknown = nativeSearch(Map.of("identityName", "ghost", "identityAttributeName", "name", "basicFilter", "finance"));
        // An unknown identity gives invalidIdentityName and a count of 0.
        assertEquals("invalidIdentityName|0", joined(unknown, "msg", "AddAllResultsCount"));
    }

    @Test
    void accessObjectIsTheRoleOrEntitlementWithThatId() throws Exception {
        // getAccessObject takes the stored id that a role or entitlement lookup reports.
        assertEquals("FinanceAnalyst|Finance Analyst|Role|Alice Martin", joined(client.get("getAccessObject?accessObjectId="
                + id("role/FinanceAnalyst")).json(), "name", "displayName", "type", "Owner"));
        assertEquals("VPN Users|Corporate Directory|vpn-users|Entitlement", joined(client.get("getAccessObject?accessObjectId="
                + id(VPN)).json(), "name", "application", "value", "type"));
        // Both an unknown id and a missing parameter give 404.
        assertEquals(404, client.get("getAccessObject?accessObjectId=nothing").status);
        assertEquals(404, client.get("getAccessObject").status);
    }

    @Test
    void accountsOffersAChoiceWhereTheIdentityHasSeveralAccounts() throws Exception {
        // The second selection names an unknown identity and is dropped from the reply, leaving
        // one entry.
        List<Map<String, Object>> selections = List.of(
                Map.of("identityName", "dave.lee", "identityAttributeName", "name", "name", "Dave", "sysId", "s1", "accessList",
                        List.of(Map.of("id", id(VPN)), Map.of("id", id("role/DirectoryBasicAccess")), Map.of("id", id("role/HRSpecialist")))),
                Map.of("identityName", "ghost", "identityAttributeName", "name", "accessList", List.of()));
        JsonNode reply = client.post("accounts", selections).json();
        assertEquals(1, reply.size());
        assertEquals("Dave|s1|dave.lee", joined(reply.get(0), "name", "sysId", "identityName"));
        JsonNode accesses = reply.get(0).get("accessList");
        // multiAccount is set per access item. The third item is false and lists no accounts to
        // choose from.
        assertEquals(List.of("true", "true", "false"), texts(accesses, "multiAccount"));
        JsonNode target = accesses.get(0).get("accounts").get(0);
        assertEquals("Corporate Directory", target.get("applicationName").asText());
        assertEquals(List.of("dave.lee", "dave.lee.admin"), texts(target.get("accountInfos"), "nativeIdentity"));
        // existingAssignment holds the value already present on that account, and is empty where
        // there is none.
        assertEquals(List.of("vpn-users", ""), texts(target.get("accountInfos"), "existingAssignment"));
        assertEquals(0, accesses.get(2).get("accounts").size());
    }

    private static final String VPN = "entitlement?application=Corporate%20Directory&entitlementAttribute=memberOf&entitlementValue=vpn-users";

    /**
     * Returns a mutable map so tests can add filters or change the requester. Limit is 10 from
     * offset 0.
     */
    private static Map<String, String> items(String identity, String accessType, String calledFrom) {
        return new HashMap<>(Map.of("identityName", identity, "requesterName", "snowadmin", "identityAttributeName", "name",
                "accessType", accessType, "calledFrom", calledFrom, "basicFilter", "", "limit", "10", "offset", "0", "identitySize", "1"));
    }

    /**
     * Names of the items flagged isAlreadyAssigned, in reply order.
     */
    private static List<String> assigned(JsonNode reply) {
        List<String> names = new ArrayList<>();
        reply.get("accessItems").forEach(item -> {
            if (item.get("isAlreadyAssigned").asBoolean()) {
                names.add(item.get("name").asText());
            }
        });
        return names;
    }

    /**
     * Posts to getAccessListNativeSearch and returns the accessList node.
     */
    private static JsonNode nativeSearch(Map<String, String> body) throws Exception {
        return client.post("getAccessListNativeSearch", body).json().get("accessList");
    }

    /**
     * The stored id of the object that a lookup path returns.
     */
    private static String id(String path) throws Exception {
        return client.get(path).json().get("id").asText();
    }
}
