/*
 * Exercises the REST plugin end to end through one PluginClient that is started before all tests
 * and closed after them, so every test shares one server and its stored data. Some tests post
 * requests, approvals and audit events, then read back the IdentityRequest, WorkItem or AuditEvent
 * objects through the current BranoBexFactory context to check what the endpoints stored. Helpers
 * at the bottom build request bodies (access, snApproval, request, role, entitlement) and wrap
 * common calls (pending, heldOn, describedAs, stored, validate). Expected values are compared
 * either as lists taken from texts or as pipe-joined strings taken from joined.
 */
package branobex.rest;

import static branobex.server.PluginClient.joined;
import static branobex.server.PluginClient.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import branobex.api.BranoBexFactory;
import branobex.object.AuditEvent;
import branobex.object.IdentityRequest;
import branobex.object.WorkItem;
import branobex.server.PluginClient;

class Part004SharedTest {
    /**
     * Shared by every test in the class. It is set once in start and closed in stop, so a test
     * must not close or replace it.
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

    @Test
    void pingGivesVersionAndScopingFlag() throws Exception {
        assertEquals("3.2.0|false", joined(client.get("Ping").json(), "version", "scopingEnabled"));
        // These credentials lack rights, so the call is refused with 401 instead of giving a body
        // to check.
        assertEquals(401, client.send("norights", "norightspass", "GET", "Ping", null).status);
    }

    @Test
    void lookupsAnswerFromTheData() throws Exception {
        // getRoleDetails answers with one node per value the role carries, and they are compared
        // in reply order.
        assertEquals(List.of("finance-users", "ledger-read"), texts(client.post("getRoleDetails", Map.of("roleName", "FinanceAnalyst")).json(), "value"));
        assertEquals("PaymentsOfficer|bob.kim", joined(client.get("role/PaymentsOfficer").json(), "name", "ownerName"));
        assertEquals("VPN Users|bob.kim", joined(client.get(VPN).json(), "displayName", "ownerName"));
        // The workgroup name holds a space, so it is percent-encoded in the path.
        JsonNode group = client.get("identityOrWorkGroup/Finance%20Approvers").json();
        assertEquals(List.of("alice.martin", "bob.kim"), texts(group.get("workGroupMembers"), "userName"));
        assertEquals("erin.brown", client.get("searchIdentity?identityAttributeName=email&identityAttributeValue=erin.brown@example.com").json().get("name").asText());
        assertEquals("sam.security", client.get("securityOfficer?workFlowName=LCM%20Provisioning").json().get("name").asText());
        // A workflow whose officer is a workgroup reports isWorkGroup as true alongside the
        // group's name.
        assertEquals("Finance Approvers|true", joined(client.get("securityOfficer?workFlowName=Strict%20Access%20Request").json(), "name", "isWorkGroup"));
    }

    @Test
    void lookupsOfNothingGive404() throws Exception {
        PluginClient.Reply noName = client.get("securityOfficer");
        // With no workFlowName the endpoint answers 404 with a message. Reply.toString gives the
        // status, a space, then the body.
        assertEquals("404 {\"message\":\"The workFlow name must be mandatory.\"}", noName.toString());
        assertEquals("{\"message\":\"Security Officer is not found.\"}", client.get("securityOfficer?workFlowName=Unchecked%20Access%20Request").body);
        // Swapping the entitlement value in the VPN lookup for an unknown one gives the same 404
        // as an unknown role name.
        assertEquals("404|404", client.get("role/Nobody").status + "|" + client.get(VPN.replace("vpn-users", "x")).status);
    }

    @Test
    void listsAnswerFromTheData() throws Exception {
        // The application names come back in sorted order as a JSON array, which is compared by
        // its text.
        assertEquals("[\"Corporate Directory\",\"Finance DB\",\"HR System\"]", client.post("getApplicationList", null).json().get("applicationList").toString());
        assertEquals(List.of("alice.martin", "bob.kim", "sam.security"), texts(client.post("getEntitlementOwner", null).json().get("entOwnerList"), "identityName"));
        assertTrue(client.post("getFilterLists", null).json().get("filterList").get("joEntOwnerList").asText().contains("bob.kim"));
        assertEquals("true", client.post("getConfiguration", null).json().get("enableRoleSunAssign").asText());

        // With calledFrom set to add, the items are listed under the Add key of accessList. The
        // remove lists read by heldOn sit under Remove.
        JsonNode add = client.post("getAccessList", Map.of("identityName", "carol.jones", "identityAttributeName", "name",
                "basicFilter", "finance", "calledFrom", "add", "identitySize", "1")).json().get("accessList");
        assertEquals(List.of("FinanceDBReader"), texts(add.get("Add"), "name"));
        // heldOn narrows the identity's held access to one application. In this data the
        // entitlements come before the roles.
        assertEquals(List.of("VPN Users", "DirectoryBasicAccess"), texts(heldOn("dave.lee", "Corporate Directory"), "name"));
        assertEquals(List.of("Ledger Read", "FinanceAnalyst"), texts(heldOn("carol.jones", "Finance DB"), "name"));

        // Offset 1 is the first page here. Each result is a string holding JSON of the included
        // fields, not an object, so asText yields that JSON text.
        JsonNode roles = client.post("search", Map.of("identityType", "ROLE", "includes", List.of("name", "owner"), "limit", 10,
                "offset", 1, "query", List.of(Map.of("field", "name", "operator", "LIKE", "value", "Finance",
                        "matchMode", "Filter.MatchMode.START")))).json();
        assertEquals("{\"owner\":\"Alice Martin\",\"name\":\"Finance Analyst\"}|2", roles.get("results").get(0).asText() + "|" + roles.get("resultsCount"));
        // describedAs matches on description text. Its results are again strings that hold JSON.
        JsonNode payments = describedAs("ROLE", "payments");
        assertEquals("1|{\"name\":\"Payments Officer\"}", payments.size() + "|" + payments.get(0).asText());
        assertEquals(2, describedAs("ENTITLEMENT", "employee records").size());
    }

    @Test
    void selectedAccountsGoWithTheRequest() throws Exception {
        // This entitlement request names one selected account, and the approval item in the
        // created work item must target that account's native identity.
        Map<String, Object> entitlement = access("dave.lee", "Finance Users", "RITM-E");
        entitlement.putAll(Map.of("application", "Corporate Directory", "attribute", "memberOf", "value", "finance-users",
                "selectedAccounts", List.of(Map.of("selection", "dave.lee.admin"))));
        client.post("createAccessRequest", entitlement);
        // The work item id is read from the pending approvals. The WorkItem is then loaded
        // directly so its approval set can be inspected.
        WorkItem workItem = BranoBexFactory.getCurrentContext().getObjectById(WorkItem.class, pending("RITM-E").findValue("workItemId").asText());
        assertEquals("dave.lee.admin", PluginClient.fields(workItem.getApprovalSet().getItems().get(0)).get("nativeIdentity").asText());

        // A role request whose selected account also names an application. The stored request
        // keeps it under provisioningTargets together with the role.
        Map<String, Object> role = access("dave.lee", "PaymentsOfficer", "RITM-R");
        role.putAll(Map.of("accessType", "Role", "selectedAccounts", List.of(Map.of("selection", "bkim", "applicationName", "Finance DB"))));
        JsonNode target = stored(client.post("createAccessRequest", role)).get("attributes").get("provisioningTargets").get(0);
        assertEquals("PaymentsOfficer|bkim", target.get("role").get("name").asText() + "|" + joined(target.get("accountSelections").get(0), "selection"));
        // A copy of the role body with another role and task id, so the multiple-item request
        // holds two role items and one entitlement item.
        Map<String, Object> reader = new HashMap<>(role);
        reader.putAll(Map.of("accessName", "FinanceDBReader", "taskId", "RITM-R2"));

        // The identity is looked up by email here. Items are stored in the order given, and the
        // first two provisioning targets are the two roles in that order.
        Map<String, Object> body = Map.of("identityName", "erin.brown@example.com", "identityAttributeName", "email",
                "snOpenedBy", "snowadmin@example.com", "workflowName", "LCM Provisioning", "reqId", "REQ-M", "items", List.of(role, reader, entitlement));
        JsonNode multiple = stored(client.post("createAccessRequestWithMultipleItems", body));
        assertEquals(List.of("PaymentsOfficer", "FinanceDBReader", "finance-users"), texts(multiple.get("items"), "value"));
        JsonNode targets = multiple.get("attributes").get("provisioningTargets");
        assertEquals("PaymentsOfficer|FinanceDBReader", targets.get(0).get("role").get("name").asText() + "|" + targets.get(1).get("role").get("name").asText());
    }

    @Test
    void requestsKeepTheirDatesApprovalsAndOwnRequest() throws Exception {
        // The start date carries milliseconds and the end date does not, both in UTC. The stored
        // addDate and removeDate must equal those instants in epoch millis.
        Map<String, Object> dated = access("carol.jones", "HR Viewer", "RITM-D");
        dated.putAll(Map.of("application", "HR System", "attribute", "groups", "value", "hr-viewer", "selectedAccounts", List.of(),
                "startdate", "2030-01-02T03:04:05.000Z", "enddate", "2031-01-02T03:04:05Z"));
        // The default zone is moved away from UTC so that any parsing in local time would shift
        // the stored millis. It is restored in finally, so later tests in the same JVM see the old
        // zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            JsonNode item = stored(client.post("createAccessRequest", dated)).get("items").get(0).get("attributes");
            assertEquals(Instant.parse("2030-01-02T03:04:05Z").toEpochMilli() + "|" + Instant.parse("2031-01-02T03:04:05Z").toEpochMilli(),
                    joined(item, "addDate", "removeDate"));
            // The same dated item sent through the multiple-item endpoint must yield the same
            // addDate.
            Map<String, Object> batch = Map.of("identityName", "carol.jones", "identityAttributeName", "name", "snOpenedBy", "snowadmin",
                    "workflowName", "LCM Provisioning", "reqId", "REQ-D", "items", List.of(dated));
            item = stored(client.post("createAccessRequestWithMultipleItems", batch)).get("items").get(0).get("attributes");
            assertEquals(Instant.parse("2030-01-02T03:04:05Z").toEpochMilli(), item.get("addDate").asLong());
        } finally {
            TimeZone.setDefault(zone);
        }

        // There are two approval entries: one has a start that is not a date-time, the other has a
        // valid one. Only the second entry's approver shows up in approvalSummaries.
        Map<String, Object> approved = access("carol.jones", "HR Editor", "RITM-S");
        approved.putAll(Map.of("application", "HR System", "attribute", "groups", "value", "hr-editor", "selectedAccounts", List.of(),
                "snApprovalInfo", List.of(snApproval("bob.kim", "yesterday"), snApproval("alice.martin", "2026-01-01 10:00:00"))));
        assertEquals(List.of("alice.martin"), texts(stored(client.post("createAccessRequest", approved)).get("attributes").get("approvalSummaries"), "owner"));
        // Without a taskId, the same approval info produces no approvalSummaries at all.
        approved.remove("taskId");
        assertEquals(null, stored(client.post("createAccessRequest", approved)).get("attributes").get("approvalSummaries"));

        // This workflow starts no request, so both endpoints reply with only an empty errors list
        // and no identityRequestId.
        approved.put("workflowName", "Identity Request Violation Review");
        assertEquals("{\"errors\":[]}", client.post("createAccessRequest", approved).body);
        assertEquals("{\"errors\":[]}", client.post("createAccessRequestWithMultipleItems", Map.of("identityName", "carol.jones", "identityAttributeName", "name",
                "snOpenedBy", "snowadmin", "workflowName", "Identity Request Violation Review", "reqId", "REQ-V", "items", List.of(dated))).body);
    }

    @Test
    void getValidationCarriesThePolicyDetails() throws Exception {
        // Under this workflow, two roles that together break a policy give a warning, and the
        // policy's details are copied into that error entry.
        JsonNode warning = validate("alice.martin", "name", "LCM Provisioning", List.of(role("FinanceAnalyst"), role("PaymentsOfficer")))
                .get("errors").get(0);
        assertEquals("POLICY_WARNING|true|SOD Finance|SOD|Analyst versus Payments|800|Identity|alice.martin|sam.security",
                joined(warning, "type", "isWarning", "policyName", "policyType", "constraint", "constraintWeight",
                        "policyViolationOwnerType", "policyViolationOwner", "policyOwner"));
        assertEquals("Finance Analyst and Payments Officer together|A second approver reviews every payment|Remove one of the two roles",
                joined(warning, "constraintDescription", "compensatingControl", "remediationAdvice"));
        // violatedItems is a plain array of names, read with a null field. A repeated name stays
        // in the list.
        assertEquals(List.of("Payments Officer", "Payments Approver", "Ledger Read", "Finance Analyst", "Finance Users", "Ledger Read"),
                texts(warning.get("violatedItems"), null));

        // Under the strict workflow the same policy gives an error instead. In this case the
        // owners come back as email addresses.
        JsonNode error = validate("carol.jones@example.com", "email", "Strict Access Request", List.of(role("PaymentsOfficer"))).get("errors").get(0);
        assertEquals("POLICY_ERROR|alice.martin@example.com|sam.security@example.com", joined(error, "type", "policyViolationOwner", "policyOwner"));
    }

    @Test
    void getValidationCountsAnEntitlementHeldOnlyWhenOnEveryAccount() throws Exception {
        // The identity holds this entitlement on only one of its accounts, so it does not count as
        // assigned and validation succeeds.
        assertEquals("SUCCESS", validate("dave.lee", "name", "LCM Provisioning", List.of(entitlement(VPN, "memberOf"))).get("status").asText());
        String hrViewer = "entitlement?application=HR%20System&entitlementAttribute=groups&entitlementValue=hr-viewer";
        // This entitlement is held on the identity's account, so validation reports it as already
        // assigned.
        JsonNode held = validate("dave.lee", "name", "LCM Provisioning", List.of(entitlement(hrViewer, "groups"))).get("errors");
        assertEquals(List.of("The entitlement HR Viewer you have selected is already assigned."), texts(held, "message"));
    }

    @Test
    void approveAndRejectCloseThePendingApprovals() throws Exception {
        // request creates an entitlement request and returns the body that approve and reject
        // expect. The work item id comes from the pending approvals.
        Map<String, String> approval = request("hr-viewer", "RITM-A");
        String approved = pending("RITM-A").findValue("workItemId").asText();
        Map<String, String> otherTask = new HashMap<>(approval);
        otherTask.put("externalTaskId", "RITM-X");
        // The same body with a different external task id is refused with 400, so the task id must
        // match the request behind the work item.
        assertEquals(400, client.post("approve/" + approved, otherTask).status);
        JsonNode reply = client.post("approve/" + approved, approval).json();
        assertEquals("Finished|bob.kim", reply.get("state").asText() + "|" + reply.get("approvedBy").get("name").asText());
        // Approving an item a second time answers 409 with alreadyApproved set.
        PluginClient.Reply again = client.post("approve/" + approved, approval);
        assertEquals("409|true", again.status + "|" + again.json().get("alreadyApproved"));
        assertEquals("Finished", pending("RITM-A").get("approvalStatus").asText());

        Map<String, String> rejection = request("hr-editor", "RITM-B");
        String rejected = pending("RITM-B").findValue("workItemId").asText();
        PluginClient.Reply rejectReply = client.post("reject/" + rejected, rejection);
        // Reject answers 202 rather than 200, and afterwards the request's approval status reads
        // Failed.
        assertEquals("202|Rejected", rejectReply.status + "|" + rejectReply.json().get("state").asText());
        assertEquals("Failed", pending("RITM-B").get("approvalStatus").asText());

        // An unknown work item id in the path gives 404.
        assertEquals(404, client.post("reject/nothing", rejection).status);
        rejection.remove("approverId");
        // Without approverId, the approve call answers with a message that names the missing
        // field.
        assertEquals("approverId must be provided", client.post("approve/" + rejected, rejection).json().get("message").asText());
        // A taskId given without a requestId is refused with 422.
        assertEquals(422, client.get("getPendingApprovals?taskId=RITM-B").status);
    }

    @Test
    void auditEventStoresOnlyAuditedActions() throws Exception {
        // Two events are posted, the second with an action that is not audited. The call still
        // answers 200.
        assertEquals(200, client.post("auditEvent", List.of(Map.of("action", "ServiceNowReject", "target", "bob.kim",
                "attributes", Map.of("ritm", "RITM-9")), Map.of("action", "NotAudited", "target", "bob.kim"))).status);
        // The count of 1 holds only if no other audit event is already stored in the shared data.
        JsonNode events = PluginClient.fields(BranoBexFactory.getCurrentContext().getObjects(AuditEvent.class, null));
        assertEquals("1|ServiceNowReject|bob.kim|RITM-9", events.size() + "|" + joined(events.get(0), "action", "target") + "|"
                + events.get(0).get("attributes").get("ritm").asText());
    }

    /**
     * Lookup path of one entitlement, with its query string. It is used as a GET target and as the
     * base for an unknown variant.
     */
    private static final String VPN = "entitlement?application=Corporate%20Directory&entitlementAttribute=memberOf&entitlementValue=vpn-users";

    /**
     * Builds a single-item Entitlement Add request. It returns a mutable HashMap because callers
     * add or remove fields. The second putAll exists because Map.of takes at most ten pairs, and
     * the first call already uses ten. reqId is REQ- plus the task id.
     */
    private static Map<String, Object> access(String identity, String name, String taskId) {
        Map<String, Object> body = new HashMap<>(Map.of("identityName", identity, "identityAttributeName", "name",
                "snOpenedBy", "snowadmin", "accessType", "Entitlement", "action", "Add", "accessName", name, "startdate", "",
                "enddate", "", "taskId", taskId, "snApprovalInfo", List.of()));
        body.putAll(Map.of("reqId", "REQ-" + taskId, "workflowName", "LCM Provisioning"));
        return body;
    }

    /**
     * One entry marked as approved. The start text is passed through unchanged, so callers can
     * supply one that is not a date.
     */
    private static Map<String, String> snApproval(String approver, String start) {
        return Map.of("isApprovedInSN", "yes", "snApprover", approver, "snApprovalStartDate", start, "snApprovalComments", "fine");
    }

    /**
     * Creates an HR System entitlement request for a fixed identity. It returns a mutable body
     * with the request id, matching task and ticket ids, and the approver, so callers can remove
     * fields.
     */
    private static Map<String, String> request(String value, String taskId) throws Exception {
        Map<String, Object> body = access("bob.kim", value, taskId);
        body.putAll(Map.of("application", "HR System", "attribute", "groups", "value", value, "selectedAccounts", List.of()));
        String id = client.post("createAccessRequest", body).json().get("identityRequestId").asText();
        return new HashMap<>(Map.of("identityRequestId", id, "externalTaskId", taskId, "externalTicketId", "REQ-" + taskId, "approverId", "bob.kim"));
    }

    /**
     * Pending approvals for a request built by access or request, whose reqId is always REQ- plus
     * the task id.
     */
    private static JsonNode pending(String taskId) throws Exception {
        return client.get("getPendingApprovals?requestId=REQ-" + taskId + "&taskId=" + taskId).json();
    }

    /**
     * The identity's remove list, narrowed to one application, with an empty text filter.
     */
    private static JsonNode heldOn(String identity, String application) throws Exception {
        return client.post("getAccessList", Map.of("identityName", identity, "identityAttributeName", "name", "basicFilter", "",
                "calledFrom", "remove", "identitySize", "1", "filterRemoveAccessApplication", application)).json().get("accessList").get("Remove");
    }

    /**
     * Searches one object type by description text, with limit 10 from offset 1, and returns the
     * results array.
     */
    private static JsonNode describedAs(String type, String text) throws Exception {
        return client.post("search", Map.of("identityType", type, "includes", List.of("name"), "limit", 10, "offset", 1,
                "query", List.of(Map.of("field", "description", "value", text)))).json().get("results");
    }

    /**
     * Loads the stored IdentityRequest named by the reply's identityRequestId and turns its fields
     * into JSON.
     */
    private static JsonNode stored(PluginClient.Reply created) throws Exception {
        String name = created.json().get("identityRequestId").asText();
        return PluginClient.fields(BranoBexFactory.getCurrentContext().getObjectByName(IdentityRequest.class, name));
    }

    /**
     * Calls getValidation with removeMap set to false. map carries the list of items to check.
     */
    private static JsonNode validate(String identity, String attribute, String workflow, Object map) throws Exception {
        return client.post("getValidation", Map.of("identityName", identity, "identityAttributeName", attribute,
                "lcmWorkflow", workflow, "map", map, "removeMap", "false")).json();
    }

    /**
     * Role item for validation, with an empty id.
     */
    private static Map<String, String> role(String name) {
        return Map.of("type", "Role", "name", name, "id", "");
    }

    /**
     * Builds an entitlement item from a live lookup, so its id, application and value match the
     * stored data. The attribute name goes under the key exactly as written.
     */
    private static Map<String, String> entitlement(String lookup, String attribute) throws Exception {
        JsonNode found = client.get(lookup).json();
        return Map.of("type", "Entitlement", "name", found.get("displayName").asText(), "id", found.get("id").asText(),
                "application", found.get("applicationName").asText(), "atribute", attribute, "value", found.get("value").asText());
    }
}
