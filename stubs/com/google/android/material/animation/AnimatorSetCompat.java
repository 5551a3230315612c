/* Stand-in for Material Components' AnimatorSetCompat (an AAR that cannot be reached here): the member motion.AnimatorVisibility uses. */
package com.google.android.material.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import java.util.List;

public final class AnimatorSetCompat {
  private AnimatorSetCompat() {}

  /** Plays all the animators of the list together in the set. */
  public static void playTogether(AnimatorSet animatorSet, List<Animator> items) {
    animatorSet.playTogether(items);
  }
}
