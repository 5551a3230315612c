/*
 * Checks the motion helpers under Robolectric. TransitionUtils must interpolate within a fraction
 * window, measure view bounds and find ancestors by id. RelativeCornerSizeOperator must turn
 * absolute corner sizes into sizes relative to a bounds height, and AnimatorVisibility must
 * combine the animators of two providers. OverlayTransitionListener must hide the start and end
 * views while a container transform runs, and WindowOrActivityListener's kinds 0, 1 and 2 must set
 * or clear a window background color filter, or restore a captured view and finish the activity.
 */
package motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.transition.platform.MaterialContainerTransform;
import com.google.android.material.transition.platform.MaterialContainerTransformSharedElementCallback;
import com.google.android.material.transition.platform.VisibilityAnimatorProvider;
import java.lang.ref.WeakReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {

  @Test
  public void lerpFollowsTheFractionWindow() {
    // The arguments are start 10, end 20, window 0.2 to 0.6 and fraction 0.4. The fraction sits
    // halfway through the window, (0.4 - 0.2) / (0.6 - 0.2) = 0.5, so the result is 15.
    assertEquals(15f, TransitionUtils.lerp(10f, 20f, 0.2f, 0.6f, 0.4f), 1e-4f);
    // Fractions before the window give exactly the start value, and fractions after it give
    // exactly the end value.
    assertEquals(10f, TransitionUtils.lerp(10f, 20f, 0.2f, 0.6f, 0.1f), 0f);
    assertEquals(20f, TransitionUtils.lerp(10f, 20f, 0.2f, 0.6f, 0.9f), 0f);
    // The arguments are start 10, window 0 to 1, end 20 and fraction 0.75. The exact value 17.5
    // comes back as 17, not 18.
    assertEquals(17, TransitionUtils.lerpInt(10, 0f, 1f, 20, 0.75f));
    // With the window ending at 0.5, a fraction of 0.75 is past it and gives the end value 20.
    assertEquals(20, TransitionUtils.lerpInt(10, 0f, 0.5f, 20, 0.75f));
  }

  @Test
  public void viewGeometryHelpers() {
    FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
    root.setId(android.R.id.text1);
    View child = new View(root.getContext());
    root.addView(child);
    child.layout(0, 0, 100, 40);
    RectF bounds = TransitionUtils.getScreenBounds(child);
    // The root is not attached to any window, so the child's screen bounds equal its layout
    // rectangle.
    assertEquals(new RectF(0, 0, 100, 40), bounds);

    assertSame(root, TransitionUtils.findAncestorById(android.R.id.text1, child));
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> TransitionUtils.findAncestorById(android.R.id.text2, child));
    // The message ends with the id's resource name, not its number.
    assertTrue(e.getMessage().endsWith("text2 is not a valid ancestor"));
  }

  @Test
  public void cornerSizesBecomeRelativeToTheBoundsHeight() {
    RelativeCornerSizeOperator op = new RelativeCornerSizeOperator(new RectF(0, 0, 100, 48));
    CornerSize relative = op.apply(new AbsoluteCornerSize(12));
    // The bounds height is 48, so an absolute 12 becomes 12 / 48 = 0.25 of the height.
    assertEquals(0.25f, ((RelativeCornerSize) relative).getRelativePercent(), 1e-6f);
    // A size that is already relative is returned unchanged, as the same instance.
    assertSame(relative, op.apply(relative));
  }

  @Test
  public void animatorSetPlaysBothProvidersAndSkipsNulls() {
    // This provider animates only the appearance; its createDisappear returns null.
    VisibilityAnimatorProvider fade = new VisibilityAnimatorProvider() {
      @Override public Animator createAppear(ViewGroup root, View view) { return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f); }
      @Override public Animator createDisappear(ViewGroup root, View view) { return null; }
    };
    AnimatorVisibility both = new AnimatorVisibility(fade, fade) {};
    View view = new View(RuntimeEnvironment.getApplication());
    AnimatorSet appear = both.createAnimatorSet(null, view, true);
    // Both providers contribute an animator when appearing, so the set holds two.
    assertEquals(2, appear.getChildAnimations().size());
    // Disappearing yields two nulls, and nulls are left out of the set rather than added.
    assertEquals(0, both.createAnimatorSet(null, view, false).getChildAnimations().size());
    // A null second provider is skipped, leaving only the first provider's animator.
    assertEquals(1, new AnimatorVisibility(fade, null) {}.createAnimatorSet(null, view, true).getChildAnimations().size());
  }

  @Test
  public void overlayListenerHidesViewsWhileTheTransformRuns() {
    FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
    View start = new View(root.getContext());
    View end = new View(root.getContext());
    MaterialContainerTransform.TransitionDrawable drawable = new MaterialContainerTransform.TransitionDrawable(Color.RED);
    MaterialContainerTransform transform = new MaterialContainerTransform();
    OverlayTransitionListener listener = new OverlayTransitionListener(transform, root, drawable, start, end);
    transform.addListener(listener);

    listener.onTransitionStart(transform);
    // While the transform runs the real views are hidden, with alpha 0, so only the drawable in
    // the overlay is seen.
    assertEquals(0f, start.getAlpha(), 0f);
    assertEquals(0f, end.getAlpha(), 0f);
    listener.onTransitionEnd(transform);
    // Ending the transform restores both views to full alpha.
    assertEquals(1f, start.getAlpha(), 0f);
    assertEquals(1f, end.getAlpha(), 0f);

    transform.setHoldAtEnd(true);
    listener.onTransitionStart(transform);
    listener.onTransitionEnd(transform);
    // With hold-at-end set, the end of the transform leaves the start view hidden.
    assertEquals(0f, start.getAlpha(), 0f);
  }

  @Test
  public void windowListenerKinds() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Window window = activity.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    // The filters are checked on the decor view's background, the drawable set just above.
    Drawable background = window.getDecorView().getBackground();

    // Kind 1 adds a color filter to the background when the transition starts.
    new WindowOrActivityListener(window, 1).onTransitionStart(null);
    assertNotNull(background.getColorFilter());
    WindowOrActivityListener kind0 = new WindowOrActivityListener(window, 0);
    // Kind 0 clears the filter at the end and sets one again at the start.
    kind0.onTransitionEnd(null);
    assertNull(background.getColorFilter());
    kind0.onTransitionStart(null);
    assertNotNull(background.getColorFilter());

    View origin = new View(activity);
    origin.setAlpha(0f);
    // Kind 2 reads the shared element that was captured through this static weak reference.
    MaterialContainerTransformSharedElementCallback.capturedSharedElement = new WeakReference<>(origin);
    // When the transition ends, kind 2 restores that view's alpha, clears the static reference and
    // finishes the activity.
    new WindowOrActivityListener(activity, 2).onTransitionEnd(null);
    assertEquals(1f, origin.getAlpha(), 0f);
    assertNull(MaterialContainerTransformSharedElementCallback.capturedSharedElement);
    assertTrue(activity.isFinishing());
  }
}
