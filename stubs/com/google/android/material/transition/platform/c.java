/* Stand-in for Material Components' container-transform drawable (an AAR that cannot be reached here), under the name motion.OverlayTransitionListener uses: a drawable that fills its bounds with one colour. */
package com.google.android.material.transition.platform;

import android.graphics.drawable.ColorDrawable;

public class c extends ColorDrawable {
  public c(int color) {
    super(color);
  }
}
