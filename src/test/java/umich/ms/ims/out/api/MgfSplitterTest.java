/*
 * Writes an MGF file of four blocks with charges 2+, 3+, none and 2+ and runs the splitter on it.
 * It then checks that each block lands in a sibling file named after its charge, and that the
 * printed summary reports the block counts.
 */
package umich.ms.ims.out.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import umich.ms.ims.StdoutCapture;

class MgfSplitterTest {

    /**
     * The charge argument is a whole CHARGE line with its newline, or empty for no charge. The
     * trailing blank line lets concatenated blocks compare exactly.
     */
    private static String block(String title, String charge) {
        return "BEGIN IONS\nTITLE=" + title + "\nPEPMASS=600.30000\n" + charge + "RTINSECONDS=0.6\n175.11895 2000\nEND IONS\n\n";
    }

    @Test
    void splitsBlocksByCharge(@TempDir Path tmp) throws Exception {
        String a = block("a", "CHARGE=2+\n"), b = block("b", "CHARGE=3+\n"), c = block("c", ""), d = block("d", "CHARGE=2+\n");
        Path mgf = tmp.resolve("run.mgf");
        Files.write(mgf, (a + b + c + d).getBytes(StandardCharsets.UTF_8));

        String out = StdoutCapture.of(() -> MgfSplitter.main(new String[] {mgf.toString()})).out;

        // Blocks a and d share charge 2+, so that file holds both, in input order.
        assertEquals(a + d, new String(Files.readAllBytes(tmp.resolve("run.2+.mgf")), StandardCharsets.UTF_8));
        assertEquals(b, new String(Files.readAllBytes(tmp.resolve("run.3+.mgf")), StandardCharsets.UTF_8));
        // A block with no CHARGE line goes to the file suffixed unknown.
        assertEquals(c, new String(Files.readAllBytes(tmp.resolve("run.unknown.mgf")), StandardCharsets.UTF_8));
        assertTrue(out.contains("Wrote 2 blocks to:\n\t" + tmp.resolve("run.2+.mgf")), out);
        assertTrue(out.contains("Wrote 1 blocks to:\n\t" + tmp.resolve("run.unknown.mgf")), out);
    }
}
