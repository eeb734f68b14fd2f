/*
 * Covers the request side of the endpoints through one shared client. It checks Ping and the list
 * and configuration endpoints, then getAccessList in its add and remove forms, getValidation, and
 * createAccessRequest for one item and for several. Tests that create requests load the stored
 * IdentityRequest back through the current context, turn it into JSON and check its execution
 * status, provisioning state and item dates. Private helpers build the bodies: request() for one
 * access item, entitlement() for a validation item, and accessList() and validate() for the two
 * query endpoints. pairs() flattens results into "a:b" strings so that a single list comparison
 * checks both fields and their order.
 */
package branobex.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import branobex.api.BranoBexFactory;
import branobex.object.IdentityRequest;
import branobex.server.PluginClient;

class Part003Test {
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
    void pingAnswersWithoutCheckingTheRight() throws Exception {
        assertEquals("Ping from IIQ", client.get("Ping").body);
        // A user that the ping check would refuse still gets 200 from getConfiguration here, so no
        // right is checked on that endpoint.
        assertEquals(200, client.send("norights", "norightspass", "POST", "getConfiguration", Map.of()).status);
    }

    @Test
    void roleDetailsListTheRoleEntitlements() throws Exception {
        JsonNode items = client.post("getRoleDetails", Map.of("roleName", "FinanceAnalyst")).json();
        // Value and application are paired so that the order of the entitlements and the
        // application each sits on are checked together.
        assertEquals(List.of("finance-users:Corporate Directory", "ledger-read:Finance DB"), pairs(items, "value", "applicationName"));
        assertEquals(0, client.post("getRoleDetails", Map.of("roleName", "NoSuchRole")).json().size());
    }

    @Test
    void applicationListHoldsTheApplicationsOfRequestableEntitlements() throws Exception {
        // The array is compared as raw JSON text, so order, quoting and the absence of spaces all
        // count.
        assertEquals("[\"Corporate Directory\",\"Finance DB\",\"HR System\"]",
                client.post("getApplicationList", Map.of()).json().get("applicationList").toString());
    }

    @Test
    void entitlementOwnersAreTheOwnersOfRequestableEntitlementsAndRoles() throws Exception {
        JsonNode owners = client.post("getEntitlementOwner", Map.of()).json().get("entOwnerList");
        assertEquals(List.of("alice.martin:Alice Martin", "bob.kim:Bob Kim", "sam.security:Sam Security"), pairs(owners, "identityName", "identityDisplayName"));
    }

    @Test
    void filterListsHoldBothListsJsonEncoded() throws Exception {
        JsonNode lists = client.post("getFilterLists", Map.of()).json().get("filterList");
        ObjectMapper mapper = new ObjectMapper();
        assertEquals(3, mapper.readTree(lists.get("joAppList").asText()).get("applicationList").size());
        assertEquals(3, mapper.readTree(lists.get("joEntOwnerList").asText()).get("entOwnerList").size());
    }

    @Test
    void configurationTellsWhetherRoleSunAssignIsOn() throws Exception {
        assertEquals("true", client.post("getConfiguration", Map.of()).json().get("enableRoleSunAssign").asText());
    }

    @Test
    void accessListOffersWhatTheIdentityLacksAndRemovesWhatItHolds() throws Exception {
        // The identity already holds FinanceAnalyst and Ledger Read on Finance DB, as the remove
        // case below shows, so Add offers only the rest of that application: roles first, then
        // entitlements.
        JsonNode add = accessList("carol.jones", "name", "1", "add", Map.of("filterAddAccessApplication", "Finance DB")).get("Add");
        assertEquals(List.of("PaymentsOfficer:Role", "FinanceDBReader:Role", "Payments Approver:Entitlement", "Ledger Table Write:Entitlement"),
                pairs(add, "name", "type"));

        // The identity is found by email here; Remove lists held entitlements before held roles.
        JsonNode remove = accessList("erin.brown@example.com", "email", "1", "remove", Map.of()).get("Remove");
        assertEquals(List.of("HR Viewer:Entitlement", "HR Editor:Entitlement", "HRSpecialist:Role"), pairs(remove, "name", "type"));
        // filterRemoveAccessApplication narrows Remove to what the identity holds on that one
        // application.
        JsonNode directory = accessList("dave.lee", "name", "1", "remove", Map.of("filterRemoveAccessApplication", "Corporate Directory"));
        assertEquals(List.of("VPN Users:Entitlement", "DirectoryBasicAccess:Role"), pairs(directory.get("Remove"), "name", "type"));
        JsonNode financeDb = accessList("carol.jones", "name", "1", "remove", Map.of("filterRemoveAccessApplication", "Finance DB"));
        assertEquals(List.of("Ledger Read:Entitlement", "FinanceAnalyst:Role"), pairs(financeDb.get("Remove"), "name", "type"));

        // An unknown identity gives a msg field instead of Add or Remove lists.
        assertEquals("invalidIdentityName", accessList("nobody", "name", "1", "add", Map.of()).get("msg").asText());

        // With identitySize 2 and no identity, the Add list is the keyword search alone: every
        // requestable item whose name matches "ledger".
        JsonNode many = accessList(null, null, "2", "add", Map.of("basicFilter", "ledger")).get("Add");
        assertEquals(List.of("Ledger Read:Entitlement", "Ledger Table Write:Entitlement"), pairs(many, "name", "type"));
    }

    @Test
    void validationReportsHeldAccessViolationsAndUnknownIdentities() throws Exception {
        // The role is given by its name, but the message shows its display name.
        assertEquals("The role Directory Basic Access you have selected is already assigned.",
                validate("dave.lee", Map.of("type", "Role", "name", "DirectoryBasicAccess", "id", "any")).get(0).asText());
        // The real id of the held entitlement is taken from the access list first and passed in
        // with the item.
        String vpnId = accessList(null, null, "2", "add", Map.of("basicFilter", "vpn")).get("Add").get(0).get("id").asText();
        assertEquals("The entitlement VPN Users you have selected is already assigned.",
                validate("dave.lee", entitlement("VPN Users", "memberOf", "vpn-users", "Corporate Directory", vpnId)).get(0).asText());
        // The identity holds FinanceAnalyst, which conflicts with PaymentsOfficer, so the first
        // error names the policy and both roles; only the start of the message is fixed.
        assertTrue(validate("carol.jones", Map.of("type", "Role", "name", "PaymentsOfficer", "id", "any")).get(0).asText()
                .startsWith("Policy Violations SOD Finance occured : Please remove PaymentsOfficer or FinanceAnalyst"));
        // A name that matches no identity gives an error rather than an empty error list.
        assertTrue(validate("ghost", Map.of("type", "Role", "name", "FinanceAnalyst", "id", "any")).get(0).asText()
                .startsWith("The Identity 'ghost' is not available"));
    }

    @Test
    void approvedInServiceNowHandsTheManagersApprovalToTheSetUpUser() throws Exception {
        // carol.jones's approval goes to her manager alice.martin; the auto-approve workflow hands it to snowadmin
        Map<String, Object> body = request("carol.jones", "Role", "FinanceDBReader", "TASK-C1");
        body.put("reqId", "REQ-C1");
        body.put("isApprovedInSN", "yes");
        String id = client.post("createAccessRequest", body).json().get("identityRequestId").asText();
        // The returned identityRequestId is used as the object name to load the stored request,
        // which is then turned into a JSON tree for checking.
        JsonNode stored = PluginClient.fields(BranoBexFactory.getCurrentContext().getObjectByName(IdentityRequest.class, id));
        assertEquals("completed", stored.get("executionStatus").asText());
        // findValuesAsText gathers every provisioningState anywhere in the tree, so exactly one
        // item must exist and it must be Finished.
        assertEquals(List.of("Finished"), stored.findValuesAsText("provisioningState"));
        assertEquals(0, validate("carol.jones", Map.of("type", "Role", "name", "FinanceDBReader", "id", "any")).size());

        // The same body is sent again with only the start date changed; text that cannot be read
        // as a date gives status 500 and the body names the field in quotes.
        body.put("startdate", "next monday");
        PluginClient.Reply bad = client.post("createAccessRequest", body);
        assertEquals(500, bad.status);
        assertTrue(bad.body.contains("'startdate'"));
    }

    @Test
    void aWorkflowThatFilesNoRequestLeavesTheTargetsPendingRequestAlone() throws Exception {
        Map<String, Object> body = request("erin.brown", "Role", "FinanceDBReader", "TASK-E1");
        body.put("reqId", "REQ-E1");
        String pending = client.post("createAccessRequest", body).json().get("identityRequestId").asText();
        // putAll overwrites the workflow, reqId and taskId of the same mutable body, so everything
        // else matches the first request.
        body.putAll(Map.of("workflowName", "Identity Request Violation Review", "reqId", "REQ-E2", "taskId", "TASK-E2"));
        // This workflow files no request, so the reply has no identityRequestId field at all and
        // get returns null.
        assertNull(client.post("createAccessRequest", body).json().get("identityRequestId"));
        // The earlier pending request still carries the first ticket id, so the second call did
        // not rewrite it.
        assertEquals("REQ-E1", BranoBexFactory.getCurrentContext().getObjectByName(IdentityRequest.class, pending).getExternalTicketId());
    }

    @Test
    void utcStartAndEndDatesKeepTheirInstantInAnotherZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // setDefault changes the zone for the whole JVM, so the saved zone is put back in finally,
        // even when an assertion fails, to keep other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Map<String, Object> body = request("sam.security", "Role", "HRSpecialist", "TASK-S1");
            // 08:00 UTC is 03:00 in New York in January, so a parse in the local zone would store
            // a different epoch value than Instant.parse gives.
            body.put("startdate", "2099-01-01T08:00:00.000Z");
            assertEquals(Instant.parse("2099-01-01T08:00:00Z").toEpochMilli(), storedItemAttribute(client.post("createAccessRequest", body), "addDate"));
            body = request("sam.security", "Role", "DirectoryAuditor", "TASK-S2");
            // The end date has no milliseconds; the item body is nested in the items list of the
            // multiple-items call and its date is stored as removeDate.
            body.put("enddate", "2099-06-30T18:00:00Z");
            Map<String, Object> multiple = Map.of("identityName", "sam.security", "identityAttributeName", "name",
                    "workflowName", "LCM Provisioning", "reqId", "REQ-S2", "items", List.of(body));
            assertEquals(Instant.parse("2099-06-30T18:00:00Z").toEpochMilli(),
                    storedItemAttribute(client.post("createAccessRequestWithMultipleItems", multiple), "removeDate"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void approvedInServiceNowFinishesTheSetUpUsersApproval() throws Exception {
        // alice.martin has no manager, so her approval goes to the launcher snowadmin, who is the set-up user
        Map<String, Object> body = request("alice.martin", "Entitlement", "Ledger Read", "TASK-A1");
        // The approver fields are given along with the approved flag; only a non-null request id
        // and a clean validation are checked afterwards.
        body.putAll(Map.of("isApprovedInSN", "yes", "snApprover", "svc.approver", "snApprovalStartDate", "2024-01-02 10:00:00",
                "snApprovalComments", "fine"));
        // textValue is null for a missing field or one that is not a string, so the id must come
        // back as a JSON string.
        assertNotNull(client.post("createAccessRequest", body).json().get("identityRequestId").textValue());
        assertEquals(0, validate("alice.martin", entitlement("Ledger Read", "groups", "ledger-read", "Finance DB", "any")).size());
    }

    @Test
    void multipleItemsAreApprovedForTheUserWhoOpenedThem() throws Exception {
        // bob.kim's approval goes to his manager alice.martin, who opened the request in ServiceNow
        Map<String, Object> body = new HashMap<>(Map.of("identityName", "bob.kim@example.com", "identityAttributeName", "email",
                "snOpenedBy", "alice.martin@example.com", "workflowName", "LCM Provisioning", "reqId", "REQ-B1", "isApprovedInSN", "yes"));
        body.put("items", List.of(request("bob.kim", "Role", "HRSpecialist", "TASK-B1"),
                request("bob.kim", "Entitlement", "VPN Users", "TASK-B2")));
        assertNotNull(client.post("createAccessRequestWithMultipleItems", body).json().get("identityRequestId").textValue());
        assertEquals(0, validate("bob.kim", Map.of("type", "Role", "name", "HRSpecialist", "id", "any"),
                entitlement("VPN Users", "memberOf", "vpn-users", "Corporate Directory", "any")).size());
    }

    /**
     * Builds a mutable item body for the Add action with empty dates. Callers can then put or
     * putAll into it, which the immutable Map.of would refuse. Entitlements get their application,
     * attribute and value from the access name: only "Ledger Read" maps to Finance DB, groups and
     * ledger-read. Every other name gets Corporate Directory, memberOf and vpn-users.
     */
    private static Map<String, Object> request(String identity, String type, String accessName, String taskId) {
        Map<String, Object> body = new HashMap<>(Map.of("identityName", identity, "identityAttributeName", "name",
                "accessType", type, "accessName", accessName, "action", "Add", "startdate", "", "enddate", "",
                "workflowName", "LCM Provisioning", "taskId", taskId));
        if (type.equals("Entitlement")) {
            boolean ledger = accessName.equals("Ledger Read");
            body.put("application", ledger ? "Finance DB" : "Corporate Directory");
            body.put("attribute", ledger ? "groups" : "memberOf");
            body.put("value", ledger ? "ledger-read" : "vpn-users");
        }
        return body;
    }

    /**
     * Loads the stored request named by the reply's identityRequestId and reads one attribute of
     * its first item as a long; the tests compare it with epoch milliseconds.
     */
    private static long storedItemAttribute(PluginClient.Reply reply, String name) throws Exception {
        IdentityRequest stored = BranoBexFactory.getCurrentContext().getObjectByName(IdentityRequest.class, reply.json().get("identityRequestId").asText());
        return PluginClient.fields(stored).get("items").get(0).get("attributes").get(name).asLong();
    }

    /**
     * Builds an immutable validation item in the key layout that getValidation reads, with type
     * fixed to Entitlement.
     */
    private static Map<String, String> entitlement(String name, String attribute, String value, String application, String id) {
        return Map.of("type", "Entitlement", "name", name, "atribute", attribute, "value", value, "application", application, "id", id);
    }

    /**
     * Posts all items in one getValidation call for an identity given by name, with removeMap
     * "false", and returns the error array; it is empty when nothing is wrong.
     */
    @SafeVarargs
    private static JsonNode validate(String identity, Map<String, ?>... items) throws Exception {
        return client.post("getValidation", Map.of("identityName", identity, "identityAttributeName", "name",
                "map", List.of(items), "removeMap", "false")).json().get("error");
    }

    /**
     * basicFilter starts empty and the filters map is applied last, so a filter such as
     * basicFilter replaces the default. The identity keys are only sent when an identity is given.
     */
    private static JsonNode accessList(String identity, String attribute, String size, String calledFrom, Map<String, String> filters)
            throws Exception {
        Map<String, String> body = new HashMap<>(Map.of("basicFilter", "", "identitySize", size, "calledFrom", calledFrom));
        if (identity != null) {
            body.put("identityName", identity);
            body.put("identityAttributeName", attribute);
        }
        body.putAll(filters);
        return client.post("getAccessList", body).json().get("accessList");
    }

    /**
     * Keeps the element order, turning each element into "first:second" from the text of the two
     * named fields.
     */
    private static List<String> pairs(JsonNode items, String first, String second) {
        List<String> pairs = new ArrayList<>();
        items.forEach(item -> pairs.add(item.get(first).asText() + ":" + item.get(second).asText()));
        return pairs;
    }
}
