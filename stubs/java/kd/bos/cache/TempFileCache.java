// Stand-in for the host platform: temporary files kept in memory under a URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the first length bytes; the URL names the file. */
    public String saveAsUrl(String name, byte[] data, int length) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, Arrays.copyOf(data, length));
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        if (data == null) {
            throw new IllegalArgumentException("no temporary file " + url);
        }
        return new ByteArrayInputStream(data);
    }
}
