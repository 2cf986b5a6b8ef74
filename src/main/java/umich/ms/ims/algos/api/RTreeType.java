/*
 * Tags an R-tree as holding points or areas; detectors report theirs through treeType.
 */
package umich.ms.ims.algos.api;

public enum RTreeType {
  POINT,
  AREA
}
