/*
 * Adds no state or behavior; the constructor hands all three values to the parent unchanged.
 */
package kd.bos.login.emun;

/**
 * 与 MultiLangEnumBridge 相同的多语言文本（旧名，保留给 LoginHandlerLog、TokenErrorCode 使用）。
 */
public class MultiLangEnmu extends MultiLangEnumBridge {

    public MultiLangEnmu(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
