/*
 * Tests BindingRegistry under Robolectric. Adding, listing and removing activities work only on
 * the main thread, and the listed set cannot be changed from outside. applyOnUiThread, called from
 * another thread, posts its work to the main looper. There each added activity's own binding specs
 * run before the specs stored under the null key. offMainThread runs a call on a fresh thread and
 * returns what it threw, which is how the main-thread rule is checked.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import binding.BindingSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityBindingTest {

  /** Runs r on a new thread and returns what it threw, or null. */
  private static Throwable offMainThread(Runnable r) throws InterruptedException {
    // The one-element array carries the throwable out of the lambda, and join makes sure the
    // thread has finished before it is read.
    Throwable[] thrown = new Throwable[1];
    Thread thread = new Thread(() -> {
      try {
        r.run();
      } catch (Throwable t) {
        thrown[0] = t;
      }
    });
    thread.start();
    thread.join();
    return thrown[0];
  }

  @Test
  public void activitySetIsMainThreadOnly() throws Exception {
    BindingRegistry registry = new BindingRegistry(1);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Each of the three calls throws a RuntimeException when made off the main thread.
    assertTrue(offMainThread(() -> registry.add(activity)) instanceof RuntimeException);
    assertTrue(offMainThread(registry::getActivities) instanceof RuntimeException);
    assertTrue(offMainThread(() -> registry.remove(activity)) instanceof RuntimeException);

    registry.add(activity);
    assertEquals(Collections.singleton(activity), registry.getActivities());
    // The returned set rejects changes, so clear throws.
    assertThrows(UnsupportedOperationException.class, () -> registry.getActivities().clear());
    registry.remove(activity);
    assertTrue(registry.getActivities().isEmpty());
  }

  @Test
  public void applyAllBindsTheActivitysSpecsThenTheCommonOnes() throws Exception {
    BindingRegistry registry = new BindingRegistry(1);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    View root = activity.getWindow().getDecorView().getRootView();
    List<String> applied = new ArrayList<>();
    BindingSpec own = view -> applied.add(view == root ? "own" : "other view");
    BindingSpec common = view -> applied.add(view == root ? "common" : "other view");
    ((Map) registry.bindings).put(Activity.class.getCanonicalName(), Collections.singletonList(own));
    ((Map) registry.bindings).put(null, Collections.singletonList(common));
    // The puts above store the own spec under the activity's canonical class name and the common
    // spec under the null key. add then runs on the test thread, which Robolectric makes the main
    // thread.
    registry.add(activity);

    // Off the main thread the work is posted there (ReconnectTask kind 8), and the specs run on it.
    assertNull(offMainThread(registry::applyOnUiThread));
    // Nothing has run yet, because the posted work waits on the main looper.
    assertTrue(applied.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    // The activity's own spec runs before the common one, and both receive the root view.
    assertEquals(List.of("own", "common"), applied);
    // After both specs have run, bindingSet holds two entries.
    assertEquals(2, ((Set) registry.bindingSet).size());
  }
}
