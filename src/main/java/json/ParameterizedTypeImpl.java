/*
 * Canonical ParameterizedType used by Gson's type handling. The constructor checks and
 * canonicalizes the owner, the raw type and every argument, and keeps its own copy of the argument
 * array. getActualTypeArguments hands out a further copy, so no caller can change the stored
 * arguments. equals, hashCode and toString all work from these three canonical parts.
 */
package json;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

public final class ParameterizedTypeImpl implements ParameterizedType, Serializable {

    private static final long serialVersionUID = 0;

    public final Type ownerType;
    public final Type rawType;
    public final Type[] typeArguments;

    public ParameterizedTypeImpl(Type ownerType, Type rawType, Type... typeArguments) {
        // Require an owner type if the raw type needs it
        if (rawType instanceof Class<?>) {
            Class<?> rawTypeAsClass = (Class<?>) rawType;
            // Static class or top-level class don't need an owner type
            boolean isStaticOrTopLevelClass =
                    Modifier.isStatic(rawTypeAsClass.getModifiers()) || rawTypeAsClass.getEnclosingClass() == null;
            // A non-static nested class needs its enclosing type as owner. Leaving it out throws
            // IllegalArgumentException.
            $Gson$Preconditions.checkArgument(ownerType != null || isStaticOrTopLevelClass);
        }

        this.ownerType = ownerType == null ? null : $Gson$Types.canonicalize(ownerType);
        this.rawType = $Gson$Types.canonicalize(rawType);
        // The copy keeps later writes to the caller's varargs array from changing this type.
        this.typeArguments = typeArguments.clone();
        for (int t = 0, length = this.typeArguments.length; t < length; t++) {
            $Gson$Preconditions.checkNotNull(this.typeArguments[t]);
            // Primitive classes such as int.class are rejected, because type arguments must be
            // reference types.
            $Gson$Preconditions.checkArgument(!(this.typeArguments[t] instanceof Class<?>) || !((Class<?>) this.typeArguments[t]).isPrimitive());
            this.typeArguments[t] = $Gson$Types.canonicalize(this.typeArguments[t]);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ParameterizedType && $Gson$Types.equals(this, (ParameterizedType) other);
    }

    @Override
    public Type[] getActualTypeArguments() {
        // Returns a fresh copy on each call to protect the stored array.
        return typeArguments.clone();
    }

    @Override
    public Type getOwnerType() {
        return ownerType;
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public int hashCode() {
        // Without an owner, the owner term is 0 and the hash is just the arguments' hash XOR the
        // raw type's hash.
        return Arrays.hashCode(typeArguments) ^ rawType.hashCode() ^ (ownerType != null ? ownerType.hashCode() : 0);
    }

    @Override
    public String toString() {
        int length = typeArguments.length;
        // With no arguments only the raw name is printed, with no angle brackets.
        if (length == 0) {
            return $Gson$Types.typeToString(rawType);
        }

        // Sized at about 30 characters per argument plus the raw type. Map with String and Integer
        // gives "java.util.Map<java.lang.String, java.lang.Integer>".
        StringBuilder stringBuilder = new StringBuilder((length + 1) * 30);
        stringBuilder.append($Gson$Types.typeToString(rawType));
        stringBuilder.append("<").append($Gson$Types.typeToString(typeArguments[0]));
        for (int i = 1; i < length; i++) {
            stringBuilder.append(", ").append($Gson$Types.typeToString(typeArguments[i]));
        }
        return stringBuilder.append(">").toString();
    }
}
