// Stand-in for the host platform: a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    public LocaleString() {
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }
}
