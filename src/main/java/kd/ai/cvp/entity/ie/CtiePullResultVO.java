/*
 * Carries where the result of a finished complex extraction is to be reported: a service and a
 * method on it, plus a cloud id and an app id. The test form's callback field is written as JSON
 * with exactly these four keys, for example bizCallBackService TestReceiver and bizCallBackMethod
 * receive, so the names here must match those keys.
 */
package kd.ai.cvp.entity.ie;

/**
 * 复杂文档提取的业务回调信息
 */
public class CtiePullResultVO {

    private String bizCloudId;

    private String bizAppId;

    /**
     * Service name under which the receiver is registered with DispatchServiceHelper in the pull
     * test, such as TestReceiver.
     */
    private String bizCallBackService;

    private String bizCallBackMethod;

    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizCallBackService() {
        return bizCallBackService;
    }

    public void setBizCallBackService(String bizCallBackService) {
        this.bizCallBackService = bizCallBackService;
    }

    public String getBizCallBackMethod() {
        return bizCallBackMethod;
    }

    public void setBizCallBackMethod(String bizCallBackMethod) {
        this.bizCallBackMethod = bizCallBackMethod;
    }
}
