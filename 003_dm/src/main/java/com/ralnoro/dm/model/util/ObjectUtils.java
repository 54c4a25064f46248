package com.ralnoro.dm.model.util;

import com.ralnoro.dm.mdm.tools.UIBuilderGenerator;

import java.util.Collections;
import java.util.Comparator;

/**
 * Null-safe object helpers: equals, toString (null gives "") and toString with a null default come
 * from commons-lang; comparisons and comparators are added here.
 */
public class ObjectUtils extends org.apache.commons.lang.ObjectUtils {

    public static boolean notEquals(Object o1, Object o2) {
        return !equals(o1, o2);
    }

    /**
     * Null-safe comparison: null sorts before any non-null value, and two nulls are equal.
     */
    @SuppressWarnings("rawtypes")
    public static <T extends Comparable> int compareTo(T t1, T t2) {
        // Delegates all ordering, nulls included, to UIBuilderGenerator.compareTo.
        return UIBuilderGenerator.compareTo(t1, t2);
    }

    /**
     * @return a comparator that orders objects by the values fn gives for them, nulls first
     */
    @SuppressWarnings("rawtypes")
    public static <T> Comparator<T> appliedComparator(final Function<? extends Comparable, T> fn) {
        return new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // fn runs for both objects on every comparison, so a sort evaluates it many times
                // per object.
                return compareTo(fn.eval(o1), fn.eval(o2));
            }
        };
    }

    /**
     * @return a comparator giving the reverse order of the given one
     */
    public static <T> Comparator<T> negate(Comparator<T> comparator) {
        // A null comparator gives the reverse of the natural order.
        return Collections.reverseOrder(comparator);
    }
}
