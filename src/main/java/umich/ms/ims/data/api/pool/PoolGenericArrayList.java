/*
 * Keeps a pool of reusable GenericArrayList instances whose idle entries sit behind soft
 * references, so the garbage collector may reclaim them when memory runs low. Every instance comes
 * from the nested factory, which builds it from one shared defaultSize and calls clear() on it
 * whenever a borrower returns it.
 */
package umich.ms.ims.data.api.pool;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.SoftReferenceObjectPool;

import umich.ms.ims.utils.GenericArrayList;

public class PoolGenericArrayList<T> extends SoftReferenceObjectPool<GenericArrayList<T>> {

    public PoolGenericArrayList(int defaultSize) {
        super(new Factory<>(defaultSize));
    }

    private static class Factory<T> extends BasePooledObjectFactory<GenericArrayList<T>> {
        int defaultSize;
        Factory(int defaultSize) {
            this.defaultSize = defaultSize;
        }

        @Override
        public GenericArrayList<T> create() throws Exception {
            return new GenericArrayList<>(defaultSize);
        }

        @Override
        public PooledObject<GenericArrayList<T>> wrap(GenericArrayList<T> obj) {
            return new DefaultPooledObject<>(obj);
        }

        @Override
        public void passivateObject(PooledObject<GenericArrayList<T>> p) throws Exception {
            // This runs as each returned list goes back to the idle set, before any later borrower
            // receives it.
            p.getObject().clear();
        }
    }
}
