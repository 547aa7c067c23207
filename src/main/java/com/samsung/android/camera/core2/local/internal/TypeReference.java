package com.samsung.android.camera.core2.local.internal;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Carries the full value type of a metadata key at runtime, type arguments included. A generic
 * type is captured by an anonymous subclass, {@code new TypeReference<Pair<Integer, Integer>>() {}},
 * whose superclass keeps the type argument; a plain class goes through
 * {@link #createSpecializedTypeReference(Class)}. PdkUtil turns it into the framework's own
 * reference when a key is created.
 */
public abstract class TypeReference<T> {
    private final Type mType;

    /**
     * For anonymous subclasses: the type argument written at the subclass is the captured type.
     */
    protected TypeReference() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalArgumentException("Type argument T must be specified");
        }
        mType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    private TypeReference(Type type) {
        mType = type;
    }

    /**
     * A primitive class such as int.class stays primitive here; the key's type argument is then
     * its boxed type.
     */
    public static <T> TypeReference<T> createSpecializedTypeReference(Class<T> klass) {
        return new TypeReference<T>(klass) {
        };
    }

    public Type getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "TypeReference<" + mType.getTypeName() + ">";
    }
}
