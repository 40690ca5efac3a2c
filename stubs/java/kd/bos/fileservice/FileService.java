// Stand-in for the host platform: a file store.
package kd.bos.fileservice;

public interface FileService {
    /** Stores the item and returns the path it is kept under. */
    String upload(FileItem item);
}
