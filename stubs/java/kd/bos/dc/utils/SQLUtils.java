// Stand-in for the host platform: closes JDBC resources quietly.
package kd.bos.dc.utils;

public class SQLUtils {
    public static void cleanup(AutoCloseable... resources) {
        for (AutoCloseable r : resources) {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e) {
                    // closing quietly
                }
            }
        }
    }
}
