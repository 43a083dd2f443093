/*
 * Request body for asking about complex-extraction tasks: a batch of task ids plus who asks.
 * sourceType is plain text, such as the value of SourceTypeEnum.COMPLEX_DOC_EXTRACT.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 复杂文档提取结果查询请求
 */
public class CtieRequestVO {

    /**
     * Ids are Long here while CtieResultVO reports taskId as a String, so pairing them needs a
     * conversion.
     */
    private List<Long> taskIds;

    private String sourceType;

    private String tenantCode;

    private String tenantName;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }
}
