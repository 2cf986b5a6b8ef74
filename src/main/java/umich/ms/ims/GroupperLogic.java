/*
 * Splits one scan's peaks into isotopic clusters in parallel, then matches MS1 clusters to MS2
 * fragment clusters. groupIsotopes indexes the peaks in an R*-tree, cuts the scan's IM range into
 * slices and makes one PeakClusteringTask per slice. submitTasks gives a task to the context's
 * executor only while its guard rectangle stays clear in an AccessTree, and each completion
 * callback frees a guard and calls submitTasks again. A CountDownLatch sized to the task count
 * makes the caller wait for every callback; duplicate clusters from overlapping slices are then
 * dropped. groupPrecursorsToFrags runs one PeakGroupingTask per MS1 cluster with no such
 * exclusion.
 */
package umich.ms.ims;

import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Geometry;
import com.github.davidmoten.rtree.geometry.Point;
import com.github.davidmoten.rtree.geometry.Rectangle;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.ims.algos.api.ClusterDetectionConfig;
import umich.ms.ims.algos.api.ClusteringAlgo;
import umich.ms.ims.algos.api.IsotopicClusterDetector;
import umich.ms.ims.algos.api.PeakClusteringException;
import umich.ms.ims.algos.api.PeakClusteringTask;
import umich.ms.ims.algos.api.PeakGroupingConfig;
import umich.ms.ims.algos.api.PeakGroupingTask;
import umich.ms.ims.algos.api.RTreeType;
import umich.ms.ims.algos.api.RTreeTyped;
import umich.ms.ims.algos.impl.SimpleMs1Ms2Matcher;
import umich.ms.ims.data.api.IScanInfo;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.data.api.RegionMzIm;
import umich.ms.ims.data.impl.PrecursorFragmentGroup;
import umich.ms.ims.options.GroupperOptions;
import umich.ms.ims.utils.GeometryUtils;

public class GroupperLogic
{
    private static Logger logger = LoggerFactory.getLogger(GroupperLogic.class);
    private static final boolean _DEBUG = false;
    /**
     * Fair lock held while a thread frees a guard and scans tasksLeft for tasks to claim. This way
     * the AccessTree and the tasksLeft iteration are handled by one thread at a time.
     */
    private final ReentrantLock lockTaskSubmit = new ReentrantLock(true);
    /**
     * Fair lock that makes completion callbacks do their record-and-resubmit step one at a time. A
     * callback takes it before its nested submitTasks takes lockTaskSubmit, so the two are always
     * acquired in that order.
     */
    private final ReentrantLock lockTaskFinished = new ReentrantLock(true);
    GrouppingContext ctx;

    public GroupperLogic(GrouppingContext ctx)
    {
        this.ctx = ctx;
    }

    /**
     * Builds the peak index, creates the slice tasks, blocks on the latch until every task has
     * reported back, then merges the per-task clusters. Throws IllegalStateException if any task
     * failed. Throws IllegalArgumentException for an empty scan (via calcBoundingBox) or an
     * unsupported tree type. The ctx parameter, not the field, is what tasks and the executor use.
     */
    public List<PeakCluster> groupIsotopes(GrouppingContext ctx, ClusterDetectionConfig config, IScanPeaks peaks, IScanInfo info) throws Exception {
        logger.debug("Started groupIsotopes() for Func {} Scan {} of {} peaks", info.getFunctionNum(), info.getScanIdxLo(), peaks.size());

        ClusteringAlgo clusteringAlgo = config.getClusteringAlgo();
        IsotopicClusterDetector instance = clusteringAlgo.getInstance();
        RTreeType rTreeType = instance.treeType();
        RTreeTyped<Integer, ? extends Geometry> rtree;
        // The detector picks whether peaks are indexed as points or rectangles; either way each
        // entry's value is the peak's index in peaks, so search hits identify peaks by index.
        switch (rTreeType)
        {
            case POINT:
                RTree<Integer, Point> pointTree = RTree.star().create();

                // Each peak becomes a point at (mz, IM apex).
                for (int i = 0; i < peaks.size(); ++i)
                {
                    double mz = peaks.getMz(i);
                    double im = peaks.getTiApex(i);
                    pointTree = pointTree.add(i, Geometries.point(mz, im));
                }
                rtree = new RTreeTyped<Integer, Point>(RTreeType.POINT, pointTree, Integer.class, Point.class);
                break;
            case AREA:
                RTree<Integer, Rectangle> areaTree = RTree.star().create();

                for (int i = 0; i < peaks.size(); i++)
                {
                    double mz = peaks.getMz(i);
                    double imApex = peaks.getTiApex(i);
                    // Half widths, so the rectangle is centred on the apex: mz 500.0 with mzW 0.02
                    // spans 499.99 to 500.01.
                    double mzW = peaks.getMzW(i) / 2.;
                    double imW = peaks.getTiW(i) / 2.;
                    areaTree = areaTree.add(i, Geometries.rectangle(mz - mzW, imApex - imW, mz + mzW, imApex + imW));
                }
                rtree = new RTreeTyped<Integer, Rectangle>(RTreeType.AREA, areaTree, Integer.class, Rectangle.class);
                break;
            default:
                throw new IllegalArgumentException("Only AREA and POINT types supported");
        }
        // The box is built from mz and IM apex values only, so AREA rectangles can reach outside
        // it; the slicing below covers this box.
        RegionMzIm searchArea = calcBoundingBox(peaks);
        double imTol = config.getThreadWorkAreaTimeSpan();

        // Tiny margins widen each slice's search so that peaks lying exactly on a slice border
        // fall into both neighbouring searches; the duplicates this causes are removed during
        // aggregation.
        double imOverlap = 1E-5;
        double mzOverlap = 1E-5;

        // create tasks and put them in a container set
        List<PeakClusteringTask> tasksLeft = Collections.synchronizedList(new LinkedList<>());
        int i = 0;
        double lastTaskImHi;
        // Cuts the IM range into slices of height imTol, from imLo until a slice's top reaches
        // imHi. For example, imLo 10, imHi 12.5 and imTol 1 give [10,11], [11,12] and [12,13]. The
        // do-while always makes at least one task, and imTol must be positive for the loop to end.
        do
        {
            double imLo = searchArea.getImLo() + imTol * i;
            double imHi = searchArea.getImLo() + imTol * (i + 1);
            lastTaskImHi = imHi;
            double mzLo = searchArea.getMzLo() - mzOverlap;
            double mzHi = searchArea.getMzHi() + mzOverlap;
            Rectangle searchRectangle = Geometries.rectangle(mzLo, imLo - imOverlap, mzHi, imHi + imOverlap);
            double searchRectH = Math.abs(imHi - imLo);
            // The guard reaches two slice heights beyond each side, less the overlap. With height
            // 1, slice 0 [0,1] guards [-2+1e-5, 3-1e-5] and slice 5 [5,6] guards [3+1e-5, 8-1e-5],
            // which are disjoint. Slice 4's guard starts at 2+1e-5 and collides with slice 0's.
            // Every guard spans the full mz range, so only slices at least five apart run
            // together.
            double guardImLo = imLo - 2 * searchRectH + imOverlap;
            double guardImHi = imHi + 2 * searchRectH - imOverlap;
            Rectangle guardArea = Geometries.rectangle(mzLo, guardImLo, mzHi, guardImHi);
            // All tasks share the same peaks and R-tree; the slice number serves as the task id.
            PeakClusteringTask task = new PeakClusteringTask(i, ctx, config, peaks, info, rtree, searchRectangle, guardArea);
            tasksLeft.add(task);
            ++i;
        } while (lastTaskImHi < searchArea.getImHi());
        // Taken before submission, because submitTasks removes tasks from tasksLeft as it claims
        // them.
        final int numTasks = tasksLeft.size();
        // Filled by callbacks in completion order, not slice order.
        List<PeakClusteringTask> success = Collections.synchronizedList(new LinkedList<>());

        // executor the tasks get submitted to
        ListeningExecutorService exec = MoreExecutors.listeningDecorator(ctx.getExecutor());

        // create our occupied IM regions tree
        AccessTree<PeakClusteringTask> accessTree = new AccessTree<>();

        // create the latch that controls how many threads have finished
        CountDownLatch latch = new CountDownLatch(numTasks);

        /* --- Submit the tasks --- */
        submitTasks(exec, latch, null, accessTree, success, tasksLeft, config);

        // actually wait for all threads to finish
        latch.await();

        // every task should have completed successfully
        if (success.size() != numTasks)
        {
            // A failed task still counts the latch down but never joins success, so any failure
            // surfaces here once all tasks have reported.
            throw new IllegalStateException("Not all worker threads (deisotoping) were able to finish their job, exiting.");
        }

        // print some results
        int totalClustersFound = 0;
        int totalClustersWithMoreThan1Peak = 0;
        int totalPeaksInClusters = 0;
        // These statistics only feed the logs; a task whose clusters are null counts as zero.
        for (PeakClusteringTask task : success)
        {
            int numFound = task.clusters == null ? 0 : task.clusters.size();
            Map<Integer, Integer> mapPeakCnt2ClusterCount = new HashMap<>();
            if (task.clusters != null)
            {
                for (PeakCluster cluster : task.clusters)
                {
                    totalClustersFound++;
                    int size = cluster.getPeakIdxsInScan().size();
                    totalPeaksInClusters += size;
                    if (size > 1)
                    {
                        totalClustersWithMoreThan1Peak++;
                    }
                    mapPeakCnt2ClusterCount.put(size, mapPeakCnt2ClusterCount.getOrDefault(size, 0) + 1);
                }
            }

            if (numFound > 0)
            {
                logger.debug("Processing successfully completed, task {} area {} found {} clusters {}",
                        task.id, GeometryUtils.rectangleToShortString(task.searchArea), numFound, mapPeakCnt2ClusterCount);
            }
        }
        logger.debug("Finished detecting isotopic clusters for scan Func{}#{}. Total {} clusters ({} with > 1 peak) made of {} peaks ({} peaks input, min {} peaks per cluster).",
                info.getFunctionNum(), info.getScanIdxLo(),
                totalClustersFound, totalClustersWithMoreThan1Peak, totalPeaksInClusters, peaks.size(), config.getMinNumPeaks());

        // there might be clusters that are very near to region edges that are thus detected in multiple areas, picking only unique ones
        logger.debug("Aggregating results for scan Func{}#{}. Total {} clusters ({} with > 1 peak).",
                info.getFunctionNum(), info.getScanIdxLo(),
                totalClustersFound, totalClustersWithMoreThan1Peak);
        // Keeps the first occurrence of each cluster, in completion order. Every candidate is
        // compared through isTheSameAs with all clusters kept so far, so the cost grows with the
        // square of the cluster count.
        ArrayList<PeakCluster> aggregatedClusters = new ArrayList<>(totalClustersFound);
        for (PeakClusteringTask pct : success)
        {
            if (pct.clusters != null && !pct.clusters.isEmpty())
            {
                for (PeakCluster pcToAdd : pct.clusters)
                {
                    boolean sameClusterAlreadyAdded = false;

                    for (PeakCluster pcFromAggregate : aggregatedClusters)
                    {
                        if (pcToAdd.isTheSameAs(pcFromAggregate))
                        {
                            logger.trace("Not adding cluster to aggregate result, a similar cluster is already present (idx0={}, z={})",
                                    pcToAdd.getPeakIdxsInScan().getQuick(0), pcToAdd.getCharge());
                            sameClusterAlreadyAdded = true;
                            break;
                        }
                    }
                    if (!sameClusterAlreadyAdded)
                    {
                        aggregatedClusters.add(pcToAdd);
                    }
                }
            }
        }
        logger.debug("Done aggregating results for scan Func{}#{}. Total {} clusters ({} with > 1 peak).",
                info.getFunctionNum(), info.getScanIdxLo(),
                totalClustersFound, totalClustersWithMoreThan1Peak);

        return aggregatedClusters;
    }

    /**
     * Frees the guard of the task that just ended (toFreeGuard is null on the first call), then
     * walks tasksLeft in list order and claims and submits every task that fits. On the first
     * call, with an empty tree, this claims slices 0, 5, 10 and so on. When the last running task
     * frees its guard the tree is empty again, so the first remaining task is always claimed and
     * the latch eventually reaches zero. Callbacks are attached after lockTaskSubmit is released.
     */
    private void submitTasks(ListeningExecutorService exec, CountDownLatch latch, PeakClusteringTask
            toFreeGuard, AccessTree<PeakClusteringTask> accessTree, List<PeakClusteringTask> success,
                             List<PeakClusteringTask> tasksLeft, ClusterDetectionConfig config)
    {
        // Holds the futures claimed in this pass; LinkedHashMap keeps callback registration in
        // submission order.
        Map<PeakClusteringTask, ListenableFuture<PeakClusteringTask>> listenableFutures = new LinkedHashMap<>();

        lockTaskSubmit.lock();
        try
        {
            logger.trace("Thread [{}] acquired lockTaskSubmit [{}, count={}, queue={}] in submitTasks()",
                    Thread.currentThread().getName(), lockTaskSubmit.toString(),
                    lockTaskSubmit.getHoldCount(), lockTaskSubmit.getQueueLength());

            // free guard area of the last processed task
            if (toFreeGuard != null)
            {
                // Must happen before the scan below, so that tasks blocked only by this guard can
                // be claimed in the same pass; markNotUsed throws if the pair is not in the tree.
                accessTree.markNotUsed(toFreeGuard.guardArea, toFreeGuard);
                logger.trace("Thread [{}] marked task {} area {} as not used (Occupied: {})",
                        Thread.currentThread().getName(), toFreeGuard.id, GeometryUtils.rectangleToShortString(toFreeGuard.guardArea), accessTree.size());
            }

            logger.trace("Thread [{}] submitting the remaining {} tasks", Thread.currentThread().getName(), tasksLeft.size());
            // An explicit iterator lets claimed tasks be removed in place; this iteration relies
            // on lockTaskSubmit, not on the synchronized list's own monitor.
            ListIterator<PeakClusteringTask> it = tasksLeft.listIterator();
            while (it.hasNext())
            {
                PeakClusteringTask task;
                try
                {
                    task = it.next();
                }
                catch (ConcurrentModificationException cme)
                {
                    logger.error("Thread [{}] called .next() on iterator when it was not ready?", Thread.currentThread().getName());
                    throw cme;
                }

                // a task only runs when its guard area does not overlap any running task's guard area
                if (accessTree.markUsed(task.guardArea, task))
                {
                    logger.trace("Thread [{}] marking task {} area {}: Success (Occupied: {})",
                            Thread.currentThread().getName(), task.id, GeometryUtils.rectangleToShortString(task.guardArea), accessTree.size());
                    // A task is removed only once its guard is claimed, so each task is submitted
                    // at most once and unclaimed ones wait for a later pass.
                    it.remove();
                    // Each run gets a detector instance from the configured algorithm and calls
                    // detect on this task; the task it returns becomes the success result.
                    ListenableFuture<PeakClusteringTask> future = exec.submit(
                            () -> config.getClusteringAlgo().getInstance().detect(config, task));
                    listenableFutures.put(task, future);
                }
                else
                {
                    logger.trace("Thread [{}] marking task {} area {}: Fail (Occupied: {})",
                            Thread.currentThread().getName(), task.id, GeometryUtils.rectangleToShortString(task.guardArea), accessTree.size());
                }
            }
        }
        finally
        {
            lockTaskSubmit.unlock();
            logger.trace("Thread [{}] released lockTaskSubmit [{}, count={}, queue={}] in submitTasks()",
                    Thread.currentThread().getName(), lockTaskSubmit.toString(),
                    lockTaskSubmit.getHoldCount(), lockTaskSubmit.getQueueLength());
        }

        // Callbacks run on exec itself, and each one re-enters this method, so tasks are released
        // in waves as earlier ones finish.
        for (PeakClusteringTask task : listenableFutures.keySet())
        {
            Futures.addCallback(listenableFutures.get(task), new FutureCallback<PeakClusteringTask>()
            {
                // Records the result, then frees its guard and submits whatever that unblocks, all
                // while holding lockTaskFinished.
                @Override
                public void onSuccess(PeakClusteringTask result)
                {
                    lockTaskFinished.lock();
                    try
                    {
                        logger.trace("Thread [{}] acquired lockTaskFinished [{}, count={}, queue={}] in onSuccess()",
                                Thread.currentThread().getName(), lockTaskSubmit.toString(),
                                lockTaskSubmit.getHoldCount(), lockTaskSubmit.getQueueLength());

                        logger.trace("Thread [{}] finished processing task {} area {}", Thread.currentThread().getName(), result.id, GeometryUtils.rectangleToShortString(result.guardArea));
                        success.add(result);

                        logger.trace("Thread [{}] tries to submit the remaining {} tasks", Thread.currentThread().getName(), tasksLeft.size());
                        submitTasks(exec, latch, result, accessTree, success, tasksLeft, config);
                    }
                    finally
                    {
                        // Counted down in finally, so the waiting caller is released even if
                        // submitTasks throws, for example from markNotUsed.
                        latch.countDown();
                        lockTaskFinished.unlock();
                        logger.trace("Thread [{}] released lockTaskFinished [{}, count={}, queue={}] in onSuccess()",
                                Thread.currentThread().getName(), lockTaskSubmit.toString(),
                                lockTaskSubmit.getHoldCount(), lockTaskSubmit.getQueueLength());
                    }
                }

                // A failed task never joins success, but its guard is still freed so the slices
                // waiting on it can run.
                @Override
                public void onFailure(Throwable t)
                {
                    lockTaskFinished.lock();
                    try
                    {
                        logger.trace("Thread [{}] acquired lockTaskFinished [{}, count={}, queue={}] in onFailure()",
                                Thread.currentThread().getName(), lockTaskSubmit.toString(),
                                lockTaskSubmit.getHoldCount(), lockTaskSubmit.getQueueLength());

                        // This exception carries its task, and that task's guard is the one to
                        // free.
                        if (t instanceof PeakClusteringException)
                        {
                            PeakClusteringException pce = (PeakClusteringException) t;
                            logger.error("Processing task {} area [{}] failed", pce.getTask().id, GeometryUtils.rectangleToShortString(pce.getTask().guardArea), t);
                            submitTasks(exec, latch, pce.getTask(), accessTree, success, tasksLeft, config);
                        }
                        else
                        {
                            logger.error("Something totally unexpected happened with isotopic clustering", t);
                            // The failed task is known from its future, so only its guard is
                            // freed, and the remaining tasks still get submitted.
                            submitTasks(exec, latch, task, accessTree, success, tasksLeft, config);
                        }
                    }
                    finally
                    {
                        // Exactly one countDown per submitted task, whether it succeeded or
                        // failed, which matches the latch size of numTasks.
                        latch.countDown();
                        lockTaskFinished.unlock();
                        logger.trace("Thread [{}] released lockTaskFinished [{}, count={}, queue={}] in onFailure()",
                                Thread.currentThread().getName(), lockTaskSubmit.toString(),
                                lockTaskSubmit.getHoldCount(), lockTaskSubmit.getQueueLength());
                    }
                }
            }, exec);
        }
    }

    /**
     * Makes one single-peak cluster per peak, in peak order, with that peak marked as the largest;
     * an empty scan gives an empty list.
     */
    public List<PeakCluster> groupIsotopesSinglePeak(IScanPeaks peaks)
    {
        List<PeakCluster> peakClusters = new ArrayList<>(peaks.size());
        for (int i = 0; i < peaks.size(); i++)
        {
            PeakCluster iso = new PeakCluster(1);
            iso.getPeakIdxsInScan().add(i);
            iso.setIndexOfLargestPeak(0);
            peakClusters.add(iso);
        }
        return peakClusters;
    }

    /**
     * Indexes MS2 clusters as points, runs one matching task per MS1 cluster on the context
     * executor, waits for all of them and returns every task's groups joined in completion order.
     * Throws IllegalStateException if any task failed. With no MS1 clusters the latch starts at
     * zero and the result is empty.
     */
    public List<PrecursorFragmentGroup> groupPrecursorsToFrags(GrouppingContext ctx, GroupperOptions opts, PeakGroupingConfig config, List<PeakCluster> ms1clust, List<PeakCluster> ms2clust, IScanPeaks ms1, IScanPeaks ms2, IScanInfo ms1info) throws Exception
    {
        logger.debug("Running groupPrecursorsToFrags()");
        logger.debug("Creating searchable ms2 cluster tree");
        RTree<Integer, Point> ms2tree = RTree.star().create();
        for (int i = 0; i < ms2clust.size(); ++i)
        {
            PeakCluster pc = ms2clust.get(i);
            // getIndexOfLargestPeak is a position inside the cluster, translated here to a peak
            // index in ms2, so each cluster sits at its largest peak's mz and IM apex.
            int idxWithinCluster = pc.getIndexOfLargestPeak();
            int idx = pc.getPeakIdxsInScan().getQuick(idxWithinCluster);
            double mz = ms2.getMz(idx);
            double ti = ms2.getTiApex(idx);
            Point point = Geometries.point(mz, ti);
            // The stored value is the cluster's position in ms2clust, and that list is also handed
            // to each task.
            ms2tree = ms2tree.add(i, point);
        }
        logger.debug("Done creating searchable ms2 cluster tree");
        // create tasks and put them in a container set
        final int numTasks = ms1clust.size();
        CountDownLatch latch = new CountDownLatch(numTasks);
        // Unlike groupIsotopes, there are no guard areas: every task is submitted at once and runs
        // as soon as a thread is free.
        List<PeakGroupingTask> tasksLeft = Collections.synchronizedList(new ArrayList<>(numTasks));
        List<PeakGroupingTask> success = Collections.synchronizedList(new ArrayList<>(numTasks));
        ListeningExecutorService exec = MoreExecutors.listeningDecorator(ctx.getExecutor());
        SimpleMs1Ms2Matcher matcher = new SimpleMs1Ms2Matcher();
        for (int i = 0; i < numTasks; i++)
        {
            PeakCluster precursor = ms1clust.get(i);
            PeakGroupingTask task = new PeakGroupingTask(i, ctx, config, precursor, ms1, ms2, ms1info, ms2clust, ms2tree);
            tasksLeft.add(task);
        }
        // submit all tasks to the executor
        logger.debug("Submitting precursor-fragment grouping tasks");
        for (PeakGroupingTask task : tasksLeft)
        {
            ListenableFuture<PeakGroupingTask> future = exec.submit(
                    () -> matcher.match(task));
            Futures.addCallback(future, new FutureCallback<PeakGroupingTask>()
            {
                @Override
                public synchronized void onSuccess(PeakGroupingTask result)
                {
                    // success is a synchronized list, so callbacks on different threads can append
                    // to it.
                    success.add(result);
                    latch.countDown();
                }

                @Override
                public synchronized void onFailure(Throwable t)
                {
                    logger.error("Something went wrong with precursor/fragment grouping", t);
                    // Failures count down without adding to success, so the size check below
                    // catches them.
                    latch.countDown();
                }
            }, exec);
        }
        logger.debug("Done submitting precursor-fragment grouping tasks, waiting for tasks to finish");
        // actually wait for all threads to finish
        latch.await();
        logger.debug("All precursor-fragment grouping tasks finished");

        // All submitted threads finished
        if (success.size() != numTasks)
        {
            logger.warn("Not all MS1/MS2 grouping tasks completed successfully.");
            throw new IllegalStateException("Not all worker threads (precursor fragment grouping) were able to finish their job, exiting.");
        }

        // The output list is sized from the per-task group counts before copying.
        int totalGroups = success.stream().mapToInt(task -> task.groups.size()).sum();
        List<PrecursorFragmentGroup> groups = new ArrayList<>(totalGroups);
        for (PeakGroupingTask task : success)
        {
            groups.addAll(task.groups);
        }

        return groups;
    }

    /**
     * Returns the smallest mz/IM box containing every peak apex, seeded from peak 0 and grown
     * through RegionMzIm.add; throws on a null or empty scan.
     */
    private RegionMzIm calcBoundingBox(IScanPeaks scanPeaks)
    {
        if (scanPeaks == null || scanPeaks.size() == 0)
        {
            throw new IllegalArgumentException("Scan must be non-null and have at least one peak in it.");
        }
        RegionMzIm r = new RegionMzIm(scanPeaks.getMz(0), scanPeaks.getMz(0), scanPeaks.getTiApex(0), scanPeaks.getTiApex(0));
        for (int i = 1; i < scanPeaks.size(); i++)
        {
            r.add(scanPeaks.getMz(i), scanPeaks.getTiApex(i));
        }
        return r;
    }
}
