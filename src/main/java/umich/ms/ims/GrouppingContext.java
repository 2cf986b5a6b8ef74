package umich.ms.ims;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There should be only one instance per some chunk of work since we reuse
 * the common executor service within the class
 */
public class GrouppingContext implements AutoCloseable
{
    private static final Logger logger = LoggerFactory.getLogger(GrouppingContext.class);
    private final ExecutorService executor;
    private final int numThreads;

    private static final int EXECUTOR_TERMINATION_TIMEOUT_VALUE = 5;
    private static final TimeUnit EXECUTOR_TERMINATION_TIMEOUT_UNIT = TimeUnit.SECONDS;

    /**
     * null means one thread per available processor. Other values are clamped to [1, processors],
     * so 0 becomes 1, and 64 on an 8-processor host becomes 8.
     */
    public GrouppingContext(Integer numThreads)
    {
        int processors = Runtime.getRuntime().availableProcessors();
        // some additional checks against possible user mistakes
        this.numThreads = numThreads == null ? processors :
                Math.max(Math.min(numThreads, processors), 1);

        executor = Executors.newFixedThreadPool(this.numThreads);
    }

    @Override
    public void close() throws Exception
    {
        // Seems like it is ok to call this if GrouppingContext was already closed
        // Just in case check for this
        if (executor.isTerminated())
        {
            return;
        }

        // according to the javadoc:
        // "Initiates an orderly shutdown in which previously submitted tasks are executed,
        // but no new tasks will be accepted."
        if (!executor.isShutdown())
        {
            executor.shutdown();
        }

        // With the previous call to .shutdown() all executors should have finished their jobs
        // But for any case check with some predefined (hardcoded) timeout
        if (!executor.awaitTermination(EXECUTOR_TERMINATION_TIMEOUT_VALUE, EXECUTOR_TERMINATION_TIMEOUT_UNIT))
        {
            logger.error("Could not terminate the executor in {} {}",
                    EXECUTOR_TERMINATION_TIMEOUT_VALUE, EXECUTOR_TERMINATION_TIMEOUT_UNIT);
            throw new IllegalStateException("Couldn't terminate executor.");
        }
    }

    public int getNumThreads()
    {
        return numThreads;
    }

    public ExecutorService getExecutor()
    {
        return this.executor;
    }
}
