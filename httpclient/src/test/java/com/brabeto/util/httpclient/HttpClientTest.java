/*
 * Tests HttpClient and MultiHttpClient against the JDK's built-in HTTP and HTTPS servers, which
 * are started once on free loopback ports and stopped after the class. Both servers echo the
 * method, the path and the first line of the body, so each assertion compares a plain string such
 * as "200 GET /get". refusedUrl provides a port where nothing listens, for the failure cases. The
 * Callback class turns each asynchronous outcome into a string that the test thread waits for.
 */
package com.brabeto.util.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpClientTest {

    private static HttpServer http;
    private static HttpsServer https;
    private static String base;
    private static String secureBase;

    @BeforeClass
    public static void startServers() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The HTTPS server's identity comes from the self-signed PKCS12 resource. The null trust
        // managers and null random source in init select the JDK defaults.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(HttpClientTest.class.getResourceAsStream("/selfsigned.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", HttpClientTest::echo);
            // A cached pool lets a sleeping "/slow" exchange run alongside the other requests
            // instead of holding up the server's single dispatcher thread.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        secureBase = "https://127.0.0.1:" + https.getAddress().getPort();
    }

    @AfterClass
    public static void stopServers() {
        http.stop(0);
        https.stop(0);
    }

    /**
     * Answers with the method, the path and the body's first line; "/slow" answers after two seconds.
     */
    private static void echo(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/slow")) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        }
        String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        // readLine returns null when the body is empty, so a GET gets no trailing space, while a
        // POST of "hello" yields "POST /post hello".
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
        byte[] bytes = (body == null ? answer : answer + " " + body).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String answer(HttpResponse resp) {
        try {
            return resp.getStatusLine().getStatusCode() + " " + EntityUtils.toString(resp.getEntity());
        } catch (IOException ex) {
            return ex.toString();
        }
    }

    /**
     * A loopback url on which nothing listens.
     */
    private static String refusedUrl() throws IOException {
        // Binds port 0 with a backlog of 1, reads the port, and closes the socket in
        // try-with-resources, so a later connect to that port is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static class Callback implements FutureCallback<HttpResponse> {
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * volatile makes the outcome written on the client's callback thread visible to the test
         * thread that reads it in await.
         */
        private volatile String outcome;

        public void completed(HttpResponse resp) {
            outcome = answer(resp);
            latch.countDown();
        }

        public void failed(Exception ex) {
            outcome = "failed " + ex;
            latch.countDown();
        }

        public void cancelled() {
            outcome = "cancelled";
            latch.countDown();
        }

        String await() throws InterruptedException {
            // The await result is ignored, so after five seconds without an outcome this returns
            // null and the caller's assertion fails.
            latch.await(5, TimeUnit.SECONDS);
            return outcome;
        }
    }

    @Test
    public void executeReturnsTheServersResponse() throws Exception {
        assertEquals("200 GET /get", answer(new HttpClient().execute(new HttpGet(base + "/get"), 2000)));
        HttpPost post = new HttpPost(base + "/post");
        post.setEntity(new StringEntity("hello"));
        // A timeout of 0 is accepted and still yields the server's answer.
        assertEquals("200 POST /post hello", answer(new HttpClient().execute(post, 0)));
    }

    @Test
    public void executeGivesNullOnRefusalAndTimeout() throws Exception {
        assertNull(new HttpClient().execute(new HttpGet(refusedUrl()), 2000));
        // The 300 ms timeout expires during the server's 2 s sleep, so execute returns null
        // instead of throwing.
        assertNull(new HttpClient().execute(new HttpGet(base + "/slow"), 300));
        // A timeout of 0 keeps the request's own config.
        HttpGet slow = new HttpGet(base + "/slow");
        slow.setConfig(RequestConfig.custom().setSocketTimeout(300).build());
        assertNull(new HttpClient().execute(slow, 0));
    }

    @Test
    public void asyncExecutePassesEachOutcomeToTheCallback() throws Exception {
        Callback done = new Callback();
        new HttpClient().asyncExecute(new HttpGet(base + "/async"), 2000, done);
        assertEquals("200 GET /async", done.await());
        Callback refused = new Callback();
        new HttpClient().asyncExecute(new HttpGet(refusedUrl()), 2000, refused);
        assertTrue(refused.await().startsWith("failed"));
        Callback cancelled = new Callback();
        // The five-second timeout outlasts the 2 s sleep, so only the cancel on the returned
        // Future can end this request, and it must reach the callback as "cancelled".
        new HttpClient().asyncExecute(new HttpGet(base + "/slow"), 5000, cancelled).cancel(true);
        assertEquals("cancelled", cancelled.await());
    }

    @Test
    public void sslClientReachesASelfSignedServer() throws Exception {
        String url = secureBase + "/secure";
        assertEquals("200 GET /secure", answer(new HttpClient(true).execute(new HttpGet(url), 2000)));
        Callback done = new Callback();
        new HttpClient(true).asyncExecute(new HttpGet(url), 2000, done);
        assertEquals("200 GET /secure", done.await());
        // A client without SSL enabled does not trust the self-signed certificate, so the
        // handshake fails and execute returns null.
        assertNull(new HttpClient().execute(new HttpGet(url), 2000));
    }

    @Test(timeout = 20000)
    public void multiHttpClientRunsTheBatchAtOnce() throws Exception {
        MultiHttpClient multi = new MultiHttpClient();
        List<HttpClient> clients = new ArrayList<HttpClient>();
        for (int i = 0; i < 10; i++) {
            HttpClient client = new HttpClient();
            client.setHttpRequest(new HttpGet(base + "/batch/" + i), 2000);
            clients.add(client);
            // addHttpClient returns the batch size after the add, here 1 through 10.
            assertEquals(i + 1, multi.addHttpClient(client));
        }
        HttpClient refused = new HttpClient();
        refused.setHttpRequest(new HttpGet(refusedUrl()), 2000);
        multi.addHttpClient(refused);
        // execute returns true even though one request is refused; that failure shows up only as a
        // null response on its client.
        assertTrue(multi.execute());
        for (int i = 0; i < 10; i++) {
            assertEquals("200 GET /batch/" + i, answer(clients.get(i).getResp()));
        }
        assertNull(refused.getResp());
        // After reset, an empty batch still executes to true, and the next add counts from 1, so
        // reset empties the list.
        multi.reset();
        assertTrue(multi.execute());
        assertEquals(1, multi.addHttpClient(new HttpClient()));
    }
}
