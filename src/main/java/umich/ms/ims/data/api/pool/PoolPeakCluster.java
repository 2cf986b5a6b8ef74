/*
 * Keeps a pool of reusable PeakCluster objects whose idle entries are held through soft
 * references, so the garbage collector can drop them when memory is short. The nested factory
 * creates each cluster from one defaultSize and calls clear() on it whenever a borrower returns it
 * to the pool.
 */
package umich.ms.ims.data.api.pool;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.SoftReferenceObjectPool;

import umich.ms.ims.data.api.PeakCluster;

public class PoolPeakCluster extends SoftReferenceObjectPool<PeakCluster> {

    public PoolPeakCluster(int defaultSize) {
        super(new IsotopicClusterFactory(defaultSize));
    }

    private static class IsotopicClusterFactory extends BasePooledObjectFactory<PeakCluster> {
        private int defaultSize;

        private IsotopicClusterFactory(int defaultSize) {
            this.defaultSize = defaultSize;
        }

        @Override
        public PeakCluster create() throws Exception {
            // Every cluster this pool makes gets the same defaultSize, fixed once through the
            // pool's constructor.
            return new PeakCluster(defaultSize);
        }

        @Override
        public PooledObject<PeakCluster> wrap(PeakCluster peakCluster) {
            return new DefaultPooledObject<>(peakCluster);
        }

        @Override
        public void passivateObject(PooledObject<PeakCluster> p) throws Exception {
            p.getObject().clear();
        }

    }
}
