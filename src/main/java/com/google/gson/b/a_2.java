/*
 * Captures a generic type at runtime and keeps its canonical Type, its raw class and a hash
 * computed once. An anonymous subclass supplies the type through its type argument, read by the
 * protected constructor; the static factories wrap a Type or Class directly. Equality and toString
 * both work from the canonical Type.
 */
package com.google.gson.b;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T> {
    final Class<? super T> a;
    final int c;
    final Type b_3;

    // Reads the captured type argument from the anonymous subclass.
    protected a_2() {
        Type localType = getClass().getGenericSuperclass();
        
        // Without a type argument, the generic superclass is a plain Class, so there is no
        // argument to read.
        if ((localType instanceof Class))
            throw new RuntimeException("Missing type parameter.");
        this.b_3 = $Gson$Types.canonicalize(((ParameterizedType)localType).getActualTypeArguments()[0]);
        this.a = (Class<? super T>) $Gson$Types.getRawType(this.b_3);
        this.c = this.b_3.hashCode();
    }

    private a_2(Type type) {
        this.b_3 = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.a = (Class<? super T>) $Gson$Types.getRawType(this.b_3);
        this.c = this.b_3.hashCode();
    }

    public final Class<? super T> a() {
        return this.a;
    }

    public final Type b() {
        return this.b_3;
    }

    @Override
    public final int hashCode() {
        return this.c;
    }

    @Override
    public final boolean equals(Object paramObject) {
        // Two instances are equal when their canonical types match, whichever constructor built
        // them.
        return ((paramObject instanceof a_2)) && ($Gson$Types.equals(this.b_3, ((a_2) paramObject).b_3));
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(this.b_3);
    }

    public static a_2<?> a(Type type) {
        return new a_2<>(type);
    }

    public static <T> a_2<T> a(Class<T> paramClass) {
        return new a_2<>(paramClass);
    }
}
