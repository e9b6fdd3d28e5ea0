package com.midavel.android.functional;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small functional helpers: callback interfaces, map/filter over arrays and collections, and
 * value holders.
 */
public final class Fn {
    private Fn() {
    }

    public interface VoidProcedure {
        void call();
    }

    public interface VoidUnary<A> {
        void apply(A a);
    }

    /**
     * The result type comes first: Unary&lt;String, File&gt; turns a File into a String.
     */
    public interface Unary<R, A> {
        R apply(A a);
    }

    /**
     * String.valueOf of its argument ("null" for null).
     */
    public static final Unary<String, Object> ToString = new Unary<String, Object>() {
        @Override
        public String apply(Object o) {
            return String.valueOf(o);
        }
    };

    /**
     * Applies f to each element. The result array's component type is the function's declared
     * result type when it can be read from its class (an anonymous Unary&lt;String, ...&gt; gives a
     * String[]); otherwise the runtime class of the first non-null result, or Object.
     */
    @SuppressWarnings("unchecked")
    public static <R, A> R[] map(A[] in, Unary<R, ? super A> f) {
        final List<R> results = new ArrayList<R>(in.length);
        for (A a : in)
            results.add(f.apply(a));

        Class<?> componentType = declaredResultType(f);
        if (componentType == null) {
            componentType = Object.class;
            for (R r : results) {
                if (r != null) {
                    componentType = r.getClass();
                    break;
                }
            }
        }
        final R[] out = (R[]) Array.newInstance(componentType, results.size());
        return results.toArray(out);
    }

    public static <R, A> Iterable<R> map(Collection<A> in, Unary<R, ? super A> f) {
        final List<R> results = new ArrayList<R>(in.size());
        for (A a : in)
            results.add(f.apply(a));
        return results;
    }

    /**
     * Keeps the elements for which the predicate returns true, in order, in an array of the same
     * component type as the input.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] filter(T[] in, Unary<Boolean, ? super T> predicate) {
        final List<T> kept = new ArrayList<T>();
        for (T t : in) {
            final Boolean keep = predicate.apply(t);
            if (keep != null && keep)
                kept.add(t);
        }
        final T[] out = (T[]) Array.newInstance(in.getClass().getComponentType(), kept.size());
        return kept.toArray(out);
    }

    /**
     * The class given as R where f's class implements Unary&lt;R, A&gt; with a concrete R.
     */
    private static Class<?> declaredResultType(Object f) {
        for (Class<?> cls = f.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Type type : cls.getGenericInterfaces()) {
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Unary.class) {
                    final Type result = ((ParameterizedType) type).getActualTypeArguments()[0];
                    if (result instanceof Class)
                        return (Class<?>) result;
                    if (result instanceof ParameterizedType && ((ParameterizedType) result).getRawType() instanceof Class)
                        return (Class<?>) ((ParameterizedType) result).getRawType();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A mutable holder, for values an anonymous class has to change.
     */
    public static class Box<T> {
        private T value;

        public Box() {
        }

        public T get() {
            return value;
        }

        public void put(T value) {
            this.value = value;
        }
    }

    /**
     * A holder whose accesses are synchronized on itself; execute runs a block under the same
     * lock, so a read-then-write inside it is atomic.
     */
    public static class LockBox<T> {
        private T value;

        public LockBox(T value) {
            this.value = value;
        }

        public synchronized T get() {
            return value;
        }

        public synchronized void put(T value) {
            this.value = value;
        }

        public synchronized void execute(VoidUnary<LockBox<T>> block) {
            block.apply(this);
        }
    }

    /**
     * Passes each value to the callback, if there is one, and returns it unchanged.
     */
    public static class ProcessingProxy<T> {
        private final VoidUnary<T> callback;

        public ProcessingProxy(VoidUnary<T> callback) {
            this.callback = callback;
        }

        public T apply(T value) {
            if (callback != null)
                callback.apply(value);
            return value;
        }
    }
}
