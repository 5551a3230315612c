/*
 * Base Visibility transition that builds its animation from a required primary provider and an
 * optional secondary one. createAnimatorSet asks each provider for an appear or disappear
 * animator, depending on the flag, skips any null result, and plays the rest together in one
 * AnimatorSet.
 */
package motion;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.animation.AnimatorSetCompat;
import com.google.android.material.transition.platform.VisibilityAnimatorProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class AnimatorVisibility extends Visibility {

  @NonNull
  public final VisibilityAnimatorProvider primaryProvider;

  @Nullable
  public VisibilityAnimatorProvider secondaryProvider;

  public AnimatorVisibility(
      @NonNull VisibilityAnimatorProvider primaryProvider,
      @Nullable VisibilityAnimatorProvider secondaryProvider) {
    this.primaryProvider = primaryProvider;
    this.secondaryProvider = secondaryProvider;
    // Fast-out-slow-in is only the default. A later setInterpolator call replaces it.
    setInterpolator(AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR);
  }

  public final AnimatorSet createAnimatorSet(ViewGroup sceneRoot, View view, boolean appearing) {
    AnimatorSet set = new AnimatorSet();
    final List<Animator> animators = new ArrayList<>();

    // A provider may return null, for example when it has nothing to animate for this view, and
    // such a result is left out.
    Animator primaryAnimator =
        appearing
            ? primaryProvider.createAppear(sceneRoot, view)
            : primaryProvider.createDisappear(sceneRoot, view);
    if (primaryAnimator != null) {
      animators.add(primaryAnimator);
    }
    // secondaryProvider is a mutable field read on each call, so changing it affects the next set
    // built.
    if (secondaryProvider != null) {
      Animator secondaryAnimator =
          appearing
              ? secondaryProvider.createAppear(sceneRoot, view)
              : secondaryProvider.createDisappear(sceneRoot, view);
      if (secondaryAnimator != null) {
        animators.add(secondaryAnimator);
      }
    }

    // With both animators null the list is empty, and the returned set has nothing to play.
    AnimatorSetCompat.playTogether(set, animators);
    return set;
  }

  @NonNull
  public VisibilityAnimatorProvider getPrimaryAnimatorProvider() {
    return primaryProvider;
  }
}
