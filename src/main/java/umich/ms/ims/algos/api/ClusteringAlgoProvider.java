/*
 * Single-method factory for an IsotopicClusterDetector, implemented by each ClusteringAlgo
 * constant.
 */
package umich.ms.ims.algos.api;

@FunctionalInterface
public interface ClusteringAlgoProvider {
  IsotopicClusterDetector getInstance();
}
