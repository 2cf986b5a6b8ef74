package umich.ms.ims.algos.impl;

import cern.colt.list.tint.IntArrayList;

import umich.ms.ims.Constants;
import umich.ms.ims.data.api.AbundanceFetcher;
import umich.ms.ims.data.api.IScanPeaks;

/**
 * Scores clusters by how well their abundances fit the isotope distribution of averagine
 * (C4.9384 H7.7583 N1.3577 O1.4773 S0.0417, 111.1254 Da) at the cluster's neutral mass,
 * approximated as a Poisson distribution of the extra neutrons.
 */
public class AveragineClusterDetector extends AbstractClusterDetector {
  private static final double AVERAGINE_MASS = 111.1254;
  /**
   * Mean extra neutrons in one averagine unit: each element's count times the abundance of its
   * heavier isotopes, weighted by their mass shift (13C, 2H, 15N, 17O and 18O, 33S and 34S).
   */
  private static final double AVERAGINE_EXTRA_NEUTRONS = 4.9384 * 0.0107 + 7.7583 * 0.000115
      + 1.3577 * 0.00364 + 1.4773 * (0.00038 + 2 * 0.00205) + 0.0417 * (0.0075 + 2 * 0.0425);

  /**
   * Cosine similarity between the observed abundances and the averagine distribution, from 0 to 1.
   */
  @Override
  protected double score(IScanPeaks peaks, AbundanceFetcher abFetcher, IntArrayList members, int z) {
    double neutralMass = (peaks.getMz(members.getQuick(0)) - Constants.MASS_PROTON) * z;
    double lambda = neutralMass / AVERAGINE_MASS * AVERAGINE_EXTRA_NEUTRONS;
    double expected = Math.exp(-lambda);
    double dot = 0, normObserved = 0, normExpected = 0;
    for (int k = 0; k < members.size(); k++) {
      if (k > 0) {
        expected *= lambda / k;
      }
      double observed = abFetcher.fetch(peaks, members.getQuick(k));
      dot += observed * expected;
      normObserved += observed * observed;
      normExpected += expected * expected;
    }
    return dot / Math.sqrt(normObserved * normExpected);
  }
}
