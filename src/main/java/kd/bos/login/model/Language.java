/*
 * Mutable holder filled through setters; an unset flag reads false, so a language counts as
 * non-default until setDefault(true) is called.
 */
package kd.bos.login.model;

/**
 * 数据中心启用的语言：number 如 "zh_CN"，name 交给 Lang.from，isDefault 为默认语言。
 * 登录页取语言列表时按 getter 序列化为 JSON（number、name、default）。
 */
public class Language {

    private String number;
    private String name;
    private boolean isDefault;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Named setDefault to pair with isDefault(), so the getter and setter form one bean property.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
