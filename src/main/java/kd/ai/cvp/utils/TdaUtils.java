/*
 * Drops a task's cached progress from the shared ai-cvp region; the key is cvp_task_progress_ plus
 * the task id, for example cvp_task_progress_42.
 */
package kd.ai.cvp.utils;

import kd.bos.cache.CacheFactory;

/**
 * 任务缓存工具
 */
public class TdaUtils {

    private static final String CACHE_REGION = "ai-cvp";

    private static final String TASK_KEY = "cvp_task_progress_";

    private TdaUtils() {
    }

    /**
     * 清除任务的缓存，下次读取时加载已保存的进度
     */
    public static void refreshCache(String taskId) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION).remove(TASK_KEY + taskId);
    }
}
