/*
 * Detects clusters for a task under a config and reports its RTreeType.
 */
package umich.ms.ims.algos.api;

public interface IsotopicClusterDetector {
  PeakClusteringTask detect(ClusterDetectionConfig config, PeakClusteringTask task) throws PeakClusteringException;
  RTreeType treeType();
}
