// Stand-in for the host platform: the console host; reads one command a line from standard input and prints what the forms show.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ConsoleHost {
    /** The arguments name the accounts of the tenant; the host starts on the first. */
    public static void main(String[] args) throws Exception {
        Host host = new Host(args.length > 0 ? args[0] : "1", System.out::println);
        if (args.length > 1) {
            host.setAccounts(args);
        }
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
        return run(script, "t" + System.nanoTime());
    }

    /** Runs a script on the given accounts of one tenant (fresh ids give fresh databases), starting on the first. */
    public static String run(String script, String... accounts) {
        Host host = new Host(accounts[0], null);
        if (accounts.length > 1) {
            host.setAccounts(accounts);
        }
        for (String line : script.split("\n")) {
            if (!line.isBlank()) {
                host.exec(line);
            }
        }
        return host.output();
    }
}
