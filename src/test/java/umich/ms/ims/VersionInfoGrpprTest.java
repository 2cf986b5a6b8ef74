/*
 * Runs the changelog printer with no argument and with a count, checking heading order and how
 * many entries are printed.
 */
package umich.ms.ims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionInfoGrpprTest {

    @Test
    void changelogNewestFirstInVersionOrderAndLimitedByCount() throws Exception {
        String all = StdoutCapture.of(() -> VersionInfoGrppr.main(new String[0])).out;
        assertTrue(all.startsWith("Grppr v0.3.18 Changelog:\n\nv0.3.18:\n"), all);
        assertTrue(all.indexOf("v0.3.10:") < all.indexOf("v0.3.9:"));
        assertTrue(all.indexOf("v0.3.9:") < all.indexOf("v0.3.6:"));
        // Splitting on a newline before each heading counts the entries: thirteen in all.
        assertEquals(13, all.split("\nv0\\.3\\.").length - 1);

        String two = StdoutCapture.of(() -> VersionInfoGrppr.main(new String[] {"2"})).out;
        assertTrue(two.contains("v0.3.17:"));
        // With "2", only the two newest entries are printed.
        assertEquals(2, two.split("\nv0\\.3\\.").length - 1);
    }
}
