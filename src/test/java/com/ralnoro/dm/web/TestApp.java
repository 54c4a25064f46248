package com.ralnoro.dm.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import com.ralnoro.commons.rest.links.Link;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import flex.messaging.io.BeanProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;

/**
 * Starts the DM web application once, as README's start does (src/main/webapp at /dm on port 8080, on the
 * PostgreSQL database that scripts/setup-db.sh loads), and calls it as its clients do: the Flex services over
 * AMF, the REST routes over HTTP, each as a known user.
 */
public final class TestApp {

    /** -Ddm.port runs it on another port (the configuration stand-in registers the applications at 8080). */
    public static final int PORT = Integer.getInteger("dm.port", 8080);
    public static final String URL = "http://localhost:" + PORT + "/dm";
    private static Server server;

    /**
     * This is idempotent and synchronized. All tests in the JVM share one server, which is never
     * stopped.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new Server(PORT);
        WebAppContext app = new WebAppContext("src/main/webapp", "/dm");
        // JSP pages, as jetty-maven-plugin serves them: Jasper starts through AnnotationConfiguration
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
                AnnotationConfiguration.class.getName());
        // Parent-first loading gives the webapp the test's own classes. bean() looks beans up by
        // the test's Class object, so this only works with the same loader.
        app.setParentLoaderPriority(true);
        // A failing webapp then makes server.start throw, rather than leaving the port open
        // without the application.
        app.setThrowUnavailableOnStartupException(true);
        server.setHandler(app);
        server.start();
        // The server sends read-only properties too, which this client reads and then drops (no setter), among them
        // types it cannot create: the remediation model's links (anonymous Links) and a JDBC row's Locale.
        BeanProxy dropped = new BeanProxy() {
            @Override
            public Object createInstance(String className) {
                return new ASObject(className);
            }
        };
        // The registry is JVM-wide, so this applies to every connection opened afterwards.
        PropertyProxyRegistry.getRegistry().register(Link.class, dropped);
        PropertyProxyRegistry.getRegistry().register(Locale.class, dropped);
    }

    /** A bean of the started application's root Spring context. */
    public static <T> T bean(Class<T> type) throws Exception {
        start();
        return WebApplicationContextUtils.getRequiredWebApplicationContext(
                ((WebAppContext) server.getHandler()).getServletContext()).getBean(type);
    }

    /** An AMF connection signed in as user (password = user name); it keeps its HTTP session. */
    public static AMFConnection connect(String user) throws Exception {
        start();
        SerializationContext context = SerializationContext.getSerializationContext();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        // Only classes matching these patterns are created from responses.
        validator.addAllowClassPattern("com.ralnoro.*");
        validator.addAllowClassPattern("java.*");
        validator.addAllowClassPattern("flex.*");
        // This one Spring class is named exactly, so no other Spring class is allowed.
        validator.addAllowClassPattern("org.springframework.util.LinkedCaseInsensitiveMap");
        context.setDeserializationValidator(validator);
        AMFConnection connection = new AMFConnection();
        connection.connect(URL + "/messagebroker/amf", context);
        // The header goes on every request of this connection, and so on every call of its
        // session.
        connection.addHttpRequestHeader("Authorization", basic(user));
        return connection;
    }

    /** One call of destination.method over AMF, in a new session; a fault is thrown. */
    public static Object call(String user, String operation, Object... args) throws Exception {
        AMFConnection connection = connect(user);
        try {
            return connection.call(operation, args);
        } finally {
            connection.close();
        }
    }

    /** An HTTP request; returns the status code and the body. */
    public static String[] http(String user, String method, String path, String json) throws Exception {
        start();
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setRequestMethod(method);
        if (user != null) {
            c.setRequestProperty("Authorization", basic(user));
        }
        c.setRequestProperty("Accept", "application/json");
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on 400 and above, so errors are read from
        // the error stream.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getErrorStream is null when the response has no body, which leaves the body empty.
        if (in != null) {
            in.transferTo(body);
        }
        // Index 0 is the status and index 1 is the body.
        return new String[]{String.valueOf(status), body.toString("UTF-8")};
    }

    private static String basic(String user) {
        // For "alice", this sends "Basic " followed by the Base64 of "alice:alice".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
    }

    private TestApp() {
    }
}
