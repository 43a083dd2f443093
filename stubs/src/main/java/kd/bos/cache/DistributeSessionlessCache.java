/* Stand-in of the host platform for running the project here: a shared cache region, in memory. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public void remove(String key) {
        entries.remove(key);
    }
}
