// Stand-in for the host platform's data API: a text in the user's language (one language here).
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map == null ? null : map.get("zh_CN"));
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
