/*
 * Drives each json helper once on made-up input and prints what it produced. Its steps cover
 * hand-built generic type values compared with Gson's own, a skipping DelegatingTypeAdapter,
 * construction without constructors, and six nodes folded into a balanced tree through NodeMap,
 * ValueIterator and RankedNodeQueue. The last steps cover a kind 2 seed, a kind 6 Argon2
 * permutation, kind 1 bindings applied to an activity, and the kind 5 toString. The kind 1 step
 * only prints its spec after the main looper is idled, so run must execute where Robolectric's
 * main looper can be driven.
 */
package json;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Looper;
import binding.BindingSpec;
import com.evrivo.developmentkit.SeedWorker;
import com.google.gson.Gson;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import crypto.Argon2Block;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;

/** Runs each json job on made-up input and prints one line per job (under Robolectric, on the main thread). */
public class JsonExample {
  /**
   * Its constructor ignores the argument, and made without any constructor its name field is not
   * given "front" (compare NoDefault in GsonAdaptersTest), so the printed name shows which way the
   * object was made.
   */
  static class Door {
    String name = "front";

    Door(String name) {}
  }

  public static void run() throws Exception {
    // Builds Map<String, ? extends Number> by hand: the wildcard has the single upper bound Number
    // and no lower bounds.
    Type map = new ParameterizedTypeImpl(null, Map.class, String.class,
        new WildcardTypeImpl(new Type[] {Number.class}, new Type[0]));
    // The printed value is the array type built around the map, while the equality check compares
    // only the map type with the one Gson reads from the TypeToken.
    System.out.println("type value: " + new GenericArrayTypeImpl(map) + ", equals Gson's: "
        + new TypeToken<Map<String, ? extends Number>>() {}.getType().equals(map));

    Gson gson = new Gson();
    // Both flags true make this adapter skip on read and on write, so the line below prints null
    // for both.
    DelegatingTypeAdapter skip = new DelegatingTypeAdapter(gson.excluder(), true, true, gson, TypeToken.get(Integer.class));
    JsonReader reader = new JsonReader(new StringReader("{\"a\":1}"));
    StringWriter out = new StringWriter();
    skip.write(new JsonWriter(out), 5);
    System.out.println("excluded field: read " + skip.read(reader) + ", written " + out);

    // Door has no no-args constructor, so this relies on BindingRegistry allocating the object
    // without calling one.
    Object door = new BindingRegistry(new ConstructorConstructor(Collections.emptyMap()), Door.class, Door.class).construct();
    System.out.println("made without a constructor: name = " + ((Door) door).name + "; from a creator: "
        + new InstanceCreatorConstructor(t -> "made for " + t, Door.class, 0).construct());

    NodeMap nodes = new NodeMap();
    // Keys 0 to 5 arrive already sorted, each with value "v" plus its key.
    for (int i = 0; i < 6; i++) nodes.append(new TreeNode(i, "v" + i));
    RankedNodeQueue queue = new RankedNodeQueue(6);
    // The one-argument ValueIterator yields the nodes themselves, which the queue folds into one
    // tree.
    for (ValueIterator it = new ValueIterator(nodes); it.hasNext(); ) queue.insert((TreeNode) it.next());
    StringBuilder values = new StringBuilder();
    // The two-argument form with 1 yields each node's value instead, in the map's order.
    new ValueIterator(nodes, 1).forEachRemaining(v -> values.append(v).append(' '));
    // After the last insert the queue's stack field holds the single remaining tree, that is its
    // root.
    TreeNode root = (TreeNode) queue.stack;
    System.out.println("tree of 6: root " + root.key + ", height " + root.height + "; values " + values.toString().trim());

    BindingRegistry seed = new BindingRegistry(2);
    // Per BindingRegistryTest, kind 2 gives its workers modes 0 and 1, and the seed is 16 bytes
    // long.
    System.out.println("seed: " + seed.combineResults(new ContextWrapper(null)).length + " bytes from SeedWorker modes "
        + ((SeedWorker) seed.bindings).mode + " and " + ((SeedWorker) seed.bindingSet).mode);

    BindingRegistry block = new BindingRegistry(6);
    ((Argon2Block) block.handler).v[0] = 1;
    block.permuteBlock();
    System.out.println("Argon2 permutation of a block with word 0 = 1: word 0 = "
        + Long.toHexString(((Argon2Block) block.handler).v[0]));

    BindingRegistry registry = new BindingRegistry(1);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BindingSpec spec = view -> System.out.println("spec applied to " + view.getClass().getSimpleName());
    ((Map) registry.bindings).put(null, List.of(spec));
    registry.add(activity);
    // This only queues the work; the spec's line is printed when the next line idles the main
    // looper.
    registry.applyOnUiThread();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("activities " + registry.getActivities().size() + ", bindings " + ((Set) registry.bindingSet).size());

    System.out.println("kind 5: " + new BindingRegistry("door", "reader", "r1", (Object) 1));
  }
}
