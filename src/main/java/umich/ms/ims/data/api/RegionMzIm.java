/*
 * Rectangle with m/z on the x axis and im on the y axis.
 */
package umich.ms.ims.data.api;

import java.awt.geom.Rectangle2D;

public class RegionMzIm extends Rectangle2D.Double {

  public RegionMzIm(double mzLo, double mzHi, double imLo, double imHi) {
    // Example: m/z 100 to 200 and im 1 to 3 give width 100 and height 2.
    super(mzLo, imLo, mzHi - mzLo, imHi - imLo);
  }

  public double getMzLo() {
    return getMinX();
  }

  public double getMzHi() {
    return getMaxX();
  }

  public double getImLo() {
    return getMinY();
  }

  public double getImHi() {
    return getMaxY();
  }
}
