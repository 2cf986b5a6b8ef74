/*
 * Keeps a pool of reusable Colt IntArrayList objects; idle lists are held through soft references
 * and may be reclaimed by the garbage collector under memory pressure. The nested factory creates
 * each list with the configured initial capacity and clears it as it is returned to the pool.
 */
package umich.ms.ims.data.api.pool;

import cern.colt.list.tint.IntArrayList;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.SoftReferenceObjectPool;

public class PoolIntArrayList extends SoftReferenceObjectPool<IntArrayList> {

    public PoolIntArrayList(int defaultSize) {
        super(new Factory(defaultSize));
    }

    private static class Factory extends BasePooledObjectFactory<IntArrayList> {
        private int defaultSize;
        private Factory(int defaultSize) {
            this.defaultSize = defaultSize;
        }

        @Override
        public IntArrayList create() throws Exception {
            // The argument is the initial capacity, not a length, so a new list holds no values.
            return new IntArrayList(defaultSize);
        }

        @Override
        public PooledObject<IntArrayList> wrap(IntArrayList obj) {
            return new DefaultPooledObject<>(obj);
        }

        @Override
        public void passivateObject(PooledObject<IntArrayList> p) throws Exception {
            p.getObject().clear();
        }
    }
}
