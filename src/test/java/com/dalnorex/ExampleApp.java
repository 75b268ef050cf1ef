package com.dalnorex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves a copy of example/ in Jetty on a free localhost port, through its own WEB-INF/web.xml.
 * DalnoRex's classes are loaded anew for each copy, so the static Configuration of one test
 * does not reach another.
 */
public class ExampleApp implements AutoCloseable {

    public final File dir;

    public final WebAppContext context;

    private final Server server = new Server(new InetSocketAddress("localhost", 0));

    /**
     * Copies example/ into dir and appends the settings lines to its DalnoRex.properties.
     */
    public ExampleApp(File dir, String... settings) throws IOException {
        this.dir = dir;
        Path from = Paths.get("example");
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path to = dir.toPath().resolve(from.relativize(path).toString());
                if (!Files.exists(to))
                    Files.copy(path, to);
            }
        }
        Files.write(file("WEB-INF/DalnoRex.properties").toPath(), Arrays.asList(settings), StandardOpenOption.APPEND);
        context = new WebAppContext(dir.getPath(), "/");
        context.setExtraClasspath("target/classes");
        server.setHandler(context);
    }

    public ExampleApp start() throws Exception {
        server.start();
        return this;
    }

    public File file(String name) {
        return new File(dir, name);
    }

    public byte[] read(String name) throws IOException {
        return Files.readAllBytes(file(name).toPath());
    }

    /**
     * Writes a file of the copy, dated later than anything loaded before.
     */
    public void write(String name, String content) throws IOException {
        Files.write(file(name).toPath(), content.getBytes("UTF-8"));
        file(name).setLastModified(System.currentTimeMillis() + 10000);
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * GETs path; headers come as name, value pairs.
     */
    public Response get(String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port() + path).openConnection();
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.contentType = connection.getContentType();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] chunk = new byte[4096];
            for (int n; in != null && (n = in.read(chunk)) > 0; )
                body.write(chunk, 0, n);
        }
        response.body = body.toByteArray();
        return response;
    }

    /**
     * GETs index.html and returns the %CacheToken% that the bottom script carries.
     */
    public String token() throws IOException {
        Matcher token = Pattern.compile("dalnoRexToken = '(\\w+)'").matcher(get("/index.html").text());
        return token.find() ? token.group(1) : null;
    }

    public void close() throws Exception {
        server.stop();
    }

    public static class Response {

        public int status;

        public String contentType;

        public byte[] body;

        public String text() throws IOException {
            return new String(body, "UTF-8");
        }
    }
}
