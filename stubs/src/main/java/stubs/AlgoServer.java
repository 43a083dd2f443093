/*
 * Stand-in of the algorithm server, which can't be had here: a JDK HttpServer on 127.0.0.1 that
 * answers complex-extraction results, serves their pictures, and has a licence endpoint that
 * always refuses. A task is "running" the first time it is asked for and "success" after that.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.io.IOUtils;

public final class AlgoServer {

    private static final Map<Long, byte[]> DOCUMENTS = new ConcurrentHashMap<>();

    private static final Set<Long> ASKED = ConcurrentHashMap.newKeySet();

    private static final AtomicLong IDS = new AtomicLong(1000);

    private static HttpServer server;

    private AlgoServer() {
    }

    /** Starts the server, once, on a free port, and returns its URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/vrsp/complexTie/queryComplexExtractResult",
                    exchange -> reply(exchange, 200, results(IOUtils.toByteArray(exchange.getRequestBody()))));
            server.createContext("/vrsp/complexTie/image", AlgoServer::image);
            server.createContext("/vrsp/license/ensureCallNum",
                    exchange -> reply(exchange, 200, "{\"errorCode\":403,\"description\":\"licence refused\"}".getBytes(StandardCharsets.UTF_8)));
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Keeps the document as a new extraction task and returns the task's id. */
    public static long createTask(byte[] document) {
        long taskId = IDS.incrementAndGet();
        DOCUMENTS.put(taskId, document);
        return taskId;
    }

    private static byte[] results(byte[] request) {
        JSONArray data = new JSONArray();
        for (Long taskId : JSON.parseObject(new String(request, StandardCharsets.UTF_8)).getJSONArray("taskIds").toJavaList(Long.class)) {
            JSONObject result = new JSONObject(true);
            result.put("taskId", taskId);
            byte[] document = DOCUMENTS.get(taskId);
            if (document == null) {
                result.put("status", "failed");
                result.put("progress", "task " + taskId + " is not held by the algorithm server");
            } else if (ASKED.add(taskId)) {
                result.put("status", "running");
                result.put("progress", "task " + taskId + ": extracting page 1 of 1");
            } else {
                JSONObject image = new JSONObject();
                image.put("imageName", taskId + "_page1.png");
                JSONObject page = new JSONObject();
                page.put("images", Collections.singletonList(image));
                JSONObject pageInfo = new JSONObject(true);
                pageInfo.put("page", 1);
                pageInfo.put("documentBytes", document.length);
                result.put("status", "success");
                result.put("progress", "task " + taskId + ": done");
                result.put("layoutData", Collections.singletonList(page));
                result.put("pageInfo", Collections.singletonList(pageInfo));
            }
            data.add(result);
        }
        JSONObject response = new JSONObject(true);
        response.put("errorCode", 0);
        response.put("data", data);
        return response.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** The picture of a page: here the bytes of the task's document itself. */
    private static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getQuery().substring("imageName=".length());
        byte[] document = name.contains("_") ? DOCUMENTS.get(Long.valueOf(name.substring(0, name.indexOf('_')))) : null;
        if (document == null) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, document);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
