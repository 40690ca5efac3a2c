// Stand-in for the host platform: temporary files kept in memory, each reached by its URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    /** Keeps the content and returns its download URL; the timeout (seconds) is not enforced here. */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        try {
            String url = "tempfile/download.do?id=" + IDS.incrementAndGet() + "&name=" + fileName;
            FILES.put(url, in.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content saved under the URL, or null. */
    public byte[] get(String url) {
        return FILES.get(url);
    }
}
