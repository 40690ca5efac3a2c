// Stand-in for the host platform: the log of an import, one entry per row message (failed or not).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    /** row index, message, failed. */
    private final List<Object[]> entries = new ArrayList<>();

    public ImportLogger log(int rowIndex, String message) {
        entries.add(new Object[] {rowIndex, message, false});
        return this;
    }

    /** Marks the entry just logged as a failure. */
    public ImportLogger fail() {
        entries.get(entries.size() - 1)[2] = true;
        return this;
    }

    public List<Object[]> getEntries() {
        return entries;
    }

    /** A message of the single-row import plug-ins. */
    public static class ImportLog {
        private final String key;
        private final String message;

        public ImportLog(String key, String message) {
            this.key = key;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
