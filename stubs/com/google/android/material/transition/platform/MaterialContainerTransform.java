/* Stand-in for Material Components' MaterialContainerTransform (an AAR that cannot be reached here): the hold-at-end flag b that motion.OverlayTransitionListener reads. */
package com.google.android.material.transition.platform;

import android.transition.Transition;
import android.transition.TransitionValues;

public class MaterialContainerTransform extends Transition {
  /** Hold at end: the views stay hidden and the drawable stays in the overlay after the transition. */
  public boolean b;

  @Override
  public void captureStartValues(TransitionValues transitionValues) {}

  @Override
  public void captureEndValues(TransitionValues transitionValues) {}
}
