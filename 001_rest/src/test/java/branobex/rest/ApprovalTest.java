/*
 * Creates access requests over REST, finds their work items through getPendingApprovals, then
 * approves or rejects them and checks status codes, states and the stored objects. create sends a
 * fixed HR Viewer entitlement addition for a given identity and returns its identityRequestId;
 * pending and decision build the follow-up calls. A second decision on the same work item must
 * answer 409 and repeat the first outcome. The auditEvent endpoint is checked to store only the
 * audited one of two posted events.
 */
package branobex.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import branobex.api.BranoBexFactory;
import branobex.object.AuditEvent;
import branobex.object.WorkItem;
import branobex.server.PluginClient;
import branobex.server.PluginClient.Reply;

class ApprovalTest {
    /**
     * Shared by all tests; opened in start and closed in stop.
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

    private static String create(String identity, String reqId, String taskId, String openedBy) throws Exception {
        // Map.of takes at most ten pairs, so the remaining keys are added with putAll into the
        // mutable copy.
        Map<String, Object> body = new HashMap<>(Map.of("accessName", "HR Viewer", "accessType", "Entitlement",
                "action", "Add", "application", "HR System", "attribute", "groups", "value", "hr-viewer",
                "identityName", identity, "reqId", reqId, "taskId", taskId, "workflowName", "LCM Provisioning"));
        body.putAll(Map.of("startdate", "", "enddate", "", "snApprovalInfo", List.of()));
        // With no openedBy, both snOpenedBy and identityAttributeName are left out of the body.
        if (openedBy != null) {
            body.putAll(Map.of("snOpenedBy", openedBy, "identityAttributeName", "name"));
        }
        Reply reply = client.post("createAccessRequest", body);
        assertEquals(200, reply.status, reply.body);
        return reply.json().get("identityRequestId").asText();
    }

    private static JsonNode pending(String query) throws Exception {
        Reply reply = client.get("getPendingApprovals?" + query);
        assertEquals(200, reply.status, reply.body);
        return reply.json();
    }

    private static Map<String, Object> decision(String requestId, String reqId, String taskId, String comments) {
        // Every decision is made as bob.kim.
        return Map.of("identityRequestId", requestId, "externalTaskId", taskId, "externalTicketId", reqId,
                "approverId", "bob.kim", "comments", comments);
    }

    @Test
    void listsPendingItemOfRequestByTicketOrNameWithWorkgroupApprover() throws Exception {
        // Opened by Finance Approvers; the pending item below names that workgroup as its
        // approver.
        String requestId = create("alice.martin", "REQ-L1", "RITM-L1", "Finance Approvers");

        JsonNode byTicket = pending("requestId=REQ-L1&taskId=RITM-L1");
        assertEquals(1, byTicket.get("resultsCount").asInt());
        JsonNode item = byTicket.get("approvalItems").get(0);
        assertEquals("HR Viewer", item.get("displayValue").asText());
        assertEquals("Pending", item.get("state").asText());
        assertEquals("Alice Martin", item.get("requested_for").asText());
        assertEquals(requestId, item.get("identityRequestId").asText());
        assertEquals("REQ-L1", item.get("requestId").asText());
        assertEquals("RITM-L1", item.get("taskId").asText());
        JsonNode approver = item.get("approver");
        assertEquals("Finance Approvers", approver.get("userName").asText());
        assertTrue(approver.get("isWorkGroup").asBoolean());
        JsonNode members = approver.get("workGroupMembers");
        // The workgroup lists two members: alice.martin, and a member whose manager is
        // alice.martin.
        assertEquals(2, members.size());
        assertEquals("alice.martin", members.at("/0/userName").asText());
        assertEquals("alice.martin", members.at("/1/manager/userName").asText());

        // Looking up by identityRequestId gives the identical item, while a task id outside the
        // request gives none.
        JsonNode byName = pending("identityRequestId=" + requestId + "&taskId=RITM-L1");
        assertEquals(item, byName.get("approvalItems").get(0));
        assertEquals(0, pending("identityRequestId=" + requestId + "&taskId=RITM-OTHER").get("resultsCount").asInt());
    }

    @Test
    void approvalClosesWorkItemAndSecondApprovalConflicts() throws Exception {
        String requestId = create("dave.lee", "REQ-A1", "RITM-A1", null);
        JsonNode item = pending("requestId=REQ-A1&taskId=RITM-A1").get("approvalItems").get(0);
        // Without an opener the approver is bob.kim, whose manager is alice.martin.
        assertEquals("bob.kim", item.at("/approver/userName").asText());
        assertEquals("alice.martin", item.at("/approver/manager/userName").asText());
        String workItemId = item.get("workItemId").asText();

        // Approval answers 202 with the finished state and the approver, and the work item is gone
        // from the context afterwards.
        Reply approved = client.post("approve/" + workItemId, decision(requestId, "REQ-A1", "RITM-A1", "fine by me"));
        assertEquals(202, approved.status, approved.body);
        assertEquals("Finished", approved.json().get("state").asText());
        assertFalse(approved.json().get("alreadyApproved").asBoolean());
        assertEquals("bob.kim", approved.json().at("/approvedBy/userName").asText());
        assertNull(BranoBexFactory.getCurrentContext().getObjectById(WorkItem.class, workItemId));

        // The request then has nothing pending and its status is Finished.
        JsonNode after = pending("requestId=REQ-A1&taskId=RITM-A1");
        assertEquals(0, after.get("resultsCount").asInt());
        assertEquals("Finished", after.get("approvalStatus").asText());

        // A second approval gets 409, alreadyApproved, and the first decision's comments.
        Reply again = client.post("approve/" + workItemId, decision(requestId, "REQ-A1", "RITM-A1", "again"));
        assertEquals(409, again.status, again.body);
        assertTrue(again.json().get("alreadyApproved").asBoolean());
        assertEquals("Finished", again.json().get("state").asText());
        assertTrue(again.json().get("approvalComments").toString().contains("fine by me"), again.body);
    }

    @Test
    void rejectionFailsItemsAndSecondRejectionConflicts() throws Exception {
        String requestId = create("erin.brown", "REQ-R1", "RITM-R1", null);
        String workItemId = pending("requestId=REQ-R1&taskId=RITM-R1").at("/approvalItems/0/workItemId").asText();

        // Rejection answers 202 with state Rejected, and the request's status becomes Failed.
        Reply rejected = client.post("reject/" + workItemId, decision(requestId, "REQ-R1", "RITM-R1", "not needed"));
        assertEquals(202, rejected.status, rejected.body);
        assertEquals("Rejected", rejected.json().get("state").asText());
        assertEquals("bob.kim", rejected.json().at("/approvedBy/userName").asText());
        assertEquals("Failed", pending("requestId=REQ-R1&taskId=RITM-R1").get("approvalStatus").asText());

        // A second rejection gets 409 with the first rejection's state and comments.
        Reply again = client.post("reject/" + workItemId, decision(requestId, "REQ-R1", "RITM-R1", "again"));
        assertEquals(409, again.status, again.body);
        assertEquals("Rejected", again.json().get("state").asText());
        assertTrue(again.json().get("approvalComments").toString().contains("not needed"), again.body);
    }

    @Test
    void pendingApprovalsNeedARequestAndATask() throws Exception {
        // A missing request id is answered 422 with a JSON message; a missing task id fails with
        // 500 and a plain body.
        Reply noRequest = client.get("getPendingApprovals?taskId=RITM-L1");
        assertEquals(422, noRequest.status);
        assertEquals("Either requestId or identityRequestId must be provided.", noRequest.json().get("message").asText());

        Reply noTask = client.get("getPendingApprovals?requestId=REQ-L1");
        assertEquals(500, noTask.status);
        assertTrue(noTask.body.contains("TaskId must be provided"), noTask.body);
    }

    @Test
    void approvalNeedsEveryFieldAndAKnownWorkItem() throws Exception {
        // Even with the path id any, a missing approverId is answered 400 naming the field.
        Map<String, Object> body = new HashMap<>(decision("0000000999", "REQ-X", "RITM-X", "x"));
        body.remove("approverId");
        Reply missing = client.post("approve/any", body);
        assertEquals(400, missing.status);
        assertEquals("approverId must be provided", missing.json().get("message").asText());

        // A complete body with an unknown work item id gets 404.
        Reply unknown = client.post("reject/no-such-item", decision("0000000999", "REQ-X", "RITM-X", "x"));
        assertEquals(404, unknown.status);
        assertEquals("No pending or closed approvals found for given data", unknown.json().get("message").asText());
    }

    @Test
    void auditedActionIsStoredWithItsFieldsAndUnauditedIsNot() throws Exception {
        // Map.of stops at ten pairs, so serverHost and source are added afterwards.
        Map<String, Object> audited = new HashMap<>(Map.of("action", "ServiceNowApproval", "target", "dave.lee",
                "eventInterface", "ServiceCatalog", "clientHost", "client-1", "application", "HR System",
                "instance", "prod", "attributes", Map.of("ticket", "REQ-A1"), "attributeName", "groups",
                "attributeValue", "hr-viewer", "accountName", "dlee"));
        audited.putAll(Map.of("serverHost", "server-1", "source", "snowadmin"));
        // Two events are posted; only the ServiceNowApproval one is expected to be stored.
        Reply reply = client.post("auditEvent", List.of(audited, Map.of("action", "ServiceNowComment", "target", "erin.brown")));
        assertEquals(200, reply.status, reply.body);
        assertEquals("The audit event successfully recorded into IdentityIQ", reply.body);

        List<AuditEvent> stored = BranoBexFactory.getCurrentContext().getObjects(AuditEvent.class, null);
        // Exactly one stored audit event, so the ServiceNowComment event was not recorded.
        assertEquals(1, stored.size());
        JsonNode event = PluginClient.fields(stored.get(0));
        assertEquals("dave.lee", event.get("target").asText());
        // eventInterface is stored as interfaceName, and the attributes map keeps its keys.
        assertEquals("ServiceCatalog", event.get("interfaceName").asText());
        assertEquals("REQ-A1", event.at("/attributes/ticket").asText());
        // The remaining fields are stored under their request names with the same text.
        for (String key : List.of("action", "clientHost", "application", "instance", "attributeName",
                "attributeValue", "accountName", "serverHost", "source")) {
            assertEquals(audited.get(key), event.get(key).asText(), key);
        }
    }
}
