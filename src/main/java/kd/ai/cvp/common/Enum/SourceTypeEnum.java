/*
 * Names the caller in a license report; LicenseUtils sends getValue(), here complexDocExtract, as
 * the request's sourceType.
 */
package kd.ai.cvp.common.Enum;

/**
 * 许可核销的调用来源
 */
public enum SourceTypeEnum {

    COMPLEX_DOC_EXTRACT("complexDocExtract");

    private final String value;

    SourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
