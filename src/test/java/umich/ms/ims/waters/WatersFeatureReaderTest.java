/*
 * Feeds the reader header files that each break one rule, and checks that its constructor throws
 * IllegalStateException with the matching message.
 */
package umich.ms.ims.waters;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatersFeatureReaderTest {

    @Test
    void refusesMalformedHeaderLines(@TempDir Path tmp) throws Exception {
        String fileLine = "Original File:/data/run01.raw\n";
        String funcLine = "Function:1\n";
        // Each case keeps every line before the broken one valid, so the error points at that
        // line: a missing file line, then a bad function line, then a wrong column line.
        String[][] cases = {
                {"Function:1\n", "Feature files must start with 'Original File:'"},
                {fileLine + "Func 1\n", "The second line of a Feature file must start with 'Function:'"},
                {fileLine + funcLine + "scan_idx\trt\n", "The third line of a Feature file must be the column description"},
        };
        for (String[] c : cases) {
            // The same path is overwritten for each case.
            Path file = tmp.resolve("x001.peaks.txt");
            Files.write(file, c[0].getBytes(StandardCharsets.UTF_8));
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> new WatersFeatureReader(file));
            // Only the message prefix is checked, and the full message is shown if the check
            // fails.
            assertTrue(e.getMessage().startsWith(c[1]), e.getMessage());
        }
    }
}
