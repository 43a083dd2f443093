/*
 * Sends requests to the algorithm service. Each path is appended to the base URL in system
 * property cvp.algo.url, and execute returns the whole body or throws on a status outside 2xx.
 * kdCloudHttpClientPost adds a body to a POST and decodes the answer as UTF-8.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.KDBizException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 请求算法服务；其地址取自系统属性 cvp.algo.url
 */
public class OcrHttpClientUtils {

    private OcrHttpClientUtils() {
    }

    public static String kdCloudHttpClientPost(String uri, StringEntity entity) throws IOException {
        HttpPost post = new HttpPost(algoUrl(uri));
        post.setEntity(entity);
        return new String(execute(post), StandardCharsets.UTF_8);
    }

    static String algoUrl(String uri) {
        return System.getProperty("cvp.algo.url") + uri;
    }

    /**
     * Returns the body of the answer; an answer that is not 2xx throws.
     */
    static byte[] execute(HttpUriRequest request) throws IOException {
        // A new client per call, closed together with the response by try-with-resources, so no
        // connection outlives the call.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // Anything outside 200 to 299, such as 404 or 500, becomes a KDBizException naming the
            // URL and the status.
            if (status < 200 || status >= 300) {
                throw new KDBizException("算法服务请求失败：" + request.getURI() + " " + status);
            }
            // Read inside the try, before the response is closed and its entity stream released.
            return EntityUtils.toByteArray(response.getEntity());
        }
    }
}
