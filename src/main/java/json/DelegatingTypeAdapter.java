/*
 * Wraps a Gson adapter that is looked up only when first needed. Reading skips the JSON value and
 * returns null when skipDeserialize is set, and writing emits a JSON null when skipSerialize is
 * set. Otherwise both ask Gson for the next adapter for typeToken after the excluder factory,
 * cache it in delegate and forward to it.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class DelegatingTypeAdapter extends TypeAdapter {
    public TypeAdapter delegate;
    public final Excluder excluder;
    public final boolean skipDeserialize;
    public final boolean skipSerialize;
    public final Gson gson;
    public final TypeToken typeToken;

    public DelegatingTypeAdapter(Excluder excluder,
                                 boolean skipDeserialize, boolean skipSerialize,
                                 Gson gson,
                                 TypeToken typeToken) {
        super();
        this.excluder = excluder;
        this.skipDeserialize = skipDeserialize;
        this.skipSerialize = skipSerialize;
        this.gson = gson;
        this.typeToken = typeToken;
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        if (skipDeserialize) {
            // skipValue consumes a whole value, nested arrays and objects included, so the reader
            // ends up on the following token.
            reader.skipValue();
            return null;
        }
        TypeAdapter delegate;
        // The first read or write that needs the adapter does the lookup. Later calls reuse the
        // cached one, and there is no lock around the lookup.
        if ((delegate = this.delegate) == null) {
            delegate = this.gson.getDelegateAdapter(this.excluder, typeToken);
            this.delegate = delegate;
        }
        return delegate.read(reader);
    }

    @Override
    public final void write(JsonWriter writer, Object o) throws IOException {
        if (this.skipSerialize) {
            writer.nullValue();
        } else {
            TypeAdapter delegate;
            if ((delegate = this.delegate) == null) {
                delegate = this.gson.getDelegateAdapter(this.excluder, typeToken);
                this.delegate = delegate;
            }
            delegate.write(writer, o);
        }
    }

}
