/*
 * Holds two values of any types in final public fields. Instances come only from of.
 */
package net.pellerex.gs.common;

public final class Pair<F, S> {

    public final F first;

    public final S second;

    private Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }
}
