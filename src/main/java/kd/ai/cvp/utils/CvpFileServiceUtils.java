package kd.ai.cvp.utils;

import java.io.InputStream;
import java.util.UUID;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件读写：TMP 为临时文件库，ATTACHMENT 为附件库
 */
public class CvpFileServiceUtils {

    /** 临时文件有效期（秒） */
    private static final int TEMP_TIMEOUT = 7200;

    private CvpFileServiceUtils() {
    }

    public static InputStream getFileIn(StorageTypeEnum storageType, String path) {
        // Every type other than TMP, null included, reads from the attachment service.
        if (storageType == StorageTypeEnum.TMP) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(path);
    }

    /**
     * Saves the bytes and returns where they now stand: a temporary URL for TMP, an attachment
     * path (in a folder of its own, so equal names do not clash) for ATTACHMENT.
     */
    public static String saveFile(StorageTypeEnum storageType, String fileName, byte[] bytes) {
        // Every type other than TMP, null included, is uploaded as an attachment.
        if (storageType == StorageTypeEnum.TMP) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, TEMP_TIMEOUT);
        }
        // E.g. "/cvp/" followed by 32 hex characters (a UUID without its four dashes), then
        // "/a.pdf".
        String path = "/cvp/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
        return FileServiceFactory.getAttachmentFileService().upload(path, bytes);
    }
}
