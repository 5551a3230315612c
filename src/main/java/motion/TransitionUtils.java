package motion;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

import com.brivono.fs.trframework.MathUtil;

/** Container for helper methods used for transition handling. */
public abstract class TransitionUtils {

  public static final RectF tempRect = new RectF();

  /**
   * Traverses to the root of the given {@link View} starting with the given {@link View} itself,
   * looking for the {@link View} whose id matches the given {@code ancestorId}.
   *
   * @param ancestorId An {@code int} value representing the ancestor id.
   * @param toCheck A {@link View} whose ancestors we want to check for one whose id matches the
   *     given {@code ancestorId}.
   * @return The {@link View} whose id matches the given {@code ancestorId} if one can be found.
   * @throws IllegalArgumentException if no view on the way to the root has the given {@code
   *     ancestorId}.
   */
  public static View findAncestorById(int ancestorId, View toCheck) {
    // Resolved before the walk because toCheck is null once the loop ends. It throws
    // Resources.NotFoundException for an id that is not a resource.
    final String ancestorName = toCheck.getResources().getResourceName(ancestorId);
    while (toCheck != null) {
      if (toCheck.getId() == ancestorId) {
        return toCheck;
      }
      ViewParent parent = toCheck.getParent();
      // The walk stops at the first parent that is not a View, such as the top of the hierarchy.
      toCheck = parent instanceof View ? (View) parent : null;
    }
    throw new IllegalArgumentException(
        ancestorName + " is not a valid ancestor");
  }

  /**
   * Bounds in screen coordinates: a 100x40 view at screen (10, 20) gives (10, 20, 110, 60).
   */
  public static RectF getScreenBounds(View view) {
    int[] loc = new int[2];
    view.getLocationOnScreen(loc);

    int left = loc[0];
    int top = loc[1];
    int right = left + view.getWidth();
    int bottom = top + view.getHeight();

    return new RectF(left, top, right, bottom);
  }

  /**
   * Interpolates between {@code startValue} and {@code endValue} while {@code fraction} moves from
   * {@code startFraction} to {@code endFraction}; outside that range the nearer end value is used.
   */
  public static float lerp(
      float startValue, float endValue, float startFraction, float endFraction, float fraction) {
    // A fraction exactly at startFraction or endFraction still goes through the interpolation
    // below.
    if (fraction < startFraction) {
      return startValue;
    }
    if (fraction > endFraction) {
      return endValue;
    }
    float elapsedFraction = fraction - startFraction;
    float totalDuration = endFraction - startFraction;
    // With fractions 0.2 to 0.6 and fraction 0.4, the ratio passed is 0.2 / 0.4 = 0.5.
    return MathUtil.interpolate(endValue, startValue, elapsedFraction / totalDuration, startValue);
  }

  /**
   * Same rule as lerp, but endValue comes after the fractions here. The cast truncates toward
   * zero.
   */
  public static int lerpInt(
      int startValue, float startFraction, float endFraction, int endValue, float fraction) {
    if (fraction < startFraction) {
      return startValue;
    }
    if (fraction > endFraction) {
      return endValue;
    }
    float elapsedFraction = fraction - startFraction;
    float totalDuration = endFraction - startFraction;
    return (int) MathUtil.interpolate(endValue, startValue, elapsedFraction / totalDuration, startValue);
  }
}
