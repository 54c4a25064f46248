/*
 * Holds two values, either of which may be null, and compares pairs by value so they can serve as
 * map keys or set entries; equality and hash both go through the null-safe ObjectUtils helpers.
 */
package com.ralnoro.dm.model.util;

import java.io.Serializable;

/**
 * Two values held together; pairs with equal values are equal.
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private A first;
    private B second;

    public Pair() {
    }

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public B getSecond() {
        return second;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class check keeps a subclass pair from equalling a plain Pair with the same
        // values.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return ObjectUtils.equals(first, other.first) && ObjectUtils.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Null counts as hash 0, so value order matters: first with hash 5 and second null gives
        // 155, and the swap gives 5.
        return 31 * ObjectUtils.hashCode(first) + ObjectUtils.hashCode(second);
    }
}
