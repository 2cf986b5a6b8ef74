/*
 * Keeps a pool of reusable ArrayLists; idle lists are held through soft references, so the garbage
 * collector may reclaim them under memory pressure. The nested factory builds each list with the
 * given initial capacity and clears it on return, so a borrowed list starts empty.
 */
package umich.ms.ims.data.api.pool;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.SoftReferenceObjectPool;

public class PoolArrayList<T> extends SoftReferenceObjectPool<List<T>> {


    public PoolArrayList(int defaultSize) {
        super(new Factory<T>(defaultSize));
    }

    private static class Factory<T> extends BasePooledObjectFactory<List<T>> {
        private int defaultSize;

        private Factory(int defaultSize) {
            this.defaultSize = defaultSize;
        }

        @Override
        public List<T> create() throws Exception {
            return new ArrayList<T>(defaultSize);
        }

        @Override
        public PooledObject<List<T>> wrap(List<T> list) {
            return new DefaultPooledObject<List<T>>(list);
        }

        @Override
        public void passivateObject(PooledObject<List<T>> p) throws Exception {
            // ArrayList.clear() keeps the enlarged backing array, so a reused list can refill
            // without regrowing.
            p.getObject().clear();
        }
    }
}
