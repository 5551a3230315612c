/* Stand-in for Material Components' VisibilityAnimatorProvider (an AAR that cannot be reached here): the members motion.AnimatorVisibility calls. */
package com.google.android.material.transition.platform;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

public interface VisibilityAnimatorProvider {
  Animator createAppear(ViewGroup sceneRoot, View view);

  Animator createDisappear(ViewGroup sceneRoot, View view);
}
