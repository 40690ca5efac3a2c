// Stand-in for the host platform: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    /** The English text; the stand-in keeps one text, in the current language. */
    default String getLocaleValue_en() {
        return getLocaleValue();
    }
}
