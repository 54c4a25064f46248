package com.ralnoro.dm.model.util;

/**
 * A function from an argument of type A to a result of type R.
 *
 * @param <R> the result type
 * @param <A> the argument type
 */
public interface Function<R, A> {

    /**
     * The result type comes first: Function<R, A> maps A to R.
     */
    R eval(A arg);
}
