/*
 * Matches one MS1 precursor cluster to MS2 fragment clusters. An R-tree query over the task's MS2
 * points first picks candidates by m/z and by shifted time, then a filter drops them by charge,
 * abundance and time span. A large enough surviving set becomes a PrecursorFragmentGroup appended
 * to task.groups. The task carries every input, receives the output and is itself returned on
 * every path. Each tree entry's value is used as an index into task.ms2clust, so every value must
 * be a valid index there.
 */
package umich.ms.ims.algos.impl;

import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Point;
import com.github.davidmoten.rtree.geometry.Rectangle;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

import umich.ms.ims.algos.api.Ms1Ms2Matcher;
import umich.ms.ims.algos.api.PeakGroupingConfig;
import umich.ms.ims.algos.api.PeakGroupingTask;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.data.impl.PrecursorFragmentGroup;
import umich.ms.ims.out.api.PeakClusterAttrFetcher;

public class SimpleMs1Ms2Matcher implements Ms1Ms2Matcher {
  
  private static final Logger logger = LoggerFactory.getLogger(SimpleMs1Ms2Matcher.class);

  private static final boolean _DEBUG = false;

  @Override
  public PeakGroupingTask match(PeakGroupingTask task) {
    PeakGroupingConfig config = task.config;
    PeakClusterAttrFetcher<Double> timeFetcher = config.tiFetcher;
    PeakClusterAttrFetcher<Double> timeSpanFetcher = config.tiSpanFetcher;
    PeakClusterAttrFetcher<Double> mzFetcher = config.mzFetcher;
    PeakClusterAttrFetcher<Double> abundanceFetcher = config.abFetcher;
    PeakCluster prec = task.precursor;
    IScanPeaks ms1 = task.ms1;
    IScanPeaks ms2 = task.ms2;

    // A non-finite shift would give a non-finite search window, so the task is returned unchanged
    // with no group added.
    if (Double.isNaN(config.timeShift) || Double.isInfinite(config.timeShift)) {
      logger.debug("config.timeShift is NaN or infinite");
      return task;
    }
    logger.debug("config.timeShift is {}", config.timeShift);

    // The precursor time is moved by config.timeShift before the window is built; span, m/z and
    // abundance are read unshifted.
    double precTiVal = timeFetcher.fetch(prec, ms1) + config.timeShift;
    double precTiSpan = timeSpanFetcher.fetch(prec, ms1);
    double precMz = mzFetcher.fetch(prec, ms1);

    int precCharge = prec.getCharge();
    double searchMzLo = 0;
    double searchMzHi;
    // The upper m/z bound scales precursor m/z by charge, e.g. m/z 500 at charge 2 gives 1000; an
    // unknown charge (MIN_VALUE) uses 3x, giving 1500. The lower bound is always 0.
    if (precCharge == Integer.MIN_VALUE) {
      // unknown precursor charge
      searchMzHi = 3*precMz;  // very very rough estimate
    } else {
      searchMzHi = precCharge * precMz;
    }
    double tiWnd = config.timeWindow;
    // The rectangle puts m/z on x and time on y, so the tree's points must use that axis order;
    // time spans plus or minus timeWindow.
    Rectangle searchRect = Geometries.rectangle(searchMzLo, precTiVal - tiWnd, searchMzHi, precTiVal + tiWnd);

    RTree<Integer, Point> ms2tree = task.ms2tree;
    // Example: a precursor span of 10 with timeOverlapMin 0.5 and timeOverlapMax 2 accepts
    // fragment spans from 5 to 20, both ends included.
    double precTiSpanBoundHi = precTiSpan * config.timeOverlapMax;
    double precTiSpanBoundLo = precTiSpan * config.timeOverlapMin;
    double precAb = abundanceFetcher.fetch(prec, ms1);

    List<PeakCluster> ms2clust = task.ms2clust;

    Observable<Entry<Integer,Point>> filtered = ms2tree.search(searchRect).filter(e -> {
      PeakCluster pcMs2 = ms2clust.get(e.value());

      // Only a known-charge precursor rejects unknown-charge fragments, and only when the config
      // disallows it; an unknown-charge precursor accepts any fragment charge.
      if (!config.matchKnownChargeToUnknown && precCharge != Integer.MIN_VALUE) {
        if (pcMs2.getCharge() == Integer.MIN_VALUE) {
          return false;
        }
      }

      double fragAb = abundanceFetcher.fetch(pcMs2, ms2);
      // A fragment with abundance equal to the precursor's passes this check.
      if (!config.matchHigherAbundanceFrags && fragAb > precAb) {
        return false;
      }

      double fragTiSpan = timeSpanFetcher.fetch(pcMs2, ms2);
      if ( fragTiSpan > precTiSpanBoundHi || fragTiSpan < precTiSpanBoundLo) {
        return false;
      }

      return true;
    });

    // toList emits a single list once the search completes, so this blocks until every match is
    // collected; it yields an empty list when none match.
    List<PeakCluster> matched = filtered.map(ip -> ms2clust.get(ip.value())).toList().toBlocking().first();

    // An empty match list never forms a group, even when minFragsPerPrecursor is zero or negative.
    if (!matched.isEmpty() && matched.size() >= config.minFragsPerPrecursor) {
      PrecursorFragmentGroup pfg = new PrecursorFragmentGroup(prec, matched);

      // fill pre-parsed scan info from the MS1 scan
      pfg.setFuncNumber(task.ms1info.getFunctionNum());
      pfg.setScanIndexLo(task.ms1info.getScanIdxLo());
      pfg.setScanIndexSpan(task.ms1info.getScanIdxSpan());
      pfg.setRtLo(task.ms1info.getRtLo());
      pfg.setRtSpan(task.ms1info.getRtSpan());

      task.groups.add(pfg);
    }

    return task;
  }

}
