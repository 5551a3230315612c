/* Stand-in for Material Components' ViewUtils (an AAR that cannot be reached here): the member motion.OverlayTransitionListener uses. */
package com.google.android.material.internal;

import android.view.View;
import android.view.ViewOverlay;

public final class ViewUtils {
  private ViewUtils() {}

  /** The overlay of the view, or null for no view. */
  public static ViewOverlay getOverlay(View view) {
    return view == null ? null : view.getOverlay();
  }
}
