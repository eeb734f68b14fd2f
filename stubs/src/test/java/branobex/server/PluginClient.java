package branobex.server;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Starts the host stand-in with the sample data and calls the plug-in over HTTP, for the parts' tests.
 */
public final class PluginClient implements AutoCloseable {
    public static final String USER = "snowadmin";
    public static final String PASSWORD = "snowpass";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ObjectMapper FIELDS = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE).setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private final PluginHost host;
    private final HttpClient http = HttpClient.newHttpClient();

    private PluginClient(PluginHost host) {
        this.host = host;
    }

    public static PluginClient start() throws Exception {
        return new PluginClient(PluginHost.start(0, null));
    }

    public Reply get(String path) throws IOException, InterruptedException {
        return send(USER, PASSWORD, "GET", path, null);
    }

    public Reply post(String path, Object body) throws IOException, InterruptedException {
        return send(USER, PASSWORD, "POST", path, body);
    }

    public Reply send(String user, String password, String method, String path, Object body)
            throws IOException, InterruptedException {
        String json = body == null ? "" : body instanceof String ? (String) body : MAPPER.writeValueAsString(body);
        String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + "/plugin/rest/Custom/" + path))
                .header("Authorization", "Basic " + basic)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body());
    }

    /**
     * The fields of objects in the host's store, for what no endpoint shows.
     */
    public static JsonNode fields(Object stored) {
        return FIELDS.valueToTree(stored);
    }

    /**
     * The text of each element of a JSON array, or of its named field.
     */
    public static List<String> texts(JsonNode array, String field) {
        List<String> texts = new ArrayList<>();
        array.forEach(element -> texts.add((field == null ? element : element.get(field)).asText()));
        return texts;
    }

    /**
     * The texts of an object's fields, joined with "|".
     */
    public static String joined(JsonNode node, String... keys) {
        List<String> texts = new ArrayList<>();
        for (String key : keys) {
            texts.add(node.get(key).asText());
        }
        return String.join("|", texts);
    }

    @Override
    public void close() {
        host.stop();
    }

    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JsonNode json() throws IOException {
            return MAPPER.readTree(body);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
