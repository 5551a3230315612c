/*
 * Represents a generic array type such as List<String>[] by its canonicalized component type.
 * Equality goes through $Gson$Types.equals against any GenericArrayType, and the hash is the
 * component's hash, so equal types hash alike.
 */
package json;

import com.google.gson.internal.$Gson$Types;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

public final class GenericArrayTypeImpl implements GenericArrayType, Serializable {

    private static final long serialVersionUID = 0;

    public final Type componentType;

    public GenericArrayTypeImpl(Type componentType) {
        this.componentType = $Gson$Types.canonicalize(componentType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GenericArrayType && $Gson$Types.equals(this, (GenericArrayType) o);
    }

    @Override
    public Type getGenericComponentType() {
        return componentType;
    }

    @Override
    public int hashCode() {
        return componentType.hashCode();
    }

    @Override
    public String toString() {
        // For a component List<String> this yields "java.util.List<java.lang.String>[]".
        return $Gson$Types.typeToString(componentType) + "[]";
    }
}
