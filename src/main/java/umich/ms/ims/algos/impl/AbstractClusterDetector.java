package umich.ms.ims.algos.impl;

import cern.colt.list.tint.IntArrayList;

import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Rectangle;

import java.util.ArrayList;
import java.util.List;

import umich.ms.ims.Constants;
import umich.ms.ims.algos.api.ClusterDetectionConfig;
import umich.ms.ims.algos.api.IsotopicClusterDetector;
import umich.ms.ims.algos.api.PeakClusteringException;
import umich.ms.ims.algos.api.PeakClusteringTask;
import umich.ms.ims.algos.api.RTreeType;
import umich.ms.ims.data.api.AbundanceFetcher;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

/**
 * The isotope walk both detectors share. Seeds are the task's peaks inside its search area, most
 * abundant first. From each seed, for every charge, the walk steps to lower and to higher m/z by one
 * C13-C12 mass difference over the charge, as long as the tree holds an unused peak there that lies
 * within the drift tolerance of the seed. The charge that gathered the most peaks makes the cluster.
 * The peaks of a kept cluster are used no more within the task.
 */
abstract class AbstractClusterDetector implements IsotopicClusterDetector {

  @Override
  public RTreeType treeType() {
    return RTreeType.POINT;
  }

  /**
   * Whether the walk may step from peak {@code from} to the next peak {@code to}, away from the seed.
   */
  protected boolean acceptStep(IScanPeaks peaks, AbundanceFetcher abFetcher, int from, int to) {
    return true;
  }

  /**
   * How well the peaks (ascending m/z) fit an isotopic envelope of charge z, higher is better. NaN
   * when the detector does not score. Among charges that gathered as many peaks, the higher score
   * wins, and with equal or no scores the higher charge, which explains more of the peaks' spacing.
   */
  protected double score(IScanPeaks peaks, AbundanceFetcher abFetcher, IntArrayList members, int z) {
    return Double.NaN;
  }

  /**
   * Called on every cluster made, before it is checked against the minimum number of peaks.
   */
  protected void finish(PeakCluster cluster, IScanPeaks peaks) {
  }

  @Override
  public PeakClusteringTask detect(ClusterDetectionConfig config, PeakClusteringTask task) throws PeakClusteringException {
    try {
      IScanPeaks peaks = task.peaks;
      AbundanceFetcher abFetcher = config.getAbFetcher();
      List<Integer> seeds = search(task, task.searchArea);
      seeds.sort((a, b) -> Double.compare(abFetcher.fetch(peaks, b), abFetcher.fetch(peaks, a)));
      boolean[] used = new boolean[peaks.size()];
      List<PeakCluster> clusters = new ArrayList<>();

      for (int seed : seeds) {
        if (used[seed] || !passesSnr(peaks, abFetcher, seed, config.getDeisotopingSnr().get(0))) {
          continue;
        }
        IntArrayList best = new IntArrayList(new int[] {seed});
        int bestCharge = Integer.MIN_VALUE;
        double bestScore = Double.NaN;
        for (int z = config.getChargeLo(); z <= config.getChargeHi(); z++) {
          IntArrayList members = walk(config, task, used, seed, z);
          if (members.size() < 2 || members.size() < best.size()) {
            continue;
          }
          double score = score(peaks, abFetcher, members, z);
          if (members.size() > best.size() || !(score < bestScore)) {
            best = members;
            bestCharge = z;
            bestScore = score;
          }
        }

        PeakCluster cluster = new PeakCluster(best.size());
        int largest = 0;
        for (int i = 0; i < best.size(); i++) {
          cluster.getPeakIdxsInScan().add(best.getQuick(i));
          if (abFetcher.fetch(peaks, best.getQuick(i)) > abFetcher.fetch(peaks, best.getQuick(largest))) {
            largest = i;
          }
        }
        cluster.setIndexOfLargestPeak(largest);
        cluster.setCharge(bestCharge);
        cluster.setScore(bestScore);
        finish(cluster, peaks);

        if (cluster.size() >= config.getMinNumPeaks()) {
          clusters.add(cluster);
          for (int i = 0; i < best.size(); i++) {
            used[best.getQuick(i)] = true;
          }
        }
      }
      task.clusters = clusters;
      return task;
    } catch (RuntimeException e) {
      throw new PeakClusteringException(e, task);
    }
  }

  /**
   * @return the seed and the peaks found on both sides of it, in ascending m/z
   */
  private IntArrayList walk(ClusterDetectionConfig config, PeakClusteringTask task, boolean[] used, int seed, int z) {
    IScanPeaks peaks = task.peaks;
    AbundanceFetcher abFetcher = config.getAbFetcher();
    double tiApex = peaks.getTiApex(seed);
    double tiTol = config.getIsoTiTol() * peaks.getTiW(seed);
    IntArrayList[] sides = new IntArrayList[Direction.values().length];

    for (Direction dir : Direction.values()) {
      IntArrayList side = new IntArrayList();
      int prev = seed;
      while (true) {
        double mzExpected = peaks.getMz(prev) + dir.sign * Constants.MASS_C12_C13_DIFF / z;
        double mzTol = config.getIsoMzDiff().getTolerance(mzExpected);
        Rectangle area = Geometries.rectangle(mzExpected - mzTol, tiApex - tiTol, mzExpected + mzTol, tiApex + tiTol);
        int next = -1;
        for (int idx : search(task, area)) {
          if (used[idx] || Math.abs(peaks.getMz(idx) - mzExpected) > mzTol
              || Math.abs(peaks.getTiApex(idx) - tiApex) > tiTol
              || !passesSnr(peaks, abFetcher, idx, config.getDeisotopingSnr().get(1))
              || !acceptStep(peaks, abFetcher, prev, idx)) {
            continue;
          }
          if (next < 0 || Math.abs(peaks.getMz(idx) - mzExpected) < Math.abs(peaks.getMz(next) - mzExpected)) {
            next = idx;
          }
        }
        if (next < 0) {
          break;
        }
        side.add(next);
        prev = next;
      }
      sides[dir.index] = side;
    }

    IntArrayList left = sides[Direction.LEFT.index];
    IntArrayList members = new IntArrayList(left.size() + 1 + sides[Direction.RIGHT.index].size());
    for (int i = left.size() - 1; i >= 0; i--) {
      members.add(left.getQuick(i));
    }
    members.add(seed);
    members.addAllOf(sides[Direction.RIGHT.index]);
    return members;
  }

  /**
   * A peak with zero noise always passes.
   */
  private static boolean passesSnr(IScanPeaks peaks, AbundanceFetcher abFetcher, int idx, double snr) {
    double noise = peaks.getNoise(idx);
    return noise == 0 || abFetcher.fetch(peaks, idx) / noise >= snr;
  }

  private static List<Integer> search(PeakClusteringTask task, Rectangle area) {
    return task.treePeaks.getTree().search(area).map(e -> e.value()).toList().toBlocking().single();
  }
}
