// Stand-in for the host platform: the attachment file store, a directory (setting attachment.root, else the temp directory).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Copies each item under the root directory, replacing any file there; paths leading outside the
 * root throw.
 */
public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return item -> {
            Path root = Paths.get(System.getProperty("attachment.root", System.getProperty("java.io.tmpdir") + "/attachments"));
            Path file = root.resolve(item.getPath().replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root)) {
                throw new IllegalArgumentException("bad path " + item.getPath());
            }
            try (InputStream in = item.getInputStream()) {
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return file.toString();
        };
    }
}
