/*
 * Fetches a named image from the algorithm service and republishes it as a temporary URL.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.net.URLEncoder;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

import org.apache.http.client.methods.HttpGet;

/**
 * 通用工具
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 从算法服务下载图片，存入临时文件库，返回临时URL
     */
    public static String getPicFromAlgoForCosmicTempUrl(String imageName) throws IOException {
        // The name is URL-encoded as UTF-8 so spaces and non-ASCII names survive the query string;
        // a b.png becomes a+b.png.
        String uri = "/vrsp/complexTie/image?imageName=" + URLEncoder.encode(imageName, "UTF-8");
        byte[] picture = OcrHttpClientUtils.execute(new HttpGet(OcrHttpClientUtils.algoUrl(uri)));
        // Kept in the temporary file cache, so the returned URL lapses after the 7200-second
        // timeout of CvpFileServiceUtils.
        return CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, imageName, picture);
    }
}
