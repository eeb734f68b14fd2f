// Stand-in for the host application's server that loads the plug-in; not the real host.
package branobex.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.authorization.UnauthorizedAccessException;
import branobex.object.Identity;
import branobex.rest.BaseResource;
import branobex.tools.GeneralException;

public class PluginHost {
    public static final String RESOURCE_CLASS = "branobex.rest.ServiceNowIIQCustomResource";
    public static final String SAMPLE_DATA = "/sample-data.json";

    private final Server server;

    private PluginHost(Server server) {
        this.server = server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : null;
        PluginHost host = start(port, dataFile);
        System.out.println("Serving " + RESOURCE_CLASS + " at http://127.0.0.1:" + host.getPort() + "/plugin/rest");
        try {
            host.server.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static PluginHost start(int port, String dataFile) {
        BranoBexContext context = new BranoBexContext();
        try (InputStream in = dataFile == null ? PluginHost.class.getResourceAsStream(SAMPLE_DATA) : new FileInputStream(dataFile)) {
            if (in == null) {
                throw new IllegalStateException("No data file " + SAMPLE_DATA + " on the class path");
            }
            context.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the data file " + dataFile, e);
        }
        BranoBexFactory.setCurrentContext(context);

        ResourceConfig config = new ResourceConfig();
        try {
            config.register(Class.forName(RESOURCE_CLASS));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No plug-in resource " + RESOURCE_CLASS + " on the class path", e);
        }
        config.register(new JsonProvider());
        config.register(new GeneralExceptionMapper());
        config.property(ServerProperties.FEATURE_AUTO_DISCOVERY_DISABLE, true);
        config.property(ServerProperties.WADL_FEATURE_DISABLE, true);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/plugin");
        handler.addServlet(new ServletHolder(new ServletContainer(config)), "/rest/*");
        handler.addFilter(new FilterHolder(new BasicAuthFilter(context)), "/rest/*", EnumSet.of(DispatcherType.REQUEST));

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(handler);
        try {
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the server on port " + port, e);
        }
        return new PluginHost(server);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot stop the server", e);
        }
    }

    private static class BasicAuthFilter implements Filter {
        private final BranoBexContext context;

        BasicAuthFilter(BranoBexContext context) {
            this.context = context;
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            BranoBexFactory.setCurrentContext(context);
            HttpServletRequest request = (HttpServletRequest) req;
            Identity identity = authenticate(request.getHeader("Authorization"));
            if (identity == null) {
                HttpServletResponse response = (HttpServletResponse) res;
                response.setHeader("WWW-Authenticate", "Basic realm=\"plugin\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            request.setAttribute(BaseResource.IDENTITY_NAME, identity.getName());
            chain.doFilter(req, res);
        }

        private Identity authenticate(String header) {
            if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = credentials.indexOf(':');
            if (colon < 0) {
                return null;
            }
            Identity identity = context.getObjectByName(Identity.class, credentials.substring(0, colon));
            if (identity == null || identity.getPassword() == null) {
                return null;
            }
            byte[] given = credentials.substring(colon + 1).getBytes(StandardCharsets.UTF_8);
            byte[] stored = identity.getPassword().getBytes(StandardCharsets.UTF_8);
            return MessageDigest.isEqual(given, stored) ? identity : null;
        }
    }

    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    private static class JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
        private final ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

        private static boolean handles(Class<?> type) {
            return !(CharSequence.class.isAssignableFrom(type) || type == byte[].class || type == char[].class
                    || InputStream.class.isAssignableFrom(type) || StreamingOutput.class.isAssignableFrom(type)
                    || Response.class.isAssignableFrom(type));
        }

        @Override
        public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return handles(type);
        }

        @Override
        public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                MultivaluedMap<String, String> headers, InputStream body) throws IOException {
            PushbackInputStream in = new PushbackInputStream(body);
            int first = in.read();
            if (first < 0) {
                return null;
            }
            in.unread(first);
            try {
                if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
                    Object value = mapper.readValue(in, Object.class);
                    if (value != null && !type.isInstance(value)) {
                        throw badRequest("Expected a JSON " + (Map.class.isAssignableFrom(type) ? "object" : "array"));
                    }
                    return value;
                }
                return mapper.readValue(in, mapper.constructType(genericType));
            } catch (JsonProcessingException e) {
                throw badRequest("Cannot read the request body: " + e.getOriginalMessage());
            }
        }

        private static BadRequestException badRequest(String message) {
            return new BadRequestException(Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(message).build());
        }

        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return handles(type);
        }

        @Override
        public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
            mapper.writeValue(out, value);
        }
    }

    private static class GeneralExceptionMapper implements ExceptionMapper<GeneralException> {

        @Override
        public Response toResponse(GeneralException e) {
            if (e instanceof UnauthorizedAccessException) {
                return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
            }
            return Response.serverError().type(MediaType.TEXT_PLAIN).entity(String.valueOf(e.getMessage())).build();
        }
    }
}
