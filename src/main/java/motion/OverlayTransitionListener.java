package motion;

import android.transition.Transition;
import android.view.View;

import com.google.android.material.internal.ViewUtils;
import com.google.android.material.transition.platform.MaterialContainerTransform;

/**
 * Transition listener that adds the container drawable to the overlay of a view at the beginning
 * of the transition and hides the start and end views while it runs. At the end of the transition
 * the views are shown again and the drawable is removed, unless the transform holds at the end.
 */
public final class OverlayTransitionListener extends BaseTransitionListener {

  /**
   * The views and overlay drawable are hidden and added on start, then restored and removed on
   * end; both callbacks rely on all five fields being non-null.
   */
  public final MaterialContainerTransform transform;
  public final View view;
  public final MaterialContainerTransform.TransitionDrawable overlayDrawable;
  public final View startView;
  public final View endView;

  public OverlayTransitionListener(
      MaterialContainerTransform transform,
      View view,
      MaterialContainerTransform.TransitionDrawable overlayDrawable,
      View startView,
      View endView) {
    this.transform = transform;
    this.view = view;
    this.overlayDrawable = overlayDrawable;
    this.startView = startView;
    this.endView = endView;
  }

  @Override
  public void onTransitionEnd(Transition transition) {
    // Removed first, so this listener serves one run of the transform only.
    transform.removeListener(this);
    // Holding at the end, both views stay at alpha 0 and the drawable stays in the overlay.
    if (transform.isHoldAtEnd()) {
      return;
    }

    startView.setAlpha(1);
    endView.setAlpha(1);
    ViewUtils.getOverlay(view).remove(overlayDrawable);
  }

  @Override
  public void onTransitionStart(Transition transition) {
    ViewUtils.getOverlay(view).add(overlayDrawable);
    startView.setAlpha(0);
    endView.setAlpha(0);
  }
}
