/*
 * Runs the REST endpoints through one PluginClient started for the class. Bodies are written as
 * single-quoted JSON, which j turns into double quotes before posting. post requires a 200 status
 * through ok, so a failed call stops the test with the reply text. Bodies are assembled from
 * strings by who, item and entitlement. They are created with createMultiple or
 * createAccessRequest, then followed through getPendingApprovals, approve and reject by reqId,
 * while stored loads the saved IdentityRequest to check parsed dates. Several tests reuse reqIds
 * created earlier in the same test.
 */
package branobex.rest;

import static branobex.server.PluginClient.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import branobex.api.BranoBexFactory;
import branobex.object.IdentityRequest;
import branobex.server.PluginClient;
import branobex.server.PluginClient.Reply;

class Part005Test {
    /**
     * Parses result strings and expected JSON into trees for comparison. Object equality between
     * the trees does not depend on key order.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Empty approval list. item inserts it whenever no extra fragment is given.
     */
    private static final String NO_SN = "'snApprovalInfo':[]";
    private static final String SEARCH = "searchIdentity?identityAttributeName=";
    /**
     * One entry marked approved. A request made with it is no longer pending once created.
     */
    private static final String APPROVED = "'snApprovalInfo':[{'isApprovedInSN':'yes','snApprover':'alice.martin',"
            + "'snApprovalStartDate':'2026-01-01 10:00:00','snApprovalEndDate':'2026-01-02 10:00:00','snApprovalComments':'ok'}]";
    private static PluginClient client;

    @BeforeAll
    static void start() throws Exception {
        client = PluginClient.start();
    }

    @AfterAll
    static void stop() {
        client.close();
    }

    /**
     * Replaces every single quote with a double quote, so a value inside a body can never contain
     * an apostrophe.
     */
    private static String j(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * Fails with the whole reply as the message when the status is not 200.
     */
    private static JsonNode ok(Reply reply) throws Exception {
        assertEquals(200, reply.status, reply.toString());
        return reply.json();
    }

    private static JsonNode post(String path, String body) throws Exception {
        return ok(client.post(path, j(body)));
    }

    /**
     * Search results are strings holding JSON. texts with a null field gives those strings, and
     * the list's own toString joins them inside brackets, which parses back as one array. For
     * example, ["{\"name\":\"x\"}"] becomes [{"name":"x"}].
     */
    private static JsonNode results(JsonNode reply) throws Exception {
        return MAPPER.readTree(texts(reply.path("results"), null).toString());
    }

    /**
     * Builds one Add item. An empty extra inserts NO_SN, so a non-empty extra must carry its own
     * snApprovalInfo.
     */
    private static String item(String type, String name, String taskId, String more) {
        return "{'action':'Add','accessType':'" + type + "','accessName':'" + name + "','startdate':'','enddate':'','taskId':'"
                + taskId + "'," + (more.isEmpty() ? NO_SN : more) + "}";
    }

    /**
     * NO_SN leads the extra because a non-empty extra replaces the default approval list.
     */
    private static String entitlement(String name, String app, String attribute, String value, String taskId) {
        return item("Entitlement", name, taskId, NO_SN + ",'application':'" + app + "','attribute':'" + attribute + "','value':'" + value + "'");
    }

    private static JsonNode stored(String name) throws Exception {
        return PluginClient.fields(BranoBexFactory.getCurrentContext().getObjectByName(IdentityRequest.class, name));
    }

    /**
     * Opening of a request body, with a trailing comma and no closing brace. Callers append an
     * items array or a single item whose first brace is cut off by substring(1).
     */
    private static String who(String identity, String reqId) {
        return "{'identityName':'" + identity + "','identityAttributeName':'name','snOpenedBy':'snowadmin','reqId':'" + reqId
                + "','workflowName':'LCM Provisioning',";
    }

    /**
     * Posts a multi-item request built from the given items and returns its identityRequestId.
     */
    private static String createMultiple(String identity, String reqId, String... items) throws Exception {
        return post("createAccessRequestWithMultipleItems", who(identity, reqId) + "'items':[" + String.join(",", items) + "]}")
                .path("identityRequestId").asText();
    }

    /**
     * getPendingApprovals asked by request id only.
     */
    private static JsonNode pending(String reqId) throws Exception {
        return post("getPendingApprovals", "{'requestId':'" + reqId + "'}");
    }

    /**
     * States of the request's approval items, in item order.
     */
    private static List<String> states(String reqId) throws Exception {
        return texts(pending(reqId).path("approvalItems"), "state");
    }

    /**
     * Posts approve or reject for one request and returns the named field of the reply. A null
     * itemId leaves out requestedItemId, so the action covers every item, while an empty one still
     * sends the key.
     */
    private static String decide(String action, String reqId, String itemId, String field) throws Exception {
        return post(action, "{'requestId':'" + reqId + (itemId == null ? "" : "','requestedItemId':'" + itemId) + "'}").path(field).asText();
    }

    @Test
    void ping() throws Exception {
        // This ping answers with a plain message, not with version fields.
        assertEquals("200 Ping from IIQ", client.get("Ping").toString());
    }

    @Test
    void rolesAndEntitlementsByName() throws Exception {
        JsonNode details = post("getRoleDetails", "{'roleName':'FinanceAnalyst'}");
        assertEquals(List.of("finance-users", "ledger-read"), texts(details, "value"));
        // An unknown role gives an empty reply here, while role/ answers 404.
        assertEquals(0, post("getRoleDetails", "{'roleName':'NoSuchRole'}").size());

        assertEquals("bob.kim", ok(client.get("role/PaymentsOfficer")).path("ownerName").asText());
        assertEquals(404, client.get("role/NoSuchRole").status);

        JsonNode ent = ok(client.get("entitlement?application=HR%20System&entitlementAttribute=groups&entitlementValue=hr-editor"));
        assertEquals(List.of("HR Editor", "alice.martin"), List.of(ent.path("displayName").asText(), ent.path("ownerName").asText()));
        // The same attribute and value under another application is not found.
        assertEquals(404, client.get("entitlement?application=Finance%20DB&entitlementAttribute=groups&entitlementValue=hr-editor").status);
    }

    @Test
    void identitiesAndWorkgroupsWithManagerAndMembersAsIds() throws Exception {
        JsonNode bob = ok(client.get(SEARCH + "email&identityAttributeValue=bob.kim@example.com"));
        JsonNode alice = ok(client.get(SEARCH + "name&identityAttributeValue=alice.martin"));
        // Here manager comes back as the manager identity's id, not its name.
        assertEquals(alice.path("id").asText(), bob.path("manager").asText());
        assertEquals(bob.path("id").asText(), ok(client.get("identityOrWorkGroup/" + bob.path("id").asText())).path("id").asText());

        JsonNode group = ok(client.get("identityOrWorkGroup/Finance%20Approvers"));
        assertTrue(group.path("isWorkGroup").asBoolean());
        // Workgroup members are listed as identity ids, in member order.
        assertEquals(List.of(alice.path("id").asText(), bob.path("id").asText()), texts(group.path("workGroupMembers"), null));

        assertEquals(404, client.get("identityOrWorkGroup/nobody").status);
        assertEquals(404, client.get(SEARCH + "email&identityAttributeValue=nobody@example.com").status);
        // A search with no attribute value gives 404 too.
        assertEquals(404, client.get(SEARCH + "email").status);
    }

    @Test
    void applicationOwnerFilterAndConfigurationLists() throws Exception {
        assertEquals(List.of("Corporate Directory", "Finance DB", "HR System"), texts(post("getApplicationList", "{}").path("applicationList"), null));
        JsonNode owners = post("getEntitlementOwner", "{}").path("entOwnerList");
        assertEquals(List.of("alice.martin", "bob.kim", "sam.security"), texts(owners, "identityName"));
        JsonNode filters = post("getFilterLists", "{}").path("filterList");
        assertTrue(filters.path("joAppList").asText().contains("HR System"));
        // The filter lists are strings holding JSON, so a name's presence is checked by substring.
        assertTrue(filters.path("joEntOwnerList").asText().contains("Bob Kim"));
        assertEquals("true", post("getConfiguration", "{}").path("enableRoleSunAssign").asText());
    }

    @Test
    void accessListToAddLeavesOutWhatIsHeldAndListsWhatToRemove() throws Exception {
        String carol = "'identityName':'carol.jones','identityAttributeName':'name','basicFilter':'','identitySize':'1',";
        JsonNode add = post("getAccessList", "{" + carol + "'calledFrom':'add','filterAddAccessApplication':'Finance DB'}").path("accessList");
        // The add list for one application leaves out the role the identity already holds there.
        assertEquals(List.of("PaymentsOfficer", "FinanceDBReader", "Payments Approver"), texts(add.path("Add"), "name"));
        JsonNode remove = post("getAccessList", "{" + carol + "'calledFrom':'remove'}").path("accessList");
        assertEquals(List.of("Finance Users", "Ledger Read", "FinanceAnalyst"), texts(remove.path("Remove"), "name"));
        // removeFilter together with an application narrows the held items to those on that
        // application.
        JsonNode financeDb = post("getAccessList", "{" + carol + "'calledFrom':'remove','removeFilter':'e','filterRemoveAccessApplication':'Finance DB'}");
        assertEquals(List.of("Ledger Read", "FinanceAnalyst"), texts(financeDb.path("accessList").path("Remove"), "name"));
        JsonNode directory = post("getAccessList", "{'identityName':'dave.lee','identityAttributeName':'name','basicFilter':'','identitySize':'1',"
                + "'calledFrom':'remove','removeFilter':'e','filterRemoveAccessApplication':'Corporate Directory'}");
        assertEquals(List.of("VPN Users", "DirectoryBasicAccess"), texts(directory.path("accessList").path("Remove"), "name"));

        JsonNode unknown = post("getAccessList", "{'identityName':'nobody','identityAttributeName':'name','basicFilter':'',"
                + "'identitySize':'1','calledFrom':'add'}").path("accessList");
        assertEquals("invalidIdentityName", unknown.path("msg").asText());

        // No identity is named here. With three matches, limit 2 and offset 2 give the one
        // remaining item.
        JsonNode page = post("getAccessList", "{'basicFilter':'','identitySize':'2','calledFrom':'add','limit':'2','offset':'2',"
                + "'filterAddAccessApplication':'HR System'}").path("accessList");
        assertEquals(3, page.path("AddAllResultsCount").asInt());
        assertEquals(List.of("HR Editor"), texts(page.path("Add"), "name"));
    }

    @Test
    void searchRolesAndEntitlementsByFiltersAndPages() throws Exception {
        JsonNode roles = post("search", "{'identityType':'ROLE','query':[{'field':'name','operator':'LIKE','value':'Finance',"
                + "'matchMode':'Filter.MatchMode.START'}],'includes':['name','owner'],'limit':10,'offset':1}");
        assertEquals(2, roles.path("resultsCount").asInt());
        assertEquals(MAPPER.readTree(j("{'owner':'Alice Martin','name':'Finance Analyst'}")), results(roles).get(0));
        String financeRoles = "{'identityType':'ROLE','query':[{'field':'description','value':'finance'}],'includes':['name'],'limit':10,'offset':";
        assertEquals(List.of("Finance Analyst", "Finance DB Reader"), texts(results(post("search", financeRoles + "1}")), "name"));
        // resultsCount counts only the returned page: with two matches and limit 10, offset 2
        // gives 0.
        assertEquals(0, post("search", financeRoles + "2}").path("resultsCount").asInt());

        JsonNode page = post("search", "{'identityType':'ENTITLEMENT','query':[{'field':'application','value':'HR System'},"
                + "{'field':'requestable','value':'true'}],'includes':['name','attribute'],'limit':1,'offset':2}");
        assertEquals(MAPPER.readTree(j("[{'name':'HR Viewer','attribute':'groups'}]")), results(page));

        JsonNode described = post("search", "{'identityType':'ENTITLEMENT','query':[{'field':'description','value':'read'}],"
                + "'includes':['name'],'limit':2,'offset':2}");
        assertEquals(List.of("Ledger Read"), texts(results(described), "name"));
    }

    @Test
    void createAccessRequestWaitsForApprovalUnlessApprovedInServiceCatalog() throws Exception {
        // substring(1) drops the item's opening brace, so its fields join the request body
        // directly.
        String id = post("createAccessRequest", who("dave.lee", "REQ-S1")
                + entitlement("Ledger Read", "Finance DB", "groups", "ledger-read", "RITM-S1").substring(1)).path("identityRequestId").asText();
        // The pending item names the approver, the value, the state and the requested identity,
        // and its id equals the identityRequestId.
        JsonNode first = pending("REQ-S1").path("approvalItems").get(0);
        assertEquals(MAPPER.readTree(j("{'approvalItemId':'" + id + "','approver':'Bob Kim','displayValue':'Ledger Read',"
                + "'state':'Pending','requested_for':'Dave Lee'}")), first);

        // Approved in the catalog, so the item is Finished and pending approvals reports an error
        // for it.
        post("createAccessRequest", who("erin.brown", "REQ-S2") + item("Role", "FinanceDBReader", "RITM-S2", APPROVED).substring(1));
        assertTrue(pending("REQ-S2").path("error").asText().contains("RITM-S2 is not in the pending state. It is on the 'Finished' state"));
        // Without snOpenedBy, the same approved info still leaves an approval item listed for the
        // request.
        String noOpenedBy = "{'identityName':'alice.martin','identityAttributeName':'name','reqId':'REQ-S5','workflowName':'LCM Provisioning',";
        String id5 = post("createAccessRequest", noOpenedBy + item("Role", "HRSpecialist", "RITM-S5", APPROVED).substring(1)).path("identityRequestId").asText();
        assertEquals(id5, pending("REQ-S5").path("approvalItems").get(0).path("approvalItemId").asText());

        Reply badDate = client.post("createAccessRequest", j(who("dave.lee", "REQ-S3")
                + item("Role", "HRSpecialist", "RITM-S3", "").substring(1).replace("'startdate':''", "'startdate':'tomorrow'")));
        // A start date that does not parse fails the call with 500 and names the parameter.
        assertEquals("500 Error when trying to parse value of input param 'startdate'", badDate.toString());
    }

    @Test
    void createAccessRequestReadsUtcDatesWithOrWithoutMillis() throws Exception {
        // The default zone is moved off UTC and restored in finally. The stored dates must equal
        // the UTC instants either way.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            String dated = item("Role", "HRSpecialist", "RITM-D1", "").replace("'startdate':'','enddate':''",
                    "'startdate':'2099-01-01T08:00:00.000Z','enddate':'2099-06-30T18:00:00Z'");
            String single = post("createAccessRequest", who("dave.lee", "REQ-D1") + dated.substring(1)).path("identityRequestId").asText();
            // Both endpoints must store the same millis. The batch gets its own task and request
            // ids by replacing D1 with D2.
            for (String id : List.of(single, createMultiple("erin.brown", "REQ-D2", dated.replace("D1", "D2")))) {
                JsonNode args = stored(id).path("items").get(0).path("attributes");
                assertEquals(Instant.parse("2099-01-01T08:00:00Z").toEpochMilli(), args.path("addDate").asLong());
                assertEquals(Instant.parse("2099-06-30T18:00:00Z").toEpochMilli(), args.path("removeDate").asLong());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void createAccessRequestWithAWorkflowThatStartsNoRequest() throws Exception {
        // Only workflowName changes, so the same body now starts no request.
        String review = who("bob.kim", "REQ-N1").replace("LCM Provisioning", "Identity Request Violation Review");
        String role = item("Role", "HRSpecialist", "RITM-N1", "");
        String noRequest = "{\"errors\":[]}";
        assertEquals(noRequest, post("createAccessRequest", review + role.substring(1)).toString());
        assertEquals(noRequest, post("createAccessRequestWithMultipleItems", review + "'items':[" + role + "]}").toString());

        // A real request made before the review call keeps its pending item afterwards.
        String held = post("createAccessRequest", who("bob.kim", "REQ-N2") + role.replace("N1", "N2").substring(1)).path("identityRequestId").asText();
        assertEquals(noRequest, post("createAccessRequest", review + role.substring(1)).toString());
        assertEquals(held, pending("REQ-N2").path("approvalItems").get(0).path("approvalItemId").asText());
    }

    @Test
    void approveOneItemThenRejectOneThenRejectTheRest() throws Exception {
        // Three items, each with its own task id, and all start out Pending.
        createMultiple("erin.brown", "REQ-M1", item("Role", "FinanceDBReader", "RITM-M1a", ""),
                entitlement("VPN Users", "Corporate Directory", "memberOf", "vpn-users", "RITM-M1b"),
                entitlement("Ledger Read", "Finance DB", "groups", "ledger-read", "RITM-M1c"));
        assertEquals(List.of("Pending", "Pending", "Pending"), states("REQ-M1"));
        // Deciding by requestedItemId touches only that item and leaves the others Pending.
        assertTrue(decide("approve", "REQ-M1", "RITM-M1b", "comments").contains("'RITM-M1b' approved by the system"));
        assertEquals(List.of("Pending", "Finished", "Pending"), states("REQ-M1"));
        decide("reject", "REQ-M1", "RITM-M1c", "comments");
        assertEquals(List.of("Pending", "Finished", "Failed"), states("REQ-M1"));

        // A null item id rejects whatever is still pending, which here is only the first item. The
        // pending errors then list every item that is not pending, with its state.
        assertTrue(decide("reject", "REQ-M1", null, "comments").contains("'RITM-M1a' rejected by the system"));
        String error = pending("REQ-M1").path("error").asText();
        assertTrue(error.contains("RITM-M1a is not in the pending state. It is on the 'Failed' state"), error);
        assertTrue(error.contains("RITM-M1b is not in the pending state. It is on the 'Finished' state"), error);
        // An empty requestedItemId is not the same as leaving it out: the call fails with errors.
        assertTrue(decide("reject", "REQ-M1", "", "errors").startsWith("Failed to reject REQ-M1 - There's not an existing IdentityRequest"));
    }

    @Test
    void approveAllItemsAndUnknownTickets() throws Exception {
        createMultiple("dave.lee", "REQ-M2", item("Role", "PaymentsOfficer", "RITM-M2a", ""),
                entitlement("HR Editor", "HR System", "groups", "hr-editor", "RITM-M2b"));
        // Approve with no item id approves both items at once.
        String comments = decide("approve", "REQ-M2", null, "comments");
        assertTrue(comments.contains("'RITM-M2a' approved") && comments.contains("'RITM-M2b' approved"), comments);
        String error = pending("REQ-M2").path("error").asText();
        assertTrue(error.contains("RITM-M2a is not in the pending state. It is on the 'Finished' state"), error);
        assertTrue(error.contains("RITM-M2b is not in the pending state. It is on the 'Finished' state"), error);

        // Both an empty item id and an unknown request fail with an errors message that names the
        // action and the request.
        assertTrue(decide("approve", "REQ-M2", "", "errors").startsWith("Failed to approve REQ-M2 - There's not an existing IdentityRequest"));
        assertTrue(decide("reject", "NO-SUCH", "RITM-X", "errors").startsWith("Failed to reject NO-SUCH - There's not an existing"));
    }

    @Test
    void validationFindsHeldPendingAndViolatingAccess() throws Exception {
        // Body opening for validation, with removeMap set to false.
        String carol = "{'identityName':'carol.jones','identityAttributeName':'name','removeMap':'false',";
        JsonNode warned = post("getValidation", carol + "'lcmWorkflow':'LCM Provisioning','map':["
                + "{'type':'Role','name':'PaymentsOfficer','id':'1'},{'type':'Role','name':'FinanceAnalyst','id':'2'}]}");
        assertEquals("continue", warned.path("sodPolicyScheme").asText());
        // The errors keep this order: a role error, then the policy warning, whose message names
        // both roles in request order.
        assertEquals(List.of("ROLE_ERROR", "POLICY_WARNING"), texts(warned.path("errors"), "type"));
        assertEquals("Policy Violation SOD Finance occured between PaymentsOfficer and FinanceAnalyst.",
                warned.path("errors").get(1).path("message").asText());
        JsonNode failed = post("getValidation", carol + "'lcmWorkflow':'Strict Access Request','map':[{'type':'Role','name':'PaymentsOfficer','id':'1'}]}");
        assertEquals(List.of("POLICY_ERROR"), texts(failed.path("errors"), "type"));

        // A pending request for the same role makes validation report it together with that
        // request's id.
        String requestId = createMultiple("sam.security", "REQ-V1", item("Role", "HRSpecialist", "RITM-V1", ""));
        JsonNode requested = post("getValidation", "{'identityName':'sam.security','identityAttributeName':'name','removeMap':'false',"
                + "'lcmWorkflow':'LCM Provisioning','map':[{'type':'Role','name':'HRSpecialist','id':'1'}]}");
        assertEquals("The role HR Specialist you have selected has already been requested in a pending access request. "
                + "Access Request Id: " + requestId, requested.path("errors").get(0).path("message").asText());

        // map set to false sends no items, yet an unknown identity still gives IDENTITY_ERROR.
        JsonNode noIdentity = post("getValidation", "{'identityName':'nobody','identityAttributeName':'name','removeMap':'false',"
                + "'lcmWorkflow':'LCM Provisioning','map':'false'}");
        assertEquals("IDENTITY_ERROR", noIdentity.path("errors").get(0).path("type").asText());
        // A workflow without a policy setting and a workflow that does not exist give different
        // messages.
        String noScheme = post("getValidation", carol + "'lcmWorkflow':'Unchecked Access Request','map':'false'}").toString();
        assertTrue(noScheme.contains("is not correctly set in IdentityIQ"), noScheme);
        String noWorkflow = post("getValidation", carol + "'lcmWorkflow':'No Such','map':'false'}").toString();
        assertTrue(noWorkflow.contains("doesn't exist in IdentityIQ"), noWorkflow);
    }

    @Test
    void auditEventsRecordedAndUnknownFieldRefused() throws Exception {
        // The unaudited action is accepted in the same list, and only the reply message is
        // checked.
        Reply recorded = client.post("auditEvent", j("[{'action':'ServiceNowApproval','target':'dave.lee','source':'snowadmin',"
                + "'attributes':{'ticket':'REQ-M2'}},{'action':'NotAudited'}]"));
        assertEquals("200 The audit event successfully recorded into IdentityIQ", recorded.toString());
        // An unknown top-level field on an event fails with 500 and Jackson's unrecognized-field
        // message.
        Reply refused = client.post("auditEvent", j("[{'action':'ServiceNowApproval','ticket':'REQ-M2'}]"));
        assertEquals(500, refused.status);
        assertTrue(refused.body.startsWith("Unrecognized field \"ticket\""), refused.body);
    }
}
