package motion;

import android.graphics.RectF;

import geometry.ShapeState;

/** Creates, checks and updates {@link ShapeState} objects from start and end values. */
public interface ShapeCalculator {

  /** Creates a new {@link ShapeState} from the given values. */
  ShapeState createShape(
      float startWidth,
      float startHeight,
      float startElevation,
      float endWidth,
      float endHeight,
      float endElevation,
      float progress);

  /** Returns whether the given {@link ShapeState} is valid. */
  boolean isShapeValid(ShapeState shape);

  /** Updates the {@link ShapeState} for the given bounds and elevation. */
  void updateShape(RectF currentBounds, float currentElevation, ShapeState shape);
}
