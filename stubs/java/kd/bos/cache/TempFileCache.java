// Stand-in for the host platform: temporary files kept in memory, each reached by its URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Keeps the content and returns its download URL; the timeout (seconds) is not enforced here. */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        try {
            return saveAsUrl(fileName, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps the first length bytes; the URL names the file. */
    public String saveAsUrl(String fileName, byte[] data, int length) {
        return saveAsUrl(fileName, Arrays.copyOf(data, length));
    }

    private String saveAsUrl(String fileName, byte[] data) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + fileName;
        FILES.put(url, data);
        return url;
    }

    /** The content saved under the URL, or null. */
    public byte[] get(String url) {
        return FILES.get(url);
    }

    public InputStream getInputStream(String url) {
        byte[] data = FILES.get(url);
        if (data == null) {
            throw new IllegalArgumentException("no temporary file " + url);
        }
        return new ByteArrayInputStream(data);
    }
}
