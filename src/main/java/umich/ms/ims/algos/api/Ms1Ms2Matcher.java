/*
 * Single-method contract that takes a PeakGroupingTask and returns a PeakGroupingTask.
 */
package umich.ms.ims.algos.api;

public interface Ms1Ms2Matcher {
  PeakGroupingTask match(PeakGroupingTask task);
}
