/*
 * Starts the server library on a free loopback port and routes paths to servlets that echo their
 * own name and the request URI. It then calls that server with HttpClient three ways: one blocking
 * request, one asynchronous request waited on with a latch, and a three-request MultiHttpClient
 * batch whose responses are read after it finishes. Last, it stops the server and exits the JVM.
 */
package com.brabeto.example;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.ServerConnector;

import com.brabeto.util.httpclient.HttpClient;
import com.brabeto.util.httpclient.MultiHttpClient;
import com.brabeto.util.httpserver.HttpServer;
import com.brabeto.util.httpserver.ServletHandler;

/**
 * A caller of both libraries: a server on loopback answered by HttpClient, asynchronously and in a batch.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ServletHandler handler = new ServletHandler(servlet("default"));
        handler.addHandler("/hello", servlet("hello"));
        // HttpServerTest shows this pattern matches without regard to case, so the "/USER/42"
        // request below reaches the "user" servlet.
        handler.addHandler("/user/\\d+", servlet("user"));
        HttpServer server = new HttpServer(handler);
        // Port 0 lets the system pick a free port, so the actual port is read back from the first
        // connector on the next line.
        server.start("127.0.0.1", 0);
        String base = "http://127.0.0.1:" + ((ServerConnector) server.getServer().getConnectors()[0]).getLocalPort();

        print("execute", new HttpClient().execute(new HttpGet(base + "/hello"), 3000));

        // Each of the three callback branches counts down, so await returns whatever the
        // asynchronous outcome is, and main does not go on to the batch before the callback has
        // printed.
        CountDownLatch done = new CountDownLatch(1);
        new HttpClient().asyncExecute(new HttpGet(base + "/USER/42"), 3000, new FutureCallback<HttpResponse>() {
            public void completed(HttpResponse resp) {
                print("asyncExecute", resp);
                done.countDown();
            }

            public void failed(Exception ex) {
                System.out.println("asyncExecute failed: " + ex);
                done.countDown();
            }

            public void cancelled() {
                done.countDown();
            }
        });
        done.await();

        MultiHttpClient batch = new MultiHttpClient();
        // "/other" matches neither route, so the default servlet answers it.
        String[] paths = {"/hello", "/user/7", "/other"};
        HttpClient[] clients = new HttpClient[paths.length];
        for (int i = 0; i < paths.length; i++) {
            clients[i] = new HttpClient();
            // The request is only stored here; batch.execute sends it, and getResp afterwards
            // returns the response, which can be null.
            clients[i].setHttpRequest(new HttpGet(base + paths[i]), 3000);
            batch.addHttpClient(clients[i]);
        }
        System.out.println("batch finished: " + batch.execute());
        for (HttpClient client : clients) {
            print("batch", client.getResp());
        }

        server.stop();
        // MultiHttpClient's thread pool keeps idle threads for 60 s.
        System.exit(0);
    }

    private static HttpServlet servlet(String name) {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(name + " servlet got " + req.getRequestURI());
            }
        };
    }

    /**
     * A null response prints "no response". Reading the body can throw IOException, and that is
     * printed in place of the answer.
     */
    private static void print(String how, HttpResponse resp) {
        try {
            System.out.println(how + ": " + (resp == null ? "no response"
                    : resp.getStatusLine().getStatusCode() + " " + EntityUtils.toString(resp.getEntity())));
        } catch (IOException ex) {
            System.out.println(how + ": " + ex);
        }
    }
}
