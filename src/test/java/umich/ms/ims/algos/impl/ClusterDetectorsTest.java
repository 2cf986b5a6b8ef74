/*
 * Runs the averagine and convex detectors through groupIsotopes on a small synthetic scan and
 * checks each cluster's peaks, charge, largest-peak position, score and noise, then checks that an
 * Error thrown inside one drift band still ends the whole scan with an exception.
 */
package umich.ms.ims.algos.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import umich.ms.ims.Constants;
import umich.ms.ims.GroupperLogic;
import umich.ms.ims.GrouppingContext;
import umich.ms.ims.algos.api.ClusterDetectionConfig;
import umich.ms.ims.algos.api.ClusteringAlgo;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.data.impl.Scan;

class ClusterDetectorsTest {
    private static final double STEP = Constants.MASS_C12_C13_DIFF;

    /**
     * A charge 2 envelope at 500 (3 peaks, and a 4th below the noise), a charge 3 envelope at 800
     * whose second peak is the highest, and a charge 2 series at 650 that dips and then rises.
     */
    private static Scan scan() {
        // Each row is {m/z, abundance}; the peak indices in the assertions are row positions: 0 to
        // 3 at 500, 4 to 6 at 650, 7 to 10 at 800.
        double[][] peaks = {
                {500, 10000}, {500 + STEP / 2, 6300}, {500 + STEP, 1900}, {500 + 1.5 * STEP, 90},
                {650, 9000}, {650 + STEP / 2, 2000}, {650 + STEP, 6000},
                {800, 6700}, {800 + STEP / 3, 10000}, {800 + 2 * STEP / 3, 7400}, {800 + STEP, 3700},
        };
        Scan scan = new Scan(peaks.length);
        scan.scanIndexLo = 1;
        scan.rtLo = 0.01;
        scan.functionNum = 1;
        for (double[] p : peaks) {
            // Every peak has the same drift and a noise of 100, so the drift tolerance never
            // separates peaks and the abundance-90 peak falls below the noise.
            scan.add(p[0], 0.02, 40.1, 4, 40, p[1], 4 * p[1], 25, 100);
        }
        return scan;
    }

    /** Clusters keyed by the m/z of their first peak. */
    private static Map<Double, PeakCluster> detect(ClusteringAlgo algo, int minNumPeaks) throws Exception {
        ClusterDetectionConfig config = new ClusterDetectionConfig();
        config.setClusteringAlgo(algo);
        config.setMinNumPeaks(minNumPeaks);
        Scan scan = scan();
        try (GrouppingContext ctx = new GrouppingContext(2)) {
            List<PeakCluster> clusters = new GroupperLogic(ctx).groupIsotopes(ctx, config, scan, scan);
            Map<Double, PeakCluster> byMz = new TreeMap<>();
            for (PeakCluster pc : clusters) {
                // Keyed by the floored mono m/z, so the lone peak at 650 + STEP (about 651.003)
                // gets key 651, apart from the 650 cluster; the size check below fails if two
                // clusters share a key.
                byMz.put(Math.floor(pc.getMonoMz(scan)), pc);
            }
            assertEquals(clusters.size(), byMz.size());
            return byMz;
        }
    }

    /**
     * largest is a position within the cluster; peakIdxs are scan indices in ascending m/z.
     */
    private static void assertCluster(PeakCluster pc, int charge, int largest, int... peakIdxs) {
        assertEquals(charge, pc.getCharge());
        assertEquals(largest, pc.getIndexOfLargestPeak());
        assertEquals(peakIdxs.length, pc.size());
        for (int i = 0; i < peakIdxs.length; i++) {
            assertEquals(peakIdxs[i], pc.getPeakIdxsInScan().getQuick(i));
        }
    }

    @Test
    void averagineTakesTheRisenPeakAndScoresThatClusterLower() throws Exception {
        Map<Double, PeakCluster> clusters = detect(ClusteringAlgo.AVERAGINE, 1);
        assertEquals(3, clusters.size());
        assertCluster(clusters.get(500.0), 2, 0, 0, 1, 2);
        // Seeded at peak 8, the charge 3 walk takes 7 below and 9, 10 above, so the highest peak
        // sits at position 1.
        assertCluster(clusters.get(800.0), 3, 1, 7, 8, 9, 10);
        assertCluster(clusters.get(650.0), 2, 0, 4, 5, 6);
        // Abundances 9000, 2000, 6000 fit a Poisson envelope poorly, which lowers the cosine
        // score.
        double dipScore = clusters.get(650.0).getScore();
        assertTrue(dipScore < clusters.get(500.0).getScore());
        assertTrue(dipScore < clusters.get(800.0).getScore());
        assertTrue(clusters.get(500.0).getScore() > 0.99);
    }

    @Test
    void convexStopsWhereAbundanceRisesAndSetsNoise() throws Exception {
        Map<Double, PeakCluster> clusters = detect(ClusteringAlgo.CONVEX, 1);
        assertEquals(4, clusters.size());
        assertCluster(clusters.get(500.0), 2, 0, 0, 1, 2);
        assertCluster(clusters.get(800.0), 3, 1, 7, 8, 9, 10);
        // From 9000 the step to 2000 passes (2000 × 100 ≥ 9000), but the step to 6000 is refused
        // as a rise; peak 6, seeded alone, gathers at least two peaks at no charge, so its charge
        // stays Integer.MIN_VALUE.
        assertCluster(clusters.get(650.0), 2, 0, 4, 5);
        // the risen peak is left alone, with its charge unknown
        assertCluster(clusters.get(651.0), Integer.MIN_VALUE, 0, 6);
        // The mean of four noises of 100 each.
        assertEquals(100, clusters.get(800.0).getNoise(), 1e-9);

        // with two peaks at least, the lone peak makes no cluster
        assertEquals(3, detect(ClusteringAlgo.CONVEX, 2).size());
    }

    @Test
    void aBandFailingWithAnErrorStillLetsTheWaitingBandsRunAndFailsTheScan() {
        // one peak per drift unit, so bands of one unit wait for their neighbours' guards
        Scan scan = new Scan(30);
        scan.scanIndexLo = 1;
        scan.functionNum = 1;
        for (int i = 0; i < 30; i++) {
            scan.add(500 + i, 0.02, i, 1, i, 1000, 4000, 25, 100);
        }
        ClusterDetectionConfig config = new ClusterDetectionConfig();
        config.setThreadWorkAreaTimeSpan(1);
        // An Error escapes detect's catch of RuntimeException; the test expects groupIsotopes to
        // end in IllegalStateException all the same.
        config.setAbFetcher((peaks, idx) -> {
            throw new Error("not a clustering exception");
        });
        // Preemptive, so a band waiting forever fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            try (GrouppingContext ctx = new GrouppingContext(2)) {
                assertThrows(IllegalStateException.class,
                        () -> new GroupperLogic(ctx).groupIsotopes(ctx, config, scan, scan));
            }
        });
    }
}
