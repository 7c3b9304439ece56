package Controls.com.torrazo;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.util.GeneralUtils;

/**
 * Container for Control placement values.
 */

public class Placement {
  private float dxValue;   // Placement value for PLACE_DX.
  private float xValue;      // Placement value for PLACE_X.
  private float dyValue;      // Placement value for PLACE_DY.
  private float yValue;     // Placement value for PLACE_Y.
  public Bounds rect;
  
  public Placement(Bounds r) {
    rect = r;
  }
  
  /**
   * Retrieve floating-point placement property associated with place kind value.
   */
  public float getFloat(PlaceKind place) {
    // A null place ends in a NullPointerException from the enum comparison being skipped;
    // unmatched kinds fall through to setFlag(false) and return 0.
    if (place == PlaceKind.PLACE_DX) return dxValue;
    else if (place == PlaceKind.PLACE_X) return xValue;
    else if (place == PlaceKind.PLACE_DY) return dyValue;
    else if (place == PlaceKind.PLACE_Y) return yValue;
    else GeneralUtils.assertTrue(false);
    return 0;
  }

  /**
   * Set floating-point placement property associated with place kind value.
   */
  public void setFloat(PlaceKind place, float value) {
    if (place == PlaceKind.PLACE_DX) dxValue = value;
    else if (place == PlaceKind.PLACE_X) xValue = value;
    else if (place == PlaceKind.PLACE_DY) dyValue = value;
    else if (place == PlaceKind.PLACE_Y) yValue= value;
    else GeneralUtils.assertTrue(false);
 }

  /**
   * Return rect value associated with place kind. When x is true, PLACE_X is taken as 100 minus the rect's X.
   */
  public int getPlacement(PlaceKind place, boolean x) {
    // Reads the integer rect values, not the float fields held by this class; the two sets are
    // never kept in step here.
    int value = 0;
    if (place == PlaceKind.PLACE_DX) 
      value = rect.getWidth();
    else if (place == PlaceKind.PLACE_X) 
      value = (x ? (100 - rect.getX()) : rect.getX());
    else if (place == PlaceKind.PLACE_DY) 
      value = rect.getHeight();
    else if (place == PlaceKind.PLACE_Y) 
      value = rect.getY();
    else
      GeneralUtils.assertTrue(false);
    return value;
  }

  public enum Axis {           // Dimensions for placement properties.
     X,
     Y,
  }
  public enum PlaceKind {
    PLACE_X,    // X placement, in percent
    PLACE_DX,   // Width placement, in percent
    PLACE_Y,    // Y placement, in percent
    PLACE_DY,   // Height placement, in percent
  }
}
