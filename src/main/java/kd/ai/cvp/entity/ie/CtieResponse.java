/*
 * Keeps the errorCode-plus-data shape of AlgoResultData, but types data as a list of CtieResultVO
 * so fastjson binds each task's result directly.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 复杂文档提取结果查询响应
 */
public class CtieResponse {

    private int errorCode;

    private List<CtieResultVO> data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<CtieResultVO> getData() {
        return data;
    }

    public void setData(List<CtieResultVO> data) {
        this.data = data;
    }
}
