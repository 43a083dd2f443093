/* Stand-in of the host platform for running the project here: the temporary file cache, in memory, keyed by URL. */
package kd.bos.cache;

import java.util.UUID;

import kd.bos.fileservice.FileService;

public class TempFileCache extends FileService {

    /** Keeps the bytes under a new temporary URL; here they last for the run, whatever the timeout. */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return upload("tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name, data);
    }
}
