/* Stand-in for Material Components' MaterialContainerTransformSharedElementCallback (an AAR that cannot be reached here): its captured shared element. */
package com.google.android.material.transition.platform;

import android.app.SharedElementCallback;
import android.view.View;
import java.lang.ref.WeakReference;

public class MaterialContainerTransformSharedElementCallback extends SharedElementCallback {
  /** The view the shared element came from, hidden while the transition runs. */
  public static WeakReference<View> capturedSharedElement;
}
