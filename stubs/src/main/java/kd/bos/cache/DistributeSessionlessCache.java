package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the host platform for running the project here: a shared cache region, in memory. */
public class DistributeSessionlessCache {

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public void remove(String key) {
        entries.remove(key);
    }
}
