// Stand-in for the host platform: the languages of a request.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
