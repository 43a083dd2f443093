/* Stand-in of the host platform for running the project here: a file store, in memory, keyed by path. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(String path, byte[] data) {
        files.put(path, data);
        return path;
    }

    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        if (data == null) {
            throw new KDBizException("file not found: " + path);
        }
        return new ByteArrayInputStream(data);
    }

    public void delete(String path) {
        files.remove(path);
    }
}
