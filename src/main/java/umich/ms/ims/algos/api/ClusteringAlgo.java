/*
 * Maps each clustering algorithm choice to its detector; each getInstance call builds a new
 * ConvexClusterDetector or AveragineClusterDetector, so no two calls return the same instance.
 */
package umich.ms.ims.algos.api;

import umich.ms.ims.algos.impl.AveragineClusterDetector;
import umich.ms.ims.algos.impl.ConvexClusterDetector;

public enum ClusteringAlgo implements ClusteringAlgoProvider {
  CONVEX {
    @Override
    public IsotopicClusterDetector getInstance() {
      return new ConvexClusterDetector();
    }
  },
  AVERAGINE {
    @Override
    public IsotopicClusterDetector getInstance() {
      return new AveragineClusterDetector();
    }
  }
}
