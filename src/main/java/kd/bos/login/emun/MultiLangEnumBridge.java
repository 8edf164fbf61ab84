/*
 * Immutable holder for a localized text's default string, resource id and resource group.
 * loadKDString looks the text up through ResManager.
 */
package kd.bos.login.emun;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：默认（中文）文本、资源id和资源组，loadKDString() 按当前语言取文本。
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // Passes an empty argument array, so the text is looked up with no format arguments.
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
