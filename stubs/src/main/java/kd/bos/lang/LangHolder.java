// Stand-in for the host platform: supplies the current language; the module registers its own with Lang.setHolder.
package kd.bos.lang;

public interface LangHolder {

    Lang get();
}
