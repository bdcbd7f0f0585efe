/*
 * Tests the Jetty-based HttpServer by starting it on loopback with various handlers and reading
 * answers through HttpURLConnection. The tests cover ServletHandler's routing order and its 404
 * fallback, serving a web application directory, handler chains with an inserted wrapper, thread
 * pool sizes, and the start and stop behaviour on a given port. Each test sets the server field,
 * either through start or directly, and the @After method stops it.
 */
package com.brabeto.util.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

public class HttpServerTest {

    private HttpServer server;

    @After
    public void stopServer() throws Exception {
        // Each test assigns server before it finishes, so this stop always has a server to act on.
        server.stop();
    }

    /**
     * Starts the server on a free loopback port and returns that port.
     */
    private int start(HttpServer httpServer) {
        server = httpServer;
        assertTrue(server.start("127.0.0.1", 0));
        // With port 0, the port actually bound is read from the first connector.
        return ((ServerConnector) server.getServer().getConnectors()[0]).getLocalPort();
    }

    /**
     * The body of a GET, or its status code when that is not 200.
     */
    private static String get(int port, String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // For error codes, HttpURLConnection.getInputStream throws, so those codes are returned as
        // text instead, for example "404".
        if (conn.getResponseCode() != 200) {
            return String.valueOf(conn.getResponseCode());
        }
        try (Scanner body = new Scanner(conn.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole body as one token. An empty body
            // would make next() throw NoSuchElementException.
            return body.useDelimiter("\\A").next();
        }
    }

    private static HttpServlet servlet(String name) {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(name);
            }
        };
    }

    /**
     * Declared in the test web application's WEB-INF/web.xml; answers with its servlet-name there.
     */
    public static class WebXmlServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print(getServletName());
        }
    }

    private static Handler writer(String text) {
        return new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().print(text);
                // The wrapper test expects both writers' output, so HttpServer's handler array has
                // to run the second writer even after the first marks the request handled.
                baseRequest.setHandled(true);
            }
        };
    }

    @Test
    public void servletHandlerRoutesByExactPathThenPatternThenDefault() throws Exception {
        ServletHandler handler = new ServletHandler(servlet("default"));
        // addHandler returns the number of routes. Adding "/user/1" again replaces its servlet and
        // keeps the count at 2, and a null path or a null servlet is not added.
        assertEquals(1, handler.addHandler("/user/\\d+", servlet("pattern")));
        assertEquals(2, handler.addHandler("/user/1", servlet("replaced")));
        assertEquals(2, handler.addHandler("/user/1", servlet("exact")));
        assertEquals(2, handler.addHandler(null, servlet("ignored")));
        assertEquals(2, handler.addHandler("/ignored", null));
        int port = start(new HttpServer(handler));
        // An exact path wins over a matching pattern. "/USER/12" shows that patterns ignore case.
        // "/user/12/x" fails the pattern because the whole path must match, so it falls to the
        // default.
        assertEquals("exact", get(port, "/user/1"));
        assertEquals("pattern", get(port, "/USER/12"));
        assertEquals("default", get(port, "/user/12/x"));
        assertEquals("default", get(port, "/ignored"));
    }

    @Test
    public void unmatchedPathWithoutDefaultServletGets404() throws Exception {
        // With a null default servlet, an unmatched path gets a 404 instead of an answer.
        ServletHandler handler = new ServletHandler(null);
        handler.addHandler("/a", servlet("a"));
        int port = start(new HttpServer(handler));
        assertEquals("a", get(port, "/a"));
        assertEquals("404", get(port, "/b"));
    }

    @Test
    public void servesAWebApplication() throws Exception {
        // The web application is the "/webapp" test resource mounted at "/". "hello.txt" is served
        // as a static file, and "/servlet" is handled by WebXmlServlet under its declared name.
        int port = start(new HttpServer(new WebAppContext(getClass().getResource("/webapp").toString(), "/")));
        assertEquals("static file\n", get(port, "/hello.txt"));
        assertEquals("declared", get(port, "/servlet"));
    }

    @Test
    public void handlersRunInOrderBehindAnInsertedWrapper() throws Exception {
        HttpServer httpServer = new HttpServer(new Handler[]{writer("first "), writer("second")});
        // The inserted wrapper runs ahead of the two writers, which is why "wrapper " comes first
        // in the answer.
        httpServer.insertHandler(new HandlerWrapper() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                response.getWriter().print("wrapper ");
                super.handle(target, baseRequest, request, response);
            }
        });
        assertEquals("wrapper first second", get(start(httpServer), "/"));
    }

    @Test
    public void threadPoolTakesTheGivenOrDefaultSizes() throws Exception {
        // The arguments are the minimum threads, the maximum threads, the idle timeout in
        // milliseconds, and the handler.
        int port = start(new HttpServer(3, 9, 30000, new ServletHandler(servlet("pooled"))));
        assertEquals("pooled", get(port, "/"));
        QueuedThreadPool pool = (QueuedThreadPool) server.getServer().getThreadPool();
        assertEquals("3 9 30000", pool.getMinThreads() + " " + pool.getMaxThreads() + " " + pool.getIdleTimeout());
        int cores = Runtime.getRuntime().availableProcessors();
        QueuedThreadPool defaults = (QueuedThreadPool) new HttpServer().getServer().getThreadPool();
        // The defaults follow the core count: with 4 cores, the pool has 4 minimum threads, 4*2+2
        // = 10 maximum threads, and a 60000 ms idle timeout.
        assertEquals(cores + " " + (cores * 2 + 2) + " 60000", defaults.getMinThreads() + " " + defaults.getMaxThreads() + " " + defaults.getIdleTimeout());
    }

    @Test
    public void startServesOnTheGivenPortUntilStopAndFailsOnATakenPort() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives an explicit free port, so this test
        // exercises a fixed port rather than 0.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        server = new HttpServer(new ServletHandler(servlet("up")));
        assertTrue(server.start("127.0.0.1", port));
        assertEquals("up", get(port, "/"));
        try (Socket other = new Socket("127.0.0.2", port)) {
            fail("server listens beyond the given host");
        } catch (ConnectException expected) {
        }
        HttpServer second = new HttpServer(new ServletHandler(servlet("second")));
        // On a port that is already taken, start returns false instead of throwing, and stop can
        // still be called on that server.
        assertFalse(second.start("127.0.0.1", port));
        second.stop();
        server.stop();
        try {
            get(port, "/");
            fail("server still answers after stop");
        } catch (IOException expected) {
        }
    }
}
