/*
 * Maps hyphen-separated groups of application codes to localized platform titles for brand-upgrade
 * display. getTitle(appNumber) walks the constants in declaration order and uses isExist to test
 * each one. It returns the title of the first constant that lists the code, loaded through that
 * constant's bridge, or null when no constant lists it.
 */
package kd.bos.login.emun;

/**
 * 品牌升级相关
 */
public enum BrandUpEnum {

    //集成平台
    EIP("iscb", new MultiLangEnumBridge("金蝶云苍穹集成平台", "BrandUpEnum_0", Constants.BOS_LOGIN)),
    //流程平台-wfs
    WFS("wf-bpm-bec", new MultiLangEnumBridge("金蝶云苍穹流程平台", "BrandUpEnum_1", Constants.BOS_LOGIN)),
    //区块链
    BSC("bcc-bea-blink", new MultiLangEnumBridge("金蝶云苍穹区块链平台", "BrandUpEnum_2", Constants.BOS_LOGIN)),
    //对话机器人
    AI("cbp", new MultiLangEnumBridge("金蝶云苍穹对话机器人平台", "BrandUpEnum_3", Constants.BOS_LOGIN)),
    ;

    /**
     * Holds one or more application codes joined by '-', so a single constant can cover several
     * applications.
     */
    private String apps;
    private MultiLangEnumBridge bridge;

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getApps() {
        return apps;
    }

    BrandUpEnum(String apps, MultiLangEnumBridge bridge) {
        this.apps = apps;
        this.bridge = bridge;
    }

    /**
     * 根据应用编码获取应用名称
     *
     * @param appNumber 应用编码
     */
    public static String getTitle(String appNumber) {

        for (BrandUpEnum brandUpEnum : BrandUpEnum.values()) {
            if (isExist(brandUpEnum, appNumber)) {
                return brandUpEnum.getTitle();
            }
        }
        return null;
    }

    public static boolean isExist(BrandUpEnum brandUpEnum, String appNumber) {
        // Splits the codes on '-' and compares each one exactly: WFS holds "wf-bpm-bec", so "bpm"
        // matches but "wf-bpm" or "BPM" do not, and a null appNumber never matches.
        String[] apps = brandUpEnum.getApps().split("-");
        for (String app : apps) {
            if (app.equals(appNumber)) return true;
        }
        return false;
    }

    public String getTitle() {
        return bridge.loadKDString();
    }

    private static class Constants {
        public static final String BOS_LOGIN = "bos-login";
    }
}
