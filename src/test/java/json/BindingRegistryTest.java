/*
 * Tests three behaviours of BindingRegistry, chosen by the int kind passed to its constructor. For
 * kinds 2 and 3, combineResults runs two SeedWorker instances and must return a 16-byte seed made
 * from the first eight bytes of each worker's buffer. For kind 6, permuteBlock must permute its
 * Argon2Block exactly as Bouncy Castle's Argon2 does, which is checked by reflection on that
 * library's private block code. Kind 5 and the other kinds are checked through toString.
 */
package json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import com.evrivo.developmentkit.SeedWorker;
import crypto.Argon2Block;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class BindingRegistryTest {

  private static byte[] firstHalves(BindingRegistry registry) {
    byte[] a = ((SeedWorker) registry.bindings).buffer;
    byte[] b = ((SeedWorker) registry.bindingSet).buffer;
    // copyOf takes the first 16 bytes of the first buffer, zero-padded if it is shorter. Bytes 8
    // to 15 are then overwritten with the second buffer's first 8, so the result is a[0..7]
    // followed by b[0..7].
    byte[] joined = Arrays.copyOf(a, 16);
    System.arraycopy(b, 0, joined, 8, 8);
    return joined;
  }

  /**
   * The timeout bounds the four combineResults runs so a stuck worker fails the test instead of
   * hanging it.
   */
  @Test(timeout = 20000)
  public void seedJoinsTheFirstHalvesOfTwoWorkers() {
    for (int kind = 2; kind <= 3; kind++) {
      BindingRegistry registry = new BindingRegistry(kind);
      byte[] seed = registry.combineResults(new ContextWrapper(null));
      assertEquals(16, seed.length);
      // Kind 2 must give its workers modes 0 and 1, and kind 3 modes 2 and 3.
      assertEquals(kind == 2 ? 0 : 2, ((SeedWorker) registry.bindings).mode);
      assertEquals(kind == 2 ? 1 : 3, ((SeedWorker) registry.bindingSet).mode);
      assertArrayEquals(firstHalves(registry), seed);
      // The registry also keeps the returned seed in its activities field, with the same contents.
      assertArrayEquals(seed, (byte[]) registry.activities);
    }
    // Without a context no worker runs and the seed is 16 zero bytes.
    BindingRegistry idle = new BindingRegistry(2);
    assertArrayEquals(new byte[16], idle.combineResults(null));
    assertNull(idle.bindings);
  }

  @Test
  public void permuteBlockIsArgon2sPermutation() throws Exception {
    BindingRegistry registry = new BindingRegistry(6);
    // words is the block's own array, so filling it fills the block that permuteBlock later works
    // on in place.
    long[] words = ((Argon2Block) registry.handler).v;
    // A fixed seed of 7 makes the input, and so any failure, reproducible.
    Random random = new Random(7);
    for (int i = 0; i < words.length; i++) words[i] = random.nextLong();

    // Bouncy Castle's Argon2 applies the same permutation to its private FillBlock.Z.
    Class<?> fill = Class.forName("org.bouncycastle.crypto.generators.Argon2BytesGenerator$FillBlock");
    Constructor<?> make = fill.getDeclaredConstructor();
    make.setAccessible(true);
    Object fillBlock = make.newInstance();
    Field z = fill.getDeclaredField("Z");
    z.setAccessible(true);
    Field v = z.getType().getDeclaredField("v");
    v.setAccessible(true);
    // This is the long array held inside FillBlock's Z block, which applyBlake permutes in place.
    long[] expected = (long[]) v.get(z.get(fillBlock));
    // Both implementations start from identical words.
    System.arraycopy(words, 0, expected, 0, words.length);
    Method applyBlake = fill.getDeclaredMethod("applyBlake");
    applyBlake.setAccessible(true);
    applyBlake.invoke(fillBlock);

    registry.permuteBlock();
    assertArrayEquals(expected, words);
  }

  @Test
  public void kind5PrintsItsNames() {
    assertEquals("[parentName=door, childName=reader, refId=r1]",
        new BindingRegistry("door", "reader", "r1", (Object) 3).toString());
    assertEquals("[parentName=door, childName=reader, refId=r1]",
        new BindingRegistry((Object) 3, "door", "reader", "r1").toString());
    // Kinds other than 5 keep Object's default toString of class name and hash.
    assertTrue(new BindingRegistry(2).toString().startsWith("json.BindingRegistry@"));
  }
}
