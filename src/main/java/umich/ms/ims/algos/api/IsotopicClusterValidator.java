/*
 * Single-method callback that validates a list of peak clusters, given a GrouppingContext.
 */
package umich.ms.ims.algos.api;

import java.util.List;

import umich.ms.ims.GrouppingContext;
import umich.ms.ims.data.api.PeakCluster;

@FunctionalInterface
public interface IsotopicClusterValidator {
  void validate(GrouppingContext ctx, List<PeakCluster> clusters);
}
