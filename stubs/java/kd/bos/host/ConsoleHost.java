// Stand-in for the host platform: the console host; reads one command a line from standard input and prints what the forms show.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ConsoleHost {
    public static void main(String[] args) throws Exception {
        Host host = new Host(args.length > 0 ? args[0] : "1", System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                host.exec(line);
            }
        }
        System.exit(0);
    }

    /** Runs a script on a fresh account database and returns everything it printed. */
    public static String run(String script) {
        Host host = new Host("t" + System.nanoTime(), null);
        for (String line : script.split("\n")) {
            if (!line.isBlank()) {
                host.exec(line);
            }
        }
        return host.output();
    }
}
