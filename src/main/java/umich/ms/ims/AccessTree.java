/*
 * Tracks claimed rectangles, each tagged with its owner, in an immutable R*-tree that is swapped
 * for a new tree on every change. markUsed claims a rectangle only when no claimed rectangle
 * intersects it. markNotUsed must remove exactly that owner/rectangle pair or it throws. The class
 * takes no locks, so callers must keep calls from overlapping.
 */
package umich.ms.ims;

import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Rectangle;

public class AccessTree<T>
{
    private RTree<T, Rectangle> tree;

    public AccessTree()
    {
        this.init();
    }

    public boolean markUsed(Rectangle rectangle, T user)
    {
        // Any stored rectangle that intersects the request blocks it, whoever owns it, including
        // user itself.
        Integer countUsed = tree.search(rectangle).count().toBlocking().first();
        if (countUsed > 0)
        {
            return false;
        }
        tree = tree.add(user, rectangle);
        return true;
    }

    public void markNotUsed(Rectangle rectangle, T user)
    {
        int sizeBefore = tree.size();
        tree = tree.delete(user, rectangle, true);
        int sizeAfter = tree.size();
        int sizeDiff = sizeAfter - sizeBefore;
        // Exactly one entry must disappear; deleting an absent pair, or removing any other count,
        // raises IllegalStateException.
        if (sizeBefore != 0 && sizeDiff != -1)
        {
            if (sizeDiff == 0)
            {
                throw new IllegalStateException("Nothing deleted from the AccessTree.");
            }
            else
            {
                throw new IllegalStateException("Size of the AccessTree was non-zero and did not decrease by one after markNotUsed() call. Size changed by " + sizeDiff + ". Possible concurrent modification.");
            }
        }
        else if (sizeBefore == 0)
        {
            throw new IllegalStateException("Trying to delete from empty tree.");
        }
    }

    public int size()
    {
        return tree.size();
    }

    private void init()
    {
        tree = RTree.star().create();
    }

    public void clear()
    {
        this.init();
    }
}
