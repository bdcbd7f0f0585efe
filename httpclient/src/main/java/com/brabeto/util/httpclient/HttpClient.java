/*
 * Sends HTTP requests through a synchronous and an asynchronous Apache client, both obtained from
 * HttpClientBuilder with the same SSL flag. Callers can send a request directly with execute or
 * asyncExecute. Alternatively they can use the object as a Runnable task: call setHttpRequest, and
 * optionally setLatch, before run. run stores the response for getResp and counts the latch down.
 * In every path, a timeout of zero or less leaves the request's existing config untouched.
 */
package com.brabeto.util.httpclient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

/**
 * 可并发执行的HTTP客户端
 * 同时提供同步和异步请求接口
 */
public class HttpClient implements Runnable {

    /**
     * Set by setHttpRequest and read only by run; asyncExecute and execute take their own request
     * argument instead.
     */
    private HttpRequestBase req = null;
    private HttpResponse resp = null;
    /**
     * Shared with the other tasks of a batch; run counts it down once per call.
     */
    private CountDownLatch latch = null;
    private CloseableHttpClient syncHttpClient = null;
    private CloseableHttpAsyncClient asyncHttpClient = null;

    /**
     * 构造
     */
    public HttpClient() {
        syncHttpClient = HttpClientBuilder.getSyncInstance(false);
        asyncHttpClient = HttpClientBuilder.getAsyncInstance(false);
    }

    /**
     * 构造
     *
     * @param enableSSL true支持https协议
     */
    public HttpClient(boolean enableSSL) {
        syncHttpClient = HttpClientBuilder.getSyncInstance(enableSSL);
        asyncHttpClient = HttpClientBuilder.getAsyncInstance(enableSSL);
    }

    /**
     * 发送异步消息请求
     *
     * @param req      请求
     * @param timeout  请求超时时间(毫秒)
     * @param callback 请求回调
     * @return 异步请求的Future
     */
    public Future<HttpResponse> asyncExecute(HttpRequestBase req, int timeout, FutureCallback<HttpResponse> callback) {
        // A positive timeout bounds each phase separately (socket read, connect, and waiting for a
        // pooled connection), so 5000 allows up to 5000 ms for each phase, not 5000 ms in total.
        if (timeout > 0) {
            RequestConfig reqConfig = RequestConfig.custom()
                    .setSocketTimeout(timeout)
                    .setConnectTimeout(timeout)
                    .setConnectionRequestTimeout(timeout)
                    .build();
            req.setConfig(reqConfig);
        }

        // The wrapper forwards every outcome to the caller's callback, which is dereferenced in
        // every branch and so must be non-null. Only failure and cancellation release the
        // request's connection first.
        return asyncHttpClient.execute(req, new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse httpResponse) {
                /**
                 * 将服务器响应结果交给调用方回调
                 */
                callback.completed(httpResponse);
            }

            @Override
            public void failed(Exception e) {
                /**
                 * 异步请求失败时释放连接
                 */
                req.releaseConnection();
                callback.failed(e);
            }

            // Cancellation releases the connection, then is passed on to the caller's callback.
            @Override
            public void cancelled() {

                /**
                 * 异步请求取消时释放连接
                 */
                req.releaseConnection();
                callback.cancelled();
            }
        });
    }

    /**
     * 同步请求方式，出错时返回null
     *
     * @return 服务器响应结果
     */
    public HttpResponse execute(HttpRequestBase req, int timeout) {
        if (timeout > 0) {
            RequestConfig reqConfig = RequestConfig.custom()
                    .setSocketTimeout(timeout)
                    .setConnectTimeout(timeout)
                    .setConnectionRequestTimeout(timeout)
                    .build();
            req.setConfig(reqConfig);
        }
        HttpResponse httpResponse = null;
        try {
            // Any exception is printed and swallowed, so failure shows up only as the null return.
            httpResponse = syncHttpClient.execute(req);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return httpResponse;
    }

    /**
     * 设置消息请求和请求超时时间
     *
     * @param req     请求
     * @param timeout 超时时间（毫秒）
     */
    public void setHttpRequest(HttpRequestBase req, int timeout) {
        if (timeout > 0) {
            RequestConfig reqConfig = RequestConfig.custom()
                    .setSocketTimeout(timeout)
                    .setConnectTimeout(timeout)
                    .setConnectionRequestTimeout(timeout)
                    .build();
            req.setConfig(reqConfig);
        }
        this.req = req;
    }

    @Override
    public void run() {
        // With no request set, nothing is sent and resp keeps its previous value.
        if (req != null) {
            try {
                resp = syncHttpClient.execute(req);
            } catch (Exception ex) {
                // Clears any response left from an earlier run, so getResp reports this failure as
                // null.
                resp = null;
                System.out.println(ex.toString());
            }
        }
        // The countdown happens even when no request was set or the request failed, so a thread
        // waiting on the latch is still released.
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * 设置latch计数器对象,用于并发线程的同步调用
     *
     * @param latch 计数器对象
     */
    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    /**
     * 获取服务器响应结果
     *
     * @return 服务器响应结果
     */
    public HttpResponse getResp() {
        return resp;
    }
}
