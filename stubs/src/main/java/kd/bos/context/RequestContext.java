/* Stand-in of the host platform for running the project here: the context of the request a thread serves. */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantCode;

    private final String accountId;

    private final TenantInfo tenantInfo;

    public RequestContext(String tenantCode, String accountId, String tenantName) {
        this.tenantCode = tenantCode;
        this.accountId = accountId;
        this.tenantInfo = new TenantInfo(tenantName);
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext requestContext) {
        CURRENT.set(requestContext);
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public static class TenantInfo {

        private final String name;

        TenantInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
