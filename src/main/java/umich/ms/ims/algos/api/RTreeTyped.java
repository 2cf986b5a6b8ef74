/*
 * Pairs an RTree with its RTreeType tag and the Class objects of its values and geometry. Code
 * that holds a wildcard type such as RTreeTyped<Integer, ?> can therefore still check the tree's
 * kind and geometry class at run time.
 */
package umich.ms.ims.algos.api;

import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometry;

public class RTreeTyped<T, S extends Geometry> {
  final RTreeType type;
  final RTree<T, S> tree;
  final Class<T> valueType;
  final Class<S> geometryType;

  public RTreeTyped(RTreeType type, RTree<T, S> tree, Class<T> valueType, Class<S> geometryType) {
    this.type = type;
    this.tree = tree;
    this.valueType = valueType;
    this.geometryType = geometryType;
  }

  public RTree<T, S> getTree() {
    return tree;
  }

  public RTreeType getType() {
    return type;
  }

  public Class<T> getValueType() {
    return valueType;
  }

  public Class<S> getGeometryType() {
    return geometryType;
  }
}
