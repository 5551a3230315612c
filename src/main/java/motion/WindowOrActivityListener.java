package motion;

import android.app.Activity;
import android.graphics.Color;
import android.transition.Transition;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.transition.platform.MaterialContainerTransformSharedElementCallback;

import java.lang.ref.Reference;

/**
 * Transition listener that sets or clears the color filter of a {@link Window} background, or
 * finishes an {@link Activity}, depending on its kind.
 */
public final class WindowOrActivityListener extends BaseTransitionListener {

  /**
   * kind 0 sets the window background filter at start and clears it at end. kind 1 only sets it.
   * kind 2 only finishes the activity at end. target must be a Window for 0 and 1, and an Activity
   * for 2.
   */
  public final int kind;
  public final Object target;

  public WindowOrActivityListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onTransitionEnd(Transition transition) {
    switch (kind) {
      case 0:
        Window window = (Window) target;
        // mutate() keeps the filter change on this drawable rather than on others sharing its
        // constant state.
        window.getDecorView().getBackground().mutate().clearColorFilter();
        return;
      case 2:
        Reference ref = MaterialContainerTransformSharedElementCallback.capturedSharedElement;

        // The held view is shown again and capturedSharedElement cleared, so this happens once.
        // If the view was already collected, capturedSharedElement is left set.
        if (ref != null) {
          View originView = (View) ref.get();
          if (originView != null) {
            originView.setAlpha(1f);
            MaterialContainerTransformSharedElementCallback.capturedSharedElement = null;
          }
        }
        Activity activity = (Activity) target;
        activity.finish();
        // Zero animations, so finishing adds no window animation after the transition.
        activity.overridePendingTransition(/* enterAnim= */ 0, /* exitAnim= */ 0);
        return;
      default:
        return;
    }
  }

  @Override
  public void onTransitionStart(Transition transition) {
    switch (kind) {
      case 0:
        Window window = (Window) target;
        // A transparent colour with CLEAR blend mode blanks the background while the transition
        // runs.
        window
            .getDecorView()
            .getBackground()
            .mutate()
            .setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    Color.TRANSPARENT, BlendModeCompat.CLEAR));
        return;
      case 1:
        window = (Window) target;
        window
            .getDecorView()
            .getBackground()
            .mutate()
            .setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    Color.TRANSPARENT, BlendModeCompat.CLEAR));
        return;
      default:
        return;
    }
  }
}
