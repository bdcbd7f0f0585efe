/*
 * Runs a batch of HttpClient tasks in parallel on a cached thread pool and blocks until each task
 * has finished. Clients are queued with addHttpClient, and execute hands them one shared latch
 * sized to the batch. Responses are then read from each client. reset empties the batch but keeps
 * the same pool.
 */
package com.brabeto.util.httpclient;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多线程发送HTTP请求客户端
 */
public class MultiHttpClient {
    /**
     * 请求客户端列表
     */
    private List<HttpClient> clientList = new LinkedList<HttpClient>();

    /**
     * 线程池
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * 并发线程运行时同步控制用对象
     */
    private CountDownLatch latch;

    /**
     * 重置
     */
    public void reset() {
        latch = null;
        // Only the batch is cleared; the thread pool stays alive for later calls.
        clientList.clear();
    }

    /**
     * 增加一个消息请求
     *
     * @param httpClient HttpClient对象
     * @return 当前集合中已有消息请求的数量
     */
    public int addHttpClient(HttpClient httpClient) {
        clientList.add(httpClient);
        return clientList.size();
    }

    /**
     * 并发执行HTTP请求并等待全部完成，响应结果保存在各HttpClient中
     *
     * @return 执行结果
     */
    public boolean execute() {
        // An empty batch submits nothing and returns true at once.
        if (clientList.size() > 0) {
            // The count equals the batch size; for example, three clients give a count of 3, and
            // await returns once the third run counts down.
            latch = new CountDownLatch(clientList.size());
            for (HttpClient httpClient : clientList) {
                httpClient.setLatch(latch);
                executorService.submit(httpClient);
            }
            try {
                latch.await();
            } catch (Exception ex) {
                System.out.println(ex.toString());
                // An interrupted wait returns false while submitted tasks may still be running.
                return false;
            }
        }
        return true;
    }
}
