/*
 * Canonical WildcardType with exactly one upper bound and at most one lower bound. Having a lower
 * bound forces the upper bound to be Object. Both bounds are stored canonicalized, and the getters
 * build new arrays on each call.
 */
package json;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

public final class WildcardTypeImpl implements WildcardType, Serializable {

    private static final long serialVersionUID = 0;

    public final Type upperBound;
    public final Type lowerBound;

    public WildcardTypeImpl(Type[] upperBounds, Type[] lowerBounds) {
        // Wildcards with several bounds are rejected with IllegalArgumentException.
        $Gson$Preconditions.checkArgument(lowerBounds.length <= 1);
        $Gson$Preconditions.checkArgument(upperBounds.length == 1);

        // The "? super X" form: its upper bound must be exactly Object.class, and it may not be a
        // primitive.
        if (lowerBounds.length == 1) {
            $Gson$Preconditions.checkNotNull(lowerBounds[0]);
            $Gson$Preconditions.checkArgument(!(lowerBounds[0] instanceof Class<?>) || !((Class<?>) lowerBounds[0]).isPrimitive());
            $Gson$Preconditions.checkArgument(upperBounds[0] == Object.class);
            lowerBound = $Gson$Types.canonicalize(lowerBounds[0]);
            upperBound = Object.class;
        } else {
            // The "? extends X" form, or plain "?" when the bound is Object. Here lowerBound stays
            // null.
            $Gson$Preconditions.checkNotNull(upperBounds[0]);
            $Gson$Preconditions.checkArgument(!(upperBounds[0] instanceof Class<?>) || !((Class<?>) upperBounds[0]).isPrimitive());
            lowerBound = null;
            upperBound = $Gson$Types.canonicalize(upperBounds[0]);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WildcardType && $Gson$Types.equals(this, (WildcardType) other);
    }

    @Override
    public Type[] getLowerBounds() {
        if (lowerBound != null) {
            return new Type[] {lowerBound};
        }
        // A wildcard without a lower bound reports an empty array, never null.
        return new Type[0];
    }

    @Override
    public Type[] getUpperBounds() {
        return new Type[] {upperBound};
    }

    @Override
    public int hashCode() {
        // This equals Arrays.hashCode(getLowerBounds()) ^ Arrays.hashCode(getUpperBounds()).
        return (lowerBound != null ? 31 + lowerBound.hashCode() : 1) ^ (31 + upperBound.hashCode());
    }

    @Override
    public String toString() {
        // Integer as lower bound gives "? super java.lang.Integer", and Number as upper bound
        // gives "? extends java.lang.Number".
        if (lowerBound != null) {
            return "? super " + $Gson$Types.typeToString(lowerBound);
        } else if (upperBound == Object.class) {
            return "?";
        } else {
            return "? extends " + $Gson$Types.typeToString(upperBound);
        }
    }
}
