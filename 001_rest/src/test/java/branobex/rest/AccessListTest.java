/*
 * Drives the getAccessList and search endpoints through one PluginClient and checks the names,
 * counts and fields that come back. The client is started before all tests and closed after them.
 * accessList builds an access-list request from defaults plus extra key-value pairs and returns
 * its accessList node. search sends at most one LIKE criterion and returns the name read from each
 * result. Both helpers assert status 200 before reading anything, so a failing call stops the test
 * with the reply body as its message.
 */
package branobex.rest;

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
import com.fasterxml.jackson.databind.ObjectMapper;

import branobex.server.PluginClient;

class AccessListTest {
    /**
     * Parses each search result, which arrives as a JSON string inside the reply rather than as a
     * nested object.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Expected Add list for carol.jones with role types business,it, in the default order: the six
     * roles alphabetically, then the six entitlements alphabetically, so index 6 is the first
     * entitlement.
     */
    private static final List<String> CAROL_ADD = List.of("DirectoryAuditor", "DirectoryBasicAccess", "FinanceDBReader",
            "HRSpecialist", "PaymentsOfficer", "ReportViewer", "HR Editor", "HR Viewer", "Legacy Mail Users", "Payments Approver",
            "Print Users", "VPN Users");
    /**
     * Shared by every test in the class; set once in start and closed once in stop.
     */
    private static PluginClient client;

    @BeforeAll
    static void start() throws Exception {
        client = PluginClient.start();
    }

    @AfterAll
    static void stop() {
        client.close();
    }

    private static JsonNode accessList(String identity, String calledFrom, String... keyValues) throws Exception {
        // Copied into a HashMap because Map.of is immutable and the put calls below would throw;
        // basicFilter defaults to empty and identitySize to 1.
        Map<String, String> body = new HashMap<>(Map.of("identityName", identity, "identityAttributeName", "name",
                "identitySize", "1", "calledFrom", calledFrom, "basicFilter", ""));
        // Reads keyValues as key, value pairs that add or override entries, e.g. "limit", "5",
        // "offset", "2"; an odd count makes keyValues[i + 1] run past the end and throw.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put(keyValues[i], keyValues[i + 1]);
        }
        PluginClient.Reply reply = client.post("getAccessList", body);
        assertEquals(200, reply.status, reply.body);
        // Only the accessList object is returned; the tests read Add, Remove and the counts from
        // it.
        return reply.json().get("accessList");
    }

    private static List<String> search(String type, String field, String value, String matchMode, int limit, int offset)
            throws Exception {
        // A null field sends an empty query list, so the search is bounded only by type, limit and
        // offset.
        List<Map<String, String>> query = field == null ? List.of()
                : List.of(Map.of("field", field, "operator", "LIKE", "value", value, "matchMode", matchMode));
        PluginClient.Reply reply = client.post("search", Map.of("identityType", type, "query", query,
                "includes", List.of("name", "type"), "limit", limit, "offset", offset));
        assertEquals(200, reply.status, reply.body);
        List<String> names = new ArrayList<>();
        // Each result is a JSON string, so it is parsed again before its name is read.
        for (JsonNode result : reply.json().get("results")) {
            names.add(MAPPER.readTree(result.asText()).get("name").asText());
        }
        // resultsCount must equal the number of results on this page, not all matches: with three
        // matches, limit 2 and offset 1 it is 2.
        assertEquals(names.size(), reply.json().get("resultsCount").asInt());
        return names;
    }

    @Test
    void addListsRequestableAccessNotHeld() throws Exception {
        JsonNode list = accessList("carol.jones", "add", "roleTypes", "business,it");
        assertEquals(CAROL_ADD, texts(list.get("Add"), "name"));
        // AddAllResultsCount counts every match, here the whole twelve-name list.
        assertEquals(12, list.get("AddAllResultsCount").asInt());
        assertEquals("Role", list.get("Add").get(0).get("type").asText());
        assertEquals("Sam Security", list.get("Add").get(0).get("Owner").asText());
        // Index 6 is HR Editor, the first entitlement after the six roles.
        assertEquals("HR System", list.get("Add").get(6).get("application").asText());
        // Nothing is listed for removal when calledFrom is add.
        assertEquals(0, list.get("Remove").size());
    }

    @Test
    void addFiltersNarrowAndSort() throws Exception {
        // Each call adds one filter on top of the defaults and expects only the names that pass
        // it, still roles before entitlements.
        assertEquals(List.of("HR Editor", "HR Viewer"),
                texts(accessList("carol.jones", "add", "roleTypes", "it", "filterAddAccessOwner", "alice.martin").get("Add"), "name"));
        assertEquals(List.of("FinanceAnalyst", "FinanceDBReader", "Finance Users"),
                texts(accessList("dave.lee", "add", "basicFilter", "finance").get("Add"), "name"));
        assertEquals(List.of("HRSpecialist", "HR Editor"),
                texts(accessList("dave.lee", "add", "filterAddAccessApplication", "HR System").get("Add"), "name"));
        assertEquals(List.of("Finance Users"),
                texts(accessList("dave.lee", "add", "roleTypes", "none", "entAttrDatalist", "confidential").get("Add"), "name"));
        assertEquals(List.of("FinanceAnalyst", "Finance Users"),
                texts(accessList("dave.lee", "add", "roleTypes", "business", "filterAddAccessDescription", "finance").get("Add"), "name"));
        // Sorting by displayName descending reverses each group separately: the six roles come
        // first in reverse order, then the six entitlements in reverse order.
        assertEquals(List.of("ReportViewer", "PaymentsOfficer", "HRSpecialist", "FinanceDBReader", "DirectoryBasicAccess", "DirectoryAuditor", "VPN Users",
                "Print Users", "Payments Approver", "Legacy Mail Users", "HR Viewer", "HR Editor"), texts(accessList("carol.jones", "add",
                "roleTypes", "business,it", "sortOrderFromAdd", "desc", "orderColumnNameFromAdd", "displayName").get("Add"), "name"));
        // A filter that matches nothing still answers 200, with an empty Add list and a count of
        // 0.
        JsonNode empty = accessList("erin.brown", "add", "basicFilter", "HR");
        assertEquals(0, empty.get("Add").size());
        assertEquals(0, empty.get("AddAllResultsCount").asInt());
    }

    @Test
    void addPagesByLimitAndOffset() throws Exception {
        // offset counts pages from 1: limit 5 with offset 2 gives CAROL_ADD indices 5 to 9.
        JsonNode second = accessList("carol.jones", "add", "roleTypes", "business,it", "limit", "5", "offset", "2");
        assertEquals(CAROL_ADD.subList(5, 10), texts(second.get("Add"), "name"));
        assertEquals(5, second.get("AddPaginatedResultsCount").asInt());
        // Page 3 holds only indices 10 and 11, so the paginated count drops to 2 while
        // AddAllResultsCount stays 12.
        JsonNode last = accessList("carol.jones", "add", "roleTypes", "business,it", "limit", "5", "offset", "3");
        assertEquals(CAROL_ADD.subList(10, 12), texts(last.get("Add"), "name"));
        assertEquals(12, last.get("AddAllResultsCount").asInt());
        assertEquals(2, last.get("AddPaginatedResultsCount").asInt());
    }

    @Test
    void removeListsHeldAccessMatchingRemoveFilters() throws Exception {
        // erin.brown's held access comes back in this order, not sorted by name.
        assertEquals(List.of("HR Viewer", "HR Editor", "HRSpecialist"), texts(accessList("erin.brown", "remove").get("Remove"), "name"));
        // removeFilter "editor" matches HR Editor regardless of case.
        assertEquals(List.of("HR Editor"), texts(accessList("erin.brown", "remove", "removeFilter", "editor").get("Remove"), "name"));
        assertEquals(List.of("HR Viewer", "HR Editor", "HRSpecialist"),
                texts(accessList("erin.brown", "remove", "filterRemoveAccessApplication", "HR System").get("Remove"), "name"));
        assertEquals(List.of("Ledger Read", "FinanceAnalyst"),
                texts(accessList("carol.jones", "remove", "filterRemoveAccessApplication", "Finance DB").get("Remove"), "name"));
        // erin.brown holds nothing on Finance DB, so the Remove list is empty.
        assertEquals(0, accessList("erin.brown", "remove", "filterRemoveAccessApplication", "Finance DB").get("Remove").size());
    }

    @Test
    void unknownIdentity() throws Exception {
        // An unknown identity still answers 200, since accessList asserts it; the problem is
        // reported in msg, with an empty Add list.
        JsonNode list = accessList("nobody", "add", "basicFilter", "HR");
        assertEquals("invalidIdentityName", list.get("msg").asText());
        assertEquals(0, list.get("Add").size());
    }

    @Test
    void searchFindsEntitlementsAndPagesRoles() throws Exception {
        // The criterion names no operator or matchMode; includes picks the fields that appear in
        // each result string.
        PluginClient.Reply reply = client.post("search", Map.of("identityType", "ENTITLEMENT",
                "query", List.of(Map.of("field", "application", "value", "HR System")),
                "includes", List.of("name", "application", "owner", "type"), "limit", 10, "offset", 1));
        assertEquals(200, reply.status, reply.body);
        JsonNode first = MAPPER.readTree(reply.json().get("results").get(0).asText());
        // Two HR System entitlements match, and the first carries its owner's display name and the
        // type Entitlement.
        assertEquals(2, reply.json().get("resultsCount").asInt());
        assertEquals("HR Editor", first.get("name").asText());
        assertEquals("Alice Martin", first.get("owner").asText());
        assertEquals("Entitlement", first.get("type").asText());
        // Role searches return display names with spaces, unlike the access-list names; limit 3
        // with offset 1 gives the first three.
        assertEquals(List.of("Directory Auditor", "Directory Basic Access", "Finance Analyst"),
                search("ROLE", null, null, null, 3, 1));
        // The second page with limit 3 holds the two roles after those.
        assertEquals(List.of("Finance DB Reader", "HR Specialist"), search("ROLE", null, null, null, 3, 2));
        PluginClient.Reply noOwner = client.post("search", Map.of("identityType", "ROLE",
                "query", List.of(Map.of("field", "name", "operator", "EQ", "value", "ReportViewer")),
                "includes", List.of("name", "owner"), "limit", 10, "offset", 1));
        assertEquals(200, noOwner.status, noOwner.body);
        // ReportViewer has no owner, so the owner key is left out of the result string rather than
        // sent empty; the whole string is compared.
        assertEquals("{\"name\":\"Report Viewer\"}", noOwner.json().get("results").get(0).asText());
    }

    @Test
    void searchMatchModesNarrowAsNamed() throws Exception {
        // START matches name prefixes only: "finance" finds both Finance roles, while "analyst"
        // finds none.
        assertEquals(List.of("Finance Analyst", "Finance DB Reader"), search("ROLE", "name", "finance", "Filter.MatchMode.START", 10, 1));
        assertEquals(List.of(), search("ROLE", "name", "analyst", "Filter.MatchMode.START", 10, 1));
        // END matches suffixes, ANYWHERE any part and EXACT the whole name, all regardless of
        // case; "hr view" fails EXACT because it stops short of "HR Viewer".
        assertEquals(List.of("Finance Users", "Print Users", "VPN Users"), search("ENTITLEMENT", "name", "users", "Filter.MatchMode.END", 10, 1));
        assertEquals(List.of(), search("ENTITLEMENT", "name", "finance", "Filter.MatchMode.END", 10, 1));
        assertEquals(List.of("Finance DB Reader"), search("ROLE", "name", "db", "Filter.MatchMode.ANYWHERE", 10, 1));
        assertEquals(List.of("HR Viewer"), search("ENTITLEMENT", "name", "hr viewer", "Filter.MatchMode.EXACT", 10, 1));
        assertEquals(List.of(), search("ENTITLEMENT", "name", "hr view", "Filter.MatchMode.EXACT", 10, 1));
    }

    @Test
    void searchByDescriptionPagesTheFilteredList() throws Exception {
        // With an empty matchMode the description criterion still matches; three entitlements
        // match "read", so limit 2 splits them into a page of two and a page of one.
        assertEquals(List.of("Finance Analyst", "Finance DB Reader"), search("ROLE", "description", "finance", "", 10, 1));
        assertEquals(List.of("Finance Users", "HR Viewer", "Ledger Read"), search("ENTITLEMENT", "description", "read", "", 10, 1));
        assertEquals(List.of("Finance Users", "HR Viewer"), search("ENTITLEMENT", "description", "read", "", 2, 1));
        assertEquals(List.of("Ledger Read"), search("ENTITLEMENT", "description", "read", "", 2, 2));
    }
}
