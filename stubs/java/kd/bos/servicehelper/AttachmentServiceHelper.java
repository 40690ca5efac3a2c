// Stand-in for the host platform: download URLs of stored attachments.
package kd.bos.servicehelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.attachment.DisposableUrlParam;

public class AttachmentServiceHelper {
    /** A URL that downloads the stored file once; its path parameter is the stored path. */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return "attachment/download.do?entity=" + param.getEntityNum() + "&permitem=" + param.getPermItem()
                + "&path=" + URLEncoder.encode(param.getPath(), StandardCharsets.UTF_8);
    }
}
