/*
 * Drives createAccessRequest, createAccessRequestWithMultipleItems, getPendingApprovals, approve
 * and getValidation through one PluginClient shared by all tests. Requests come from access, which
 * fills a mutable body with defaults that each test then adjusts. The identityRequestId each
 * create call returns names the stored IdentityRequest; stored reads that object straight from the
 * current context so its items and attributes can be checked. getValidation bodies are put
 * together by validate, role and entitlement.
 */
package branobex.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import branobex.api.BranoBexFactory;
import branobex.object.IdentityRequest;
import branobex.server.PluginClient;

class AccessRequestTest {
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
    void createAccessRequestStoresAnAssignmentWithFutureDates() throws Exception {
        // bob.kim requests the FinanceAnalyst role under task RITM-1, so the reqId is REQ-RITM-1.
        Map<String, Object> body = access("bob.kim", "Role", "Add", "FinanceAnalyst", "IIQ", null, null, "RITM-1");
        // Both dates lie in the future, so they are expected on the stored item.
        body.put("startdate", "2099-01-01T08:00:00.000Z");
        body.put("enddate", "2099-06-30T18:00:00.000Z");
        body.put("comments", "needs the reports");
        String id = client.post("createAccessRequest", body).json().get("identityRequestId").asText();

        // The pending approval is found by ticket and task id, points back to the same request and
        // names alice.martin as approver.
        JsonNode pending = client.get("getPendingApprovals?requestId=REQ-RITM-1&taskId=RITM-1").json().get("approvalItems");
        assertEquals(1, pending.size());
        assertEquals(id, pending.get(0).get("identityRequestId").asText());
        assertEquals("REQ-RITM-1", pending.get(0).get("requestId").asText());
        assertEquals("alice.martin", pending.get(0).get("approver").get("name").asText());

        JsonNode request = stored(id);
        // The stored request records Service-Now as its source and the reqId as its external
        // ticket id.
        assertEquals("Service-Now", request.get("source").asText());
        assertEquals("REQ-RITM-1", request.get("externalTicketId").asText());
        JsonNode item = request.get("items").get(0);
        // A role request becomes an item on assignedRoles whose value is the role name.
        assertEquals("assignedRoles Add FinanceAnalyst",
                item.get("name").asText() + " " + item.get("operation").asText() + " " + item.get("value").asText());
        JsonNode args = item.get("attributes");
        // The assignment flag and both dates are stored; dates come back as epoch milliseconds,
        // which format turns back into the text that was sent.
        assertTrue(args.get("assignment").asBoolean());
        assertEquals("2099-01-01T08:00:00.000Z", format(args.get("addDate")));
        assertEquals("2099-06-30T18:00:00.000Z", format(args.get("removeDate")));
        assertEquals("needs the reports", args.get("comments").asText());
    }

    @Test
    void pastDatesAreLeftOutAndMalformedOnesRefused() throws Exception {
        // An entitlement request carries application, attribute and value, stored as the item's
        // application, name and value.
        Map<String, Object> body = access("bob.kim", "Entitlement", "Add", "Payments Approver", "Finance DB", "groups",
                "payments-approve", "RITM-2");
        // Dates in the past are accepted but not stored.
        body.put("startdate", "2001-01-01T00:00:00.000Z");
        body.put("enddate", "2002-01-01T00:00:00.000Z");
        JsonNode item = stored(client.post("createAccessRequest", body).json().get("identityRequestId").asText()).get("items").get(0);
        assertEquals("Finance DB groups payments-approve", item.get("application").asText() + " "
                + item.get("name").asText() + " " + item.get("value").asText());
        JsonNode args = item.get("attributes");
        // None of addDate, removeDate or assignment may appear on the item.
        assertFalse(args.has("addDate") || args.has("removeDate") || args.has("assignment"));

        // A start date not in the timestamp form fails the call with 500 and a plain-text message
        // naming the field.
        body.put("startdate", "tomorrow");
        PluginClient.Reply reply = client.post("createAccessRequest", body);
        assertEquals(500, reply.status);
        assertEquals("Error when trying to parse value of input param 'startdate'", reply.body);
        // An empty start date is accepted, so the check reaches enddate, which is refused the same
        // way.
        body.put("startdate", "");
        body.put("enddate", "2099-02-30");
        assertEquals("Error when trying to parse value of input param 'enddate'", client.post("createAccessRequest", body).body);
    }

    @Test
    void approvalGivenInServiceNowIsRecordedAsFinished() throws Exception {
        Map<String, Object> body = access("alice.martin", "Entitlement", "Add", "VPN Users", "Corporate Directory", "memberOf",
                "vpn-users", "RITM-3");
        // Two approval records from ServiceNow: one approved by bob.kim with times and comments,
        // one not approved.
        body.put("snApprovalInfo", List.of(
                Map.of("isApprovedInSN", "yes", "snApprover", "bob.kim", "snApprovalStartDate", "2026-01-05 09:00:00",
                        "snApprovalEndDate", "2026-01-05 10:00:00", "snApprovalComments", "fine by me"),
                Map.of("isApprovedInSN", "no", "snApprover", "sam.security", "snApprovalComments", "")));
        String id = client.post("createAccessRequest", body).json().get("identityRequestId").asText();

        // With the approval already given, nothing is left pending and the request's status reads
        // Finished.
        JsonNode pending = client.get("getPendingApprovals?requestId=REQ-RITM-3&taskId=RITM-3").json();
        assertEquals(0, pending.get("resultsCount").asInt());
        assertEquals("Finished", pending.get("approvalStatus").asText());

        JsonNode summaries = stored(id).get("attributes").get("approvalSummaries");
        // The last approval summary records bob.kim's approval as finished; approving its work
        // item again is refused with 409 and alreadyApproved.
        JsonNode summary = summaries.get(summaries.size() - 1);
        assertEquals("bob.kim", summary.get("owner").asText());
        assertEquals("Finished", summary.get("state").asText());
        PluginClient.Reply again = client.post("approve/" + summary.get("workItemId").asText(), Map.of("identityRequestId", id,
                "externalTaskId", "RITM-3", "externalTicketId", "REQ-RITM-3", "approverId", "bob.kim"));
        assertEquals(409, again.status);
        assertTrue(again.json().get("alreadyApproved").asBoolean());

        // Without snOpenedBy and under a new task id the request is still created, but its item
        // stays Pending instead of Finished.
        body.remove("snOpenedBy");
        body.put("taskId", "RITM-7");
        PluginClient.Reply noOpener = client.post("createAccessRequest", body);
        assertEquals(200, noOpener.status, noOpener.body);
        assertEquals("Pending", stored(noOpener.json().get("identityRequestId").asText()).get("items").get(0).get("provisioningState").asText());
    }

    @Test
    void aWorkflowWithoutVariablesRunsWithoutARequest() throws Exception {
        Map<String, Object> body = access("bob.kim", "Role", "Add", "HRSpecialist", "IIQ", null, null, "RITM-8");
        // With this workflow the reply is only an empty errors list with no identityRequestId,
        // both for a single item and for the same body sent as the one item of a multi-item
        // request.
        body.put("workflowName", "Identity Request Violation Review");
        PluginClient.Reply reply = client.post("createAccessRequest", body);
        assertEquals("200 {\"errors\":[]}", reply.toString());
        reply = client.post("createAccessRequestWithMultipleItems", Map.of("identityName", "bob.kim", "identityAttributeName", "name",
                "workflowName", "Identity Request Violation Review", "reqId", "REQ-RITM-8", "items", List.of(body)));
        assertEquals("200 {\"errors\":[]}", reply.toString());
    }

    @Test
    void createAccessRequestWithMultipleItemsHoldsEveryItem() throws Exception {
        // Three items for erin.brown, each with its own task id, sent together under reqId
        // REQ-MULTI.
        Map<String, Object> removeRole = access("erin.brown", "Role", "Remove", "HRSpecialist", "IIQ", null, null, "RITM-4");
        removeRole.put("enddate", "2099-03-01T00:00:00.000Z");
        Map<String, Object> removeEntitlement = access("erin.brown", "Entitlement", "Remove", "HR Editor", "HR System", "groups",
                "hr-editor", "RITM-5");
        // Only the entitlement removal carries a ServiceNow approval.
        removeEntitlement.put("snApprovalInfo", List.of(Map.of("isApprovedInSN", "yes", "snApprover", "bob.kim",
                "snApprovalComments", "")));
        Map<String, Object> addRole = access("erin.brown", "Role", "Add", "DirectoryBasicAccess", "IIQ", null, null, "RITM-6");
        // The identity is named by email, so identityAttributeName is email here instead of name.
        Map<String, Object> body = Map.of("identityName", "erin.brown@example.com", "identityAttributeName", "email",
                "snOpenedBy", "snowadmin@example.com", "workflowName", "LCM Provisioning", "reqId", "REQ-MULTI",
                "items", List.of(removeRole, removeEntitlement, addRole));
        String id = client.post("createAccessRequestWithMultipleItems", body).json().get("identityRequestId").asText();

        JsonNode items = stored(id).get("items");
        assertEquals(3, items.size());
        // Items keep the order sent; the entitlement item's value is its attribute value,
        // hr-editor, not its display name.
        assertEquals(List.of("HRSpecialist", "hr-editor", "DirectoryBasicAccess"), items.findValuesAsText("value"));
        assertEquals(List.of("Remove", "Remove", "Add"), items.findValuesAsText("operation"));
        // Only the item approved in ServiceNow is Finished; the others stay Pending, and the role
        // removal keeps its end date as removeDate.
        assertEquals(List.of("Pending", "Finished", "Pending"), items.findValuesAsText("provisioningState"));
        assertTrue(items.get(0).get("attributes").has("removeDate"));

        // The request is found by reqId together with the third item's task id.
        JsonNode pending = client.get("getPendingApprovals?requestId=REQ-MULTI&taskId=RITM-6").json().get("approvalItems");
        assertEquals(id, pending.get(0).get("identityRequestId").asText());
    }

    @Test
    void getValidationSucceedsForAValidRequest() throws Exception {
        // removeMap is sent as the string "false" in place of a list; LCM Provisioning reports
        // sodPolicyScheme continue.
        JsonNode reply = validate("sam.security", "LCM Provisioning", List.of(role("HRSpecialist")), "false");
        assertEquals("SUCCESS", reply.get("status").asText());
        assertEquals("continue", reply.get("sodPolicyScheme").asText());
        assertFalse(reply.get("hasSodError").asBoolean());
        assertEquals(0, reply.get("errors").size());
    }

    @Test
    void getValidationRefusesUnknownIdentityAndWorkflows() throws Exception {
        // An unknown identity yields exactly one error, of type IDENTITY_ERROR.
        assertEquals(List.of("IDENTITY_ERROR"), validate("nobody", "LCM Provisioning", "false", "false").findValuesAsText("type"));
        // Unchecked Access Request is refused as not correctly set, and an unknown workflow name
        // as not existing.
        assertTrue(validate("dave.lee", "Unchecked Access Request", "false", "false").get("errors").get(0).get("message")
                .asText().contains("is not correctly set"));
        JsonNode unknown = validate("dave.lee", "No Such Workflow", "false", "false");
        assertTrue(unknown.get("errors").get(0).get("message").asText().contains("doesn't exist"), unknown.toString());
    }

    @Test
    void getValidationFlagsAccessAlreadyHeld() throws Exception {
        // The entitlement's id is looked up first by application, attribute and value; the space
        // in the application name is sent as %20.
        String id = client.get("entitlement?application=Corporate%20Directory&entitlementAttribute=memberOf"
                + "&entitlementValue=finance-users").json().get("id").asText();
        JsonNode reply = validate("carol.jones", "LCM Provisioning", List.of(role("FinanceAnalyst"),
                entitlement(id, "Corporate Directory", "memberOf", "finance-users")), "false");
        assertEquals("ERROR", reply.get("status").asText());
        // carol.jones already holds both, so each gets an error naming it by display name and the
        // status turns to ERROR.
        assertEquals(List.of("The role Finance Analyst you have selected is already assigned.",
                "The entitlement Finance Users you have selected is already assigned."), reply.findValuesAsText("message"));
    }

    @Test
    void getValidationFlagsAccessAlreadyRequested() throws Exception {
        // dave.lee first gets a pending role addition and a pending entitlement removal.
        String added = client.post("createAccessRequest", access("dave.lee", "Role", "Add", "HRSpecialist", "IIQ", null, null,
                "RITM-7")).json().get("identityRequestId").asText();
        String removed = client.post("createAccessRequest", access("dave.lee", "Entitlement", "Remove", "HR Viewer",
                "HR System", "groups", "hr-viewer", "RITM-8")).json().get("identityRequestId").asText();
        // Requesting the same role again and removing the same entitlement again are each flagged
        // with the pending request's id; the entitlement is sent with an empty id.
        JsonNode reply = validate("dave.lee", "LCM Provisioning", List.of(role("HRSpecialist")),
                List.of(entitlement("", "HR System", "groups", "hr-viewer")));
        assertEquals(List.of("ROLE_ERROR", "ENTITLEMENT_ERROR"), reply.findValuesAsText("type"));
        assertEquals(List.of("The role HR Specialist you have selected has already been requested in a pending access request."
                        + " Access Request Id: " + added, "The entitlement HR Viewer you have selected has already been requested"
                        + " in a pending access removal request. Access Request Id: " + removed), reply.findValuesAsText("message"));
    }

    @Test
    void getValidationFlagsSodViolationByPolicyScheme() throws Exception {
        // Under LCM Provisioning, asking for FinanceAnalyst and PaymentsOfficer together is
        // reported as a policy warning with isWarning true.
        JsonNode warning = validate("alice.martin", "LCM Provisioning",
                List.of(role("FinanceAnalyst"), role("PaymentsOfficer")), "false");
        assertTrue(warning.get("hasSodError").asBoolean());
        JsonNode error = warning.get("errors").get(0);
        assertEquals("POLICY_WARNING", error.get("type").asText());
        assertTrue(error.get("isWarning").asBoolean());
        assertEquals("Policy Violation SOD Finance occured between PaymentsOfficer and FinanceAnalyst.",
                error.get("message").asText());

        // Under Strict Access Request, carol.jones already holds FinanceAnalyst, so adding
        // PaymentsOfficer fails the validation with POLICY_ERROR.
        JsonNode failure = validate("carol.jones", "Strict Access Request", List.of(role("PaymentsOfficer")), "false");
        assertEquals("ERROR", failure.get("status").asText());
        assertTrue(failure.get("hasSodError").asBoolean());
        assertEquals("fail", failure.get("sodPolicyScheme").asText());
        error = failure.get("errors").get(0);
        assertEquals("POLICY_ERROR", error.get("type").asText());
        assertFalse(error.get("isWarning").asBoolean());

        // Removing FinanceAnalyst in the same request clears the conflict, so the result is
        // SUCCESS with no violation flagged.
        JsonNode swap = validate("carol.jones", "Strict Access Request", List.of(role("PaymentsOfficer")), List.of(role("FinanceAnalyst")));
        assertEquals("SUCCESS|false", swap.get("status").asText() + "|" + swap.get("hasSodError").asBoolean());
    }

    private static Map<String, Object> access(String identity, String type, String action, String name, String application,
                                              String attribute, String value, String taskId) {
        // A HashMap, not Map.of, so that attribute and value may be null for roles and tests can
        // put and remove keys afterwards.
        Map<String, Object> body = new HashMap<>();
        body.put("identityName", identity);
        body.put("identityAttributeName", "name");
        body.put("snOpenedBy", "snowadmin");
        body.put("accessType", type);
        body.put("action", action);
        body.put("accessName", name);
        body.put("application", application);
        body.put("attribute", attribute);
        body.put("value", value);
        // Empty dates are sent unless a test sets them; reqId is derived from taskId, e.g. RITM-1
        // gives REQ-RITM-1.
        body.put("startdate", "");
        body.put("enddate", "");
        body.put("taskId", taskId);
        body.put("reqId", "REQ-" + taskId);
        body.put("workflowName", "LCM Provisioning");
        body.put("snApprovalInfo", List.of());
        return body;
    }

    /**
     * map and removeMap are typed Object so a test can pass either a list of access maps or the
     * string "false".
     */
    private static JsonNode validate(String identity, String workflow, Object map, Object removeMap) throws Exception {
        return client.post("getValidation", Map.of("identityName", identity, "identityAttributeName", "name",
                "lcmWorkflow", workflow, "map", map, "removeMap", removeMap)).json();
    }

    private static Map<String, String> role(String name) {
        // Roles are sent by name with an empty id.
        return Map.of("type", "Role", "name", name, "id", "");
    }

    private static Map<String, String> entitlement(String id, String application, String attribute, String value) {
        // The entitlement's name is its value.
        return Map.of("type", "Entitlement", "name", value, "id", id, "application", application, "atribute", attribute,
                "value", value);
    }

    /**
     * The name is the identityRequestId a create call returned; the object is read from the
     * context rather than over REST and turned into JSON by PluginClient.fields.
     */
    private static JsonNode stored(String name) {
        return PluginClient.fields(BranoBexFactory.getCurrentContext().getObjectByName(IdentityRequest.class, name));
    }

    private static String format(JsonNode date) {
        // Same pattern as the request dates, in UTC, so 2099-01-01T08:00:00.000Z stored as
        // milliseconds formats back to the same text; a new formatter is made per call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(new Date(date.asLong()));
    }
}
