package kd.ai.cvp.common.Enum;

/**
 * 文件存储类型：临时文件库、附件库
 */
public enum StorageTypeEnum {

    TMP("tmp"), ATTACHMENT("att");

    private final String value;

    StorageTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the type whose value is the given text, or null when none is.
     */
    public static StorageTypeEnum getStorageTypeEnum(String value) {
        for (StorageTypeEnum type : values()) {
            // Matching is exact and case-sensitive. Null or unknown text gives null, because
            // equals(null) is false.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
