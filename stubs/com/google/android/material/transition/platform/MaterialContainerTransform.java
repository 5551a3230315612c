/* Stand-in for Material Components' MaterialContainerTransform (an AAR that cannot be reached here): the hold-at-end flag that motion.OverlayTransitionListener reads, and the container drawable it adds to the overlay. */
package com.google.android.material.transition.platform;

import android.graphics.drawable.ColorDrawable;
import android.transition.Transition;
import android.transition.TransitionValues;

public class MaterialContainerTransform extends Transition {
  /** Hold at end: the views stay hidden and the drawable stays in the overlay after the transition. */
  private boolean holdAtEnd;

  public boolean isHoldAtEnd() {
    return holdAtEnd;
  }

  public void setHoldAtEnd(boolean holdAtEnd) {
    this.holdAtEnd = holdAtEnd;
  }

  @Override
  public void captureStartValues(TransitionValues transitionValues) {}

  @Override
  public void captureEndValues(TransitionValues transitionValues) {}

  /** The drawable the transform draws its container with; here it fills its bounds with one colour. */
  public static class TransitionDrawable extends ColorDrawable {
    public TransitionDrawable(int color) {
      super(color);
    }
  }
}
