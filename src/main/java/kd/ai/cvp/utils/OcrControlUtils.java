/*
 * Reads a stream to its end and returns the bytes as standard Base64; the three bytes of abc give
 * YWJj.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.apache.pdfbox.io.IOUtils;

/**
 * 识别控制相关工具
 */
public class OcrControlUtils {

    private OcrControlUtils() {
    }

    /**
     * 读取流的全部内容并转为Base64字符串
     */
    public static String getFileBase64ByIO(InputStream inputStream) throws IOException {
        return Base64.getEncoder().encodeToString(IOUtils.toByteArray(inputStream));
    }
}
