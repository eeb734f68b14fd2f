/*
 * Checks the read-only lookup endpoints against fixture data through one client that is started
 * before the first test and closed after the last. The endpoints covered are role details, role,
 * entitlement, identity or workgroup, security officer, identity search, and the application,
 * owner, filter and configuration lists. Each lookup is checked both for a known item and, where
 * the endpoint takes a name, for an unknown one. Some unknown names give status 404 and others
 * give an empty result. The lookups by name return nested objects, such as owner, manager and
 * members, whose fields are read directly off the JSON tree.
 */
package branobex.rest;

import static branobex.server.PluginClient.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import branobex.server.PluginClient;
import branobex.server.PluginClient.Reply;

class LookupTest {
    /**
     * Shared by every test in the class, so no test may close it; stop() does that once after all
     * of them.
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
    void roleDetailsListTheRolesEntitlements() throws Exception {
        // getRoleDetails is POSTed with a roleName body and answers a JSON array with one element
        // per entitlement of the role; the values must come back as finance-users then
        // ledger-read, in that order.
        JsonNode details = client.post("getRoleDetails", Map.of("roleName", "FinanceAnalyst")).json();
        assertEquals(List.of("finance-users", "ledger-read"), texts(details, "value"));
        // The first element is checked field by field: application, display value, the attribute
        // it is held under (memberOf), the role it came from and its description.
        JsonNode first = details.get(0);
        assertEquals("Corporate Directory", first.get("applicationName").asText());
        assertEquals("Finance Users", first.get("displayValue").asText());
        assertEquals("memberOf", first.get("property").asText());
        assertEquals("FinanceAnalyst", first.get("roleName").asText());
        assertEquals("Read access to the finance file shares", first.get("description").asText());
        // An unknown role gives an empty array with a normal reply, not a 404, so only the size is
        // checked.
        assertEquals(0, client.post("getRoleDetails", Map.of("roleName", "NoSuchRole")).json().size());
    }

    @Test
    void roleByNameAndItsOwner() throws Exception {
        Reply reply = client.get("role/PaymentsOfficer");
        assertEquals(200, reply.status);
        JsonNode role = reply.json();
        assertEquals("PaymentsOfficer", role.get("name").asText());
        assertEquals("Payments Officer", role.get("displayName").asText());
        assertEquals("bob.kim", role.get("ownerName").asText());
        // The id is only checked for being non-empty, since the fixture does not fix its value.
        assertFalse(role.get("id").asText().isEmpty());
        // The ownerId taken from the role is fed back into identityOrWorkGroup, so that path must
        // accept an id as well as the names used in the tests below.
        JsonNode owner = client.get("identityOrWorkGroup/" + role.get("ownerId").asText()).json();
        assertEquals("bob.kim", owner.get("name").asText());

        // Unlike getRoleDetails, an unknown role name here is reported by status 404.
        assertEquals(404, client.get("role/NoSuchRole").status);
    }

    @Test
    void entitlementByApplicationAttributeAndValue() throws Exception {
        // Spaces in the application name are sent as %20; application, attribute and value are all
        // required to pick one entitlement.
        JsonNode entitlement = client.get("entitlement?application=Finance%20DB&entitlementAttribute=permissions"
                + "&entitlementValue=ledger-table-write").json();
        assertEquals("ledger-table-write", entitlement.get("value").asText());
        assertEquals("Permission", entitlement.get("type").asText());
        assertEquals("Finance DB", entitlement.get("applicationName").asText());
        assertEquals("Ledger Table Write", entitlement.get("displayName").asText());
        assertTrue(entitlement.get("requestable").asBoolean());
        assertEquals("bob.kim", entitlement.get("ownerName").asText());

        // each of the three filters must hold: value on another application, or under another attribute
        assertEquals(404, client.get("entitlement?application=Finance%20DB&entitlementAttribute=groups"
                + "&entitlementValue=finance-users").status);
        // The role details above show finance-users held under memberOf on Corporate Directory, so
        // asking for it under groups on the same application must miss.
        assertEquals(404, client.get("entitlement?application=Corporate%20Directory&entitlementAttribute=groups"
                + "&entitlementValue=finance-users").status);
    }

    @Test
    void identityWithManagerAndWorkgroupWithMembers() throws Exception {
        // An identity comes back with email, display name, the isActive and isWorkGroup flags, and
        // its manager nested as an object with its own name.
        JsonNode dave = client.get("identityOrWorkGroup/dave.lee").json();
        assertEquals("dave.lee@example.com", dave.get("email").asText());
        assertEquals("Dave Lee", dave.get("displayName").asText());
        assertTrue(dave.get("isActive").asBoolean());
        assertFalse(dave.get("isWorkGroup").asBoolean());
        assertEquals("bob.kim", dave.get("manager").get("name").asText());

        // Workgroups are found through the same path by their name, URL-encoded; workGroupMembers
        // is an array whose order the assertion fixes.
        JsonNode group = client.get("identityOrWorkGroup/Finance%20Approvers").json();
        assertTrue(group.get("isWorkGroup").asBoolean());
        assertEquals(List.of("alice.martin", "bob.kim"), texts(group.get("workGroupMembers"), "name"));
        // Each member is a full identity object, so the second member carries its own nested
        // manager.
        assertEquals("alice.martin", group.get("workGroupMembers").get(1).get("manager").get("name").asText());

        // An inactive identity is still returned, with isActive false, rather than refused with
        // 404.
        assertFalse(client.get("identityOrWorkGroup/gina.old").json().get("isActive").asBoolean());
        assertEquals(404, client.get("identityOrWorkGroup/nobody").status);
    }

    @Test
    void securityOfficerNamedByTheWorkflow() throws Exception {
        // The officer is chosen by the workflow named in workFlowName and may be a single
        // identity, with a manager, or a workgroup with members.
        JsonNode officer = client.get("securityOfficer?workFlowName=LCM%20Provisioning").json();
        assertEquals("sam.security", officer.get("name").asText());
        assertEquals("alice.martin", officer.get("manager").get("name").asText());
        JsonNode group = client.get("securityOfficer?workFlowName=Strict%20Access%20Request").json();
        assertTrue(group.get("isWorkGroup").asBoolean());
        assertEquals(2, group.get("workGroupMembers").size());
    }

    @Test
    void securityOfficerMissingGivesErrorBody() throws Exception {
        // Without workFlowName the reply is 404 with a JSON body whose message is fixed and which
        // has no stackTrace field.
        Reply noName = client.get("securityOfficer");
        assertEquals(404, noName.status);
        assertEquals("The workFlow name must be mandatory.", noName.json().get("message").asText());
        assertFalse(noName.json().has("stackTrace"));
        // A workflow that names no officer also gives 404, and the body holds exactly one field,
        // the message.
        Reply noVariable = client.get("securityOfficer?workFlowName=Unchecked%20Access%20Request");
        assertEquals(404, noVariable.status);
        assertEquals("Security Officer is not found.", noVariable.json().get("message").asText());
        assertEquals(1, noVariable.json().size());
    }

    @Test
    void searchIdentityByPropertyOrAttribute() throws Exception {
        // identityAttributeName may name a property such as email or name; the @ in the value is
        // sent as it is, and the match comes back with its manager nested.
        JsonNode byEmail = client.get("searchIdentity?identityAttributeName=email"
                + "&identityAttributeValue=carol.jones@example.com").json();
        assertEquals("carol.jones", byEmail.get("name").asText());
        assertEquals("alice.martin", byEmail.get("manager").get("name").asText());
        JsonNode byName = client.get("searchIdentity?identityAttributeName=name&identityAttributeValue=erin.brown").json();
        assertEquals("erin.brown@example.com", byName.get("email").asText());

        assertEquals(404, client.get("searchIdentity?identityAttributeName=email"
                + "&identityAttributeValue=nobody@example.com").status);
        // An empty search value finds nothing and gives 404 rather than matching the first
        // identity.
        assertEquals(404, client.get("searchIdentity?identityAttributeName=name&identityAttributeValue=").status);
    }

    @Test
    void applicationsWithRequestableEntitlementsOnceAndSorted() throws Exception {
        // The application names must come back alphabetical, each once, as a bare array of strings
        // under applicationList.
        assertEquals(List.of("Corporate Directory", "Finance DB", "HR System"),
                texts(client.post("getApplicationList", "{}").json().get("applicationList"), null));
    }

    @Test
    void entitlementOwnersThenRoleOwners() throws Exception {
        // sam.security owns only a non-requestable entitlement, so comes in through his role
        JsonNode owners = client.post("getEntitlementOwner", "{}").json().get("entOwnerList");
        // Three owners are expected, each once, in this order, with identityName and
        // identityDisplayName on every element.
        assertEquals(List.of("alice.martin", "bob.kim", "sam.security"), texts(owners, "identityName"));
        assertEquals("Alice Martin", owners.get(0).get("identityDisplayName").asText());
    }

    @Test
    void filterListsHoldBothLists() throws Exception {
        // joAppList and joEntOwnerList hold JSON text, not nested objects, so each is parsed a
        // second time with its own ObjectMapper.
        JsonNode filters = client.post("getFilterLists", "{}").json().get("filterList");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode apps = mapper.readTree(filters.get("joAppList").asText());
        JsonNode owners = mapper.readTree(filters.get("joEntOwnerList").asText());
        // The sizes match the three applications and three owners that the two list endpoints
        // above return on their own.
        assertEquals(3, apps.get("applicationList").size());
        assertEquals(3, owners.get("entOwnerList").size());
    }

    @Test
    void configuration() throws Exception {
        // The flag is compared through asText, so the test holds whether the reply carries it as a
        // boolean or as the string "true".
        assertEquals("true", client.post("getConfiguration", "{}").json().get("enableRoleSunAssign").asText());
    }
}
