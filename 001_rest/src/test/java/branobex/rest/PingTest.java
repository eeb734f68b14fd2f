/*
 * Checks that Ping answers status 200 and a fixed body for the configured user, and answers 401
 * both for that user with a wrong password and for a user that has no rights.
 */
package branobex.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import branobex.server.PluginClient;

class PingTest {

    @Test
    void pingAnswersTheSampleUserAndRefusesOthers() throws Exception {
        try (PluginClient client = PluginClient.start()) {
            PluginClient.Reply ping = client.get("Ping");
            assertEquals(200, ping.status);
            assertEquals("3.0.0", ping.body);
            assertEquals(401, client.send(PluginClient.USER, "wrong", "GET", "Ping", null).status);
            assertEquals(401, client.send("norights", "norightspass", "GET", "Ping", null).status);
        }
    }
}
