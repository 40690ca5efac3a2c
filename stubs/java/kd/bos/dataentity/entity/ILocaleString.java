// Stand-in for the host platform: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    /** The English text; the stand-in keeps the current language only, so null unless that is English. */
    default String getLocaleValue_en() {
        return kd.bos.lang.Lang.get() == kd.bos.lang.Lang.en_US ? getLocaleValue() : null;
    }
}
