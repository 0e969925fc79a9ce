package org.fentanor.time.types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures its type argument when created as an anonymous subclass: new TypeToken&lt;X&gt;() {}.
 */
public abstract class TypeToken<T> {
    private final Type type;

    protected TypeToken() {
        // Works only for a direct subclass with a concrete type argument; a raw or indirect
        // subclass fails here with ClassCastException.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
