package com.ralnoro.dm.model.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Null-safe helpers on collections and iterables.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * @return a new list holding the given values in iteration order
     */
    public static <T> List<T> asList(Iterable<? extends T> values) {
        // A null values argument throws NullPointerException.
        List<T> result = new ArrayList<T>();
        for (T value : values) {
            result.add(value);
        }
        return result;
    }

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        // Copied so the list can grow; Arrays.asList alone is fixed-size.
        return new ArrayList<T>(Arrays.asList(values));
    }

    /**
     * @return a view that iterates over the first values, then over the second
     */
    public static <T> Iterable<T> append(final Iterable<? extends T> first, final Iterable<? extends T> second) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // Each call starts both sources anew, so the view can be iterated again and sees
                // later changes.
                final Iterator<? extends T> it1 = first.iterator();
                final Iterator<? extends T> it2 = second.iterator();
                return new Iterator<T>() {
                    @Override
                    public boolean hasNext() {
                        return it1.hasNext() || it2.hasNext();
                    }

                    @Override
                    public T next() {
                        // Drains the first source before the second; past the end, the second
                        // iterator's next() decides what is thrown.
                        return it1.hasNext() ? it1.next() : it2.next();
                    }
                };
            }
        };
    }

    /**
     * @return true if one of the values equals the given object
     */
    public static boolean contains(Iterable<?> values, Object obj) {
        for (Object value : values) {
            // Null-safe: a null value matches a null obj.
            if (ObjectUtils.equals(value, obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the first value for which the test answers TRUE, or null if none does
     */
    public static <T> T first(Iterable<T> values, Function<Boolean, T> test) {
        for (T value : values) {
            // A null answer counts as false.
            if (Boolean.TRUE.equals(test.eval(value))) {
                return value;
            }
        }
        return null;
    }

    /**
     * Adds fn's result for each of the values to the target.
     *
     * @return the target
     */
    public static <R, T> Collection<R> forEach(Collection<R> target, Iterable<? extends T> values, Function<R, T> fn) {
        for (T value : values) {
            target.add(fn.eval(value));
        }
        return target;
    }

    /**
     * @return a new list of fn's result for each of the values
     */
    public static <R, T> List<R> forEach(Iterable<? extends T> values, Function<R, T> fn) {
        // The cast holds because the target is a new ArrayList.
        return (List<R>) forEach(new ArrayList<R>(), values, fn);
    }
}
