/*
 * Assertions over a console transcript: has fails on the first expected fragment that is not a
 * substring, and hasNot fails on the first forbidden fragment that is. Each failure message
 * includes the whole output.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Checks on what the console host printed. */
final class Printed {
    private Printed() {
    }

    static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing <" + line + "> in\n" + out);
        }
    }

    static void hasNot(String out, String... lines) {
        for (String line : lines) {
            assertFalse(out.contains(line), () -> "unexpected <" + line + "> in\n" + out);
        }
    }
}
