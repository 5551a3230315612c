/*
 * Tests two Gson helpers of the json package. The first is DelegatingTypeAdapter, whose two flags
 * decide whether reading and writing skip the value or pass it to Gson's own adapter. The second
 * is a pair of ways to make objects without a usable no-args constructor:
 * InstanceCreatorConstructor, backed by a Gson InstanceCreator, and BindingRegistry in its
 * constructor-based form, backed by Gson's ConstructorConstructor.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class GsonAdaptersTest {

  /**
   * Its only constructor throws, so an instance can only appear if no constructor runs. x then
   * keeps the zero default instead of the initializer's 7.
   */
  static class NoDefault {
    int x = 7;

    NoDefault(int x) {
      throw new AssertionError("no constructor may run");
    }
  }

  /**
   * An abstract class cannot be allocated at all, so construct must fail for it.
   */
  abstract static class Abstract {}

  @Test
  public void delegatingAdapterSkipsOrDelegates() throws Exception {
    Gson gson = new Gson();
    TypeToken<Integer> token = TypeToken.get(Integer.class);
    // With both flags true the adapter skips values on read and on write. With both false, in the
    // next line, it hands them to Gson's Integer adapter.
    DelegatingTypeAdapter skipping = new DelegatingTypeAdapter(gson.excluder(), true, true, gson, token);
    DelegatingTypeAdapter passing = new DelegatingTypeAdapter(gson.excluder(), false, false, gson, token);

    JsonReader reader = new JsonReader(new StringReader("[{\"a\":[1,2]}, 5]"));
    reader.beginArray();
    // Skipping consumes the whole nested object, arrays included, and returns null, leaving the
    // reader at the 5.
    assertNull(skipping.read(reader));
    assertEquals(5, passing.read(reader));
    reader.endArray();

    StringWriter out = new StringWriter();
    JsonWriter writer = new JsonWriter(out);
    writer.beginArray();
    skipping.write(writer, 3);
    passing.write(writer, 4);
    writer.endArray();
    // The skipped write emits null in place of 3, while the delegated write emits 4 as is.
    assertEquals("[null,4]", out.toString());
  }

  @Test
  public void constructorsWithoutNoArgsConstructor() {
    Type listOfString = new TypeToken<List<String>>() {}.getType();
    // The creator returns the string form of the type it is given, so the result shows which type
    // reached it.
    InstanceCreator creator = type -> Collections.singletonList(type.toString());
    assertEquals(Collections.singletonList("java.util.List<java.lang.String>"),
        new InstanceCreatorConstructor(creator, listOfString, 0).construct());

    ConstructorConstructor constructors = new ConstructorConstructor(Collections.emptyMap());
    Object made = new BindingRegistry(constructors, NoDefault.class, NoDefault.class).construct();
    assertTrue(made instanceof NoDefault);
    // Zero, not 7, shows the instance was allocated with neither the constructor nor the field
    // initializer running.
    assertEquals(0, ((NoDefault) made).x);

    RuntimeException e = assertThrows(RuntimeException.class,
        () -> new BindingRegistry(constructors, Abstract.class, Abstract.class).construct());
    // The failure reports the class by its binary name, with $ before the nested class name.
    assertTrue(e.getMessage().startsWith("Unable to invoke no-args constructor for class json.GsonAdaptersTest$Abstract."));
  }
}
