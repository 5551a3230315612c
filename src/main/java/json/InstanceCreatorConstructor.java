/*
 * Adapts a Gson InstanceCreator to ObjectConstructor: each construct() asks the creator for a new
 * instance of the stored type. construct() does not read kind.
 */
package json;

import com.google.gson.InstanceCreator;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.Type;

public final class InstanceCreatorConstructor implements ObjectConstructor {
    public final int kind;
    public final InstanceCreator creator;
    public final Type type;

    public InstanceCreatorConstructor(InstanceCreator creator, Type type, int kind) {
        this.kind = kind;
        this.creator = creator;
        this.type = type;
    }

    @Override
    public final Object construct() {
        return this.creator.createInstance(this.type);
    }
}
