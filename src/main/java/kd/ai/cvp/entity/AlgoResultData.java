/*
 * Holds the answer of an algorithm-service call as fastjson binds it; LicenseUtils reads only
 * errorCode and treats anything but 0 as a refusal.
 */
package kd.ai.cvp.entity;

/**
 * 微服务返回结果：errorCode 为 0 表示成功，data 为结果数据
 */
public class AlgoResultData {

    private int errorCode;

    private Object data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
