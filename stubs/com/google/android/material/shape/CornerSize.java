/* Stand-in for Material Components' CornerSize (an AAR that cannot be reached here): the member motion.RelativeCornerSizeOperator uses. */
package com.google.android.material.shape;

import android.graphics.RectF;

public interface CornerSize {
  /** The corner size in pixels for the given bounds. */
  float getCornerSize(RectF bounds);
}
