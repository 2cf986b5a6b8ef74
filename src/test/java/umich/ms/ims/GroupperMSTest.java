package umich.ms.ims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program on the sample input in stubs/demo: per MS1 scan a charge 2 precursor at drift 50
 * and a charge 3 precursor at drift 80, each with six singly charged fragments and its own residual
 * peaks in MS2, all at a drift shift of -3.5.
 */
class GroupperMSTest {
    private static final Path DEMO = Paths.get("stubs", "demo");

    @TempDir
    Path tmp;

    private static StdoutCapture run(Object... args) throws Exception {
        String[] strings = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
        return StdoutCapture.of(() -> GroupperMS.main(strings));
    }

    /** Copies the demo input into dir, renaming function 2 to func2 and editing file texts. */
    private static Path input(Path dir, int func2, UnaryOperator<String> edit) throws IOException {
        Files.createDirectories(dir);
        for (String name : new String[] {"demo001.index.txt", "demo001.peaks.txt", "demo002.index.txt", "demo002.peaks.txt"}) {
            String text = new String(Files.readAllBytes(DEMO.resolve(name)), StandardCharsets.UTF_8)
                    .replace("Function:2", "Function:" + func2);
            Files.write(dir.resolve(name.replace("002", String.format("%03d", func2))),
                    edit.apply(text).getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    private static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /** The MGF blocks, each as its lines between BEGIN IONS and END IONS. */
    private static List<List<String>> blocks(Path mgf) throws IOException {
        List<List<String>> blocks = new ArrayList<>();
        for (String block : read(mgf).split("BEGIN IONS\n")) {
            if (!block.isEmpty()) {
                assertTrue(block.endsWith("END IONS\n\n"), block);
                blocks.add(Arrays.asList(block.substring(0, block.length() - "END IONS\n\n".length()).split("\n")));
            }
        }
        return blocks;
    }

    private static List<Double> fragmentMzs(List<String> block) {
        List<Double> mzs = new ArrayList<>();
        for (String line : block) {
            if (Character.isDigit(line.charAt(0))) {
                mzs.add(Double.parseDouble(line.split(" ")[0]));
            }
        }
        return mzs;
    }

    /** The block of the precursor at mz; blocks come in no fixed order within a scan. */
    private static List<String> block(List<List<String>> blocks, String pepMass) {
        return blocks.stream().filter(b -> b.contains("PEPMASS=" + pepMass)).findFirst().get();
    }

    @Test
    void usageWithNoArgumentsOrHelp() throws Exception {
        String usage = run().out;
        assertTrue(usage.contains("\n    The program creates pseudo MS/MS spectra from features detected in Ion\n"
                + "    Mobility data from Waters instruments, such as Synapt G2-Si.\n\n    Author: "), usage);
        assertTrue(usage.contains("Usage: java -jar -Xmx2G grppr.jar [options]"));
        assertTrue(usage.contains("--isoAlg"));

        Path out = tmp.resolve("out");
        StdoutCapture help = run("-h", "-i", DEMO, "-o", out);
        assertEquals(usage, help.out);
        assertFalse(Files.exists(out));
    }

    @Test
    void deisotopingOnlyWritesClustersOfEachFunction() throws Exception {
        Path in = input(tmp.resolve("in"), 2, s -> s);
        run("-i", in, "-g", "false");
        String ms1 = read(in.resolve("demo001.peaks.txt.isotopes"));
        assertTrue(ms1.startsWith("Detected isotopic clusters\nOriginal File:/data/demo.raw\nSCAN_START\n"
                + "Func:1, Scan:1, RT:0.0100, Count:2\nmz_mono\t"), ms1);
        assertEquals(3, ms1.split("SCAN_START").length - 1);
        // mz_mono, cluster_peak_count, idx_top and charge of each cluster
        for (String cluster : new String[] {"600.30000 3 0 2", "700.40000 4 1 3"}) {
            String[] c = cluster.split(" ");
            Matcher m = Pattern.compile("\n" + c[0] + "(\t[^\t]*){7}\t" + c[1] + "\t" + c[2] + "\t" + c[3] + "\t").matcher(ms1);
            int count = 0;
            while (m.find()) count++;
            assertEquals(3, count, cluster);
        }
        String ms2 = read(in.resolve("demo002.peaks.txt.isotopes"));
        assertTrue(ms2.contains("Func:2, Scan:1, RT:0.0200, Count:14\n"), ms2);

        // an existing output is refused without -w, and PEAKS writes a line per peak with -w
        assertTrue(run("-i", in, "-g", "false").err.contains("Output file exists, overwrite option was not specified"));
        run("-i", in, "-g", "false", "-w", "--fmtIso", "PEAKS");
        ms1 = read(in.resolve("demo001.peaks.txt.isotopes"));
        assertTrue(ms1.contains("Count:2, CountPeaks:7\nenvelope_id\tisotopomer\tmz\t"), ms1);
        assertTrue(ms1.contains("\n1\t3\t701.40335\t80.00\t"), ms1);

        // a function to deisotope must have a feature file
        StdoutCapture missing = run("-i", in, "-g", "false", "-w", "-d", 1, 2, "-d", 5, 1);
        assertTrue(missing.err.contains("Deisotoping was requested for func005, but a feature file was not found."));
    }

    @Test
    void groupingWritesOneBlockPerPrecursorWithFragments() throws Exception {
        Path in = input(tmp.resolve("in"), 2, s -> s);
        run("-i", in);
        List<List<String>> blocks = blocks(in.resolve("in.mgf"));
        assertEquals(6, blocks.size());
        List<String> first = block(blocks, "600.30000");
        assertTrue(first.get(0).matches("TITLE=demo.raw;func=1_scan=1_idx=0_z=2;([12])\\.\\1\\.2"), first.get(0));
        assertEquals(Arrays.asList("PEPMASS=600.30000", "CHARGE=2+", "RTINSECONDS=0.6"), first.subList(1, 4));
        // six fragments and the precursor's residual peak, in ascending m/z
        assertEquals(Arrays.asList(175.11895, 304.16152, 401.21428, 530.25687, 600.3, 643.34093, 772.38352),
                fragmentMzs(first));
        assertEquals("175.11895 2000", first.get(4));
        assertTrue(block(blocks, "700.40000").contains("CHARGE=3+"));
        assertEquals(7, fragmentMzs(block(blocks, "700.40000")).size());

        // the default shift of -2 does not reach fragments at -3.5
        run("-i", in, "-w", "--shiftAuto", "false");
        assertEquals(0, blocks(in.resolve("in.mgf")).size());
    }

    @Test
    void outputFolderOverwriteAndAllOut() throws Exception {
        Path in = input(tmp.resolve("in"), 2, s -> s);
        Path mgf = in.resolve("sub").resolve("in.mgf");
        run("-i", in, "-o", "+sub");
        assertEquals(6, blocks(mgf).size());

        Files.write(mgf, "old".getBytes(StandardCharsets.UTF_8));
        assertTrue(run("-i", in, "-o", "+sub").err.contains("Output file exists, overwrite option was not specified"));
        assertEquals("old", read(mgf));

        Path out = tmp.resolve("out");
        run("-i", in, "-o", out, "-w", "--allOut");
        assertEquals(6, blocks(out.resolve("in.mgf")).size());
        assertTrue(read(out.resolve("demo001.peaks.txt.isotopes")).contains("Func:1, Scan:3, RT:0.0500, Count:2\n"));
        assertTrue(read(out.resolve("demo002.peaks.txt.isotopes")).contains("Func:2, Scan:3, RT:0.0600, Count:14\n"));
    }

    @Test
    void reduxWritesMultiplyChargedFragmentsSinglyCharged() throws Exception {
        // both precursors at drift 50, so that they share all their fragments
        Path in = input(tmp.resolve("in"), 2, s -> s.replace("\t80.", "\t50.").replace("\t76.", "\t46."));
        run("-i", in, "--redux");
        List<List<String>> blocks = blocks(in.resolve("in.mgf"));
        assertEquals(6, blocks.size());
        for (List<String> block : blocks) {
            // the residual precursor peaks in MS2, charge 2 at 600.3 and charge 3 at 700.4
            assertTrue(fragmentMzs(block).containsAll(Arrays.asList(1199.59272, 2099.18545)), block.toString());
            assertFalse(fragmentMzs(block).contains(600.3), block.toString());
        }
    }

    @Test
    void groupingWithOtherFunctionNumbersDeisotopesThem() throws Exception {
        // two digits, so that demo011 is not taken for a second function 1
        Path in = input(tmp.resolve("in"), 11, s -> s);
        run("-i", in, "-f", 1, 11, "-d", 1, 2, "-d", 11, 1);
        List<List<String>> blocks = blocks(in.resolve("in.mgf"));
        assertEquals(6, blocks.size());
        // one line per deisotoped fragment, not one per isotope peak
        assertEquals(Arrays.asList(147.1128, 260.19687, 389.23946, 488.30787, 617.35046, 700.4, 930.5),
                fragmentMzs(block(blocks, "700.40000")));
    }

    @Test
    void outputKeepsTheDotUnderACommaLocaleAndMgfLeavesOutAnUnknownCharge() throws Exception {
        Path in = input(tmp.resolve("in"), 2, s -> s);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            run("-i", in, "--allOut");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(Arrays.asList("PEPMASS=600.30000", "CHARGE=2+", "RTINSECONDS=0.6", "175.11895 2000"),
                block(blocks(in.resolve("in.mgf")), "600.30000").subList(1, 5));
        String ms1 = read(in.resolve("demo001.peaks.txt.isotopes"));
        assertTrue(ms1.contains("RT:0.0100, Count:2\n") && ms1.contains("\n700.40000\t80.00\t"), ms1);

        // without deisotoping MS1, every precursor is a single peak of unknown charge
        run("-i", in, "-w", "-d", 2, 1);
        List<List<String>> blocks = blocks(in.resolve("in.mgf"));
        assertEquals(18, blocks.size());
        for (List<String> block : blocks) {
            assertTrue(block.get(1).startsWith("PEPMASS=") && block.get(2).startsWith("RTINSECONDS="), block.toString());
        }
    }

    @Test
    void groupingStopsAtALastMs1ScanWhoseIndexTimeLiesAboveItsPeaks() throws Exception {
        // MS2 has no third scan, and the third MS1 scan's peaks are a little earlier than its index
        Path in = input(tmp.resolve("in"), 2,
                s -> s.replaceAll("\n3\t0\\.0600[^\n]*", "").replace("3\t0.0500\t", "3\t0.0499\t"));
        run("-i", in);
        assertEquals(4, blocks(in.resolve("in.mgf")).size());
    }
}
