/*
 * Compares the json package's own Type values, ParameterizedTypeImpl, WildcardTypeImpl and
 * GenericArrayTypeImpl, with the types Gson builds. Both sides must agree on equals in both
 * directions, on hashCode and on toString, and Gson's versions come either from canonicalizing a
 * field's generic type or from its factory methods. It also checks that the constructors refuse
 * primitive type arguments, invalid wildcard bounds and member classes given no owner.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.internal.$Gson$Types;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class TypeValuesTest {

  /**
   * Inner is a non-static member class, so a parameterized Inner needs TypeValuesTest as its owner
   * type.
   */
  class Inner<T> {}

  /**
   * These fields exist only so reflection can read their generic types as the expected values.
   */
  Map<String, List<? extends Number>>[] field;
  List<? super Integer> superField;

  @Test
  public void typeValuesEqualGsonsOwn() throws Exception {
    Type ours = new GenericArrayTypeImpl(new ParameterizedTypeImpl(null, Map.class, String.class,
        new ParameterizedTypeImpl(null, List.class, new WildcardTypeImpl(new Type[] {Number.class}, new Type[0]))));
    // canonicalize turns the JDK's reflective type into Gson's own type objects, which are what
    // ours is compared with.
    Type gsons = $Gson$Types.canonicalize(getClass().getDeclaredField("field").getGenericType());
    // Equality is checked both ways, since each side's equals method is a different
    // implementation.
    assertEquals(gsons, ours);
    assertEquals(ours, gsons);
    assertEquals(gsons.hashCode(), ours.hashCode());
    assertEquals(gsons.toString(), ours.toString());

    Type superOurs = new ParameterizedTypeImpl(null, List.class,
        new WildcardTypeImpl(new Type[] {Object.class}, new Type[] {Integer.class}));
    Type superGsons = $Gson$Types.newParameterizedTypeWithOwner(null, List.class, $Gson$Types.supertypeOf(Integer.class));
    assertEquals(superGsons, superOurs);
    assertEquals(superGsons.hashCode(), superOurs.hashCode());
    assertEquals("java.util.List<? super java.lang.Integer>", superOurs.toString());
    assertEquals($Gson$Types.canonicalize(getClass().getDeclaredField("superField").getGenericType()), superOurs);
  }

  @Test
  public void typeValuesRefusePrimitivesAndBadBounds() {
    assertThrows(IllegalArgumentException.class, () -> new ParameterizedTypeImpl(null, List.class, int.class));
    // Wildcard bounds must not be primitive, whether upper or lower.
    assertThrows(IllegalArgumentException.class, () -> new WildcardTypeImpl(new Type[] {long.class}, new Type[0]));
    assertThrows(IllegalArgumentException.class,
        () -> new WildcardTypeImpl(new Type[] {Object.class}, new Type[] {int.class}));
    assertThrows(IllegalArgumentException.class,
        () -> new WildcardTypeImpl(new Type[] {Number.class}, new Type[] {Integer.class}));
    // A non-static member class needs its owner type.
    assertThrows(IllegalArgumentException.class, () -> new ParameterizedTypeImpl(null, Inner.class, String.class));
    // Given its owner, the inner type prints with its binary name, with $ before Inner.
    assertEquals("json.TypeValuesTest$Inner<java.lang.String>",
        new ParameterizedTypeImpl(TypeValuesTest.class, Inner.class, String.class).toString());
  }
}
