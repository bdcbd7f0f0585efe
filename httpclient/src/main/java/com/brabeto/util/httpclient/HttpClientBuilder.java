/*
 * Builds Apache HttpClient sync and async clients lazily and caches them by whether SSL is
 * enabled, so at most one of each kind exists per flag. Each pool allows 100 connections in total
 * and 100 per route. With SSL on, the client trusts self-signed certificates as well as the
 * default ones. Async clients are started before they are cached, so callers can execute on them
 * right away.
 */
package com.brabeto.util.httpclient;

import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.ssl.SSLContexts;

/**
 * HTTP客户端构建器
 * 同步和异步客户端按是否支持https各创建一个共享实例
 */
public class HttpClientBuilder {

    /**
     * 连接池的最大连接数(总数和每个路由相同)
     */
    private static final int MAX_CONNECTIONS = 100;

    /**
     * ConcurrentHashMap.computeIfAbsent runs the builder at most once per key, so concurrent first
     * callers share one client and do not open duplicate pools.
     */
    private static final ConcurrentHashMap<Boolean, CloseableHttpClient> syncInstances = new ConcurrentHashMap<Boolean, CloseableHttpClient>();
    private static final ConcurrentHashMap<Boolean, CloseableHttpAsyncClient> asyncInstances = new ConcurrentHashMap<Boolean, CloseableHttpAsyncClient>();

    /**
     * 获取同步客户端实例
     *
     * @param enableSSL true支持https协议(包括自签名证书)
     * @return 同步客户端
     */
    public static CloseableHttpClient getSyncInstance(boolean enableSSL) {
        return syncInstances.computeIfAbsent(enableSSL, ssl -> HttpClients.custom()
                .setMaxConnTotal(MAX_CONNECTIONS)
                .setMaxConnPerRoute(MAX_CONNECTIONS)
                .setSSLContext(ssl ? sslContext() : null)
                .build());
    }

    /**
     * 获取已启动的异步客户端实例，其线程为守护线程，不会阻止调用方程序退出
     *
     * @param enableSSL true支持https协议(包括自签名证书)
     * @return 异步客户端
     */
    public static CloseableHttpAsyncClient getAsyncInstance(boolean enableSSL) {
        return asyncInstances.computeIfAbsent(enableSSL, ssl -> {
            CloseableHttpAsyncClient client = HttpAsyncClients.custom()
                    .setMaxConnTotal(MAX_CONNECTIONS)
                    .setMaxConnPerRoute(MAX_CONNECTIONS)
                    .setSSLContext(ssl ? sslContext() : null)
                    .setThreadFactory(runnable -> {
                        Thread thread = new Thread(runnable);
                        thread.setDaemon(true);
                        return thread;
                    })
                    .build();
            // The start happens inside computeIfAbsent, so no caller can ever get the cached
            // client before it is started.
            client.start();
            return client;
        });
    }

    /**
     * 信任自签名证书及系统默认信任证书的SSL上下文
     */
    private static SSLContext sslContext() {
        try {
            // The strategy accepts a certificate chain of length one, that is, a self-signed
            // certificate; any other chain is checked against the JDK's default trust store.
            return SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build();
        } catch (Exception ex) {
            // If this throws inside computeIfAbsent, no mapping is stored, so the next call for
            // that flag tries the build again.
            throw new IllegalStateException(ex);
        }
    }
}
