/*
 * Result of one extraction task: status and progress as text, per-page layout data, and page info
 * left as Object so any JSON shape binds.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 单个复杂文档提取任务的结果
 */
public class CtieResultVO {

    /**
     * Text, unlike the Long ids in CtieRequestVO.
     */
    private String taskId;

    private String status;

    private String progress;

    /**
     * One entry per page; stays null when the JSON has no layoutData key, so readers must allow
     * for that.
     */
    private List<DocTotalRecLayoutDataVO> layoutData;

    /**
     * Untyped, so fastjson keeps whatever structure arrives without mapping it.
     */
    private Object pageInfo;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public List<DocTotalRecLayoutDataVO> getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(List<DocTotalRecLayoutDataVO> layoutData) {
        this.layoutData = layoutData;
    }

    public Object getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(Object pageInfo) {
        this.pageInfo = pageInfo;
    }
}
