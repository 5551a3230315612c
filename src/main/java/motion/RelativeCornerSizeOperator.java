/*
 * Converts any corner size into a RelativeCornerSize measured against the height of bounds, so the
 * corner scales with the shape's height. Sizes that are already relative pass through unchanged.
 */
package motion;

import android.graphics.RectF;

import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

public final class RelativeCornerSizeOperator implements ShapeAppearanceModel.CornerSizeUnaryOperator {

  public final RectF bounds;

  public RelativeCornerSizeOperator(RectF bounds) {
    this.bounds = bounds;
  }

  @Override
  public final CornerSize apply(CornerSize cornerSize) {
    if (cornerSize instanceof RelativeCornerSize) {
      return cornerSize;
    }
    // A corner of 12 on bounds 48 high becomes the fraction 12 / 48 = 0.25.
    return new RelativeCornerSize(cornerSize.getCornerSize(bounds) / bounds.height());
  }
}
