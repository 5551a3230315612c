/* Stand-in for Material Components' AnimationUtils (an AAR that cannot be reached here): the member motion.AnimatorVisibility uses. */
package com.google.android.material.animation;

import android.animation.TimeInterpolator;
import android.view.animation.PathInterpolator;

public final class AnimationUtils {
  public static final TimeInterpolator FAST_OUT_SLOW_IN_INTERPOLATOR =
      new PathInterpolator(0.4f, 0f, 0.2f, 1f);

  private AnimationUtils() {}
}
