/*
 * Holds three values of any types in final public fields. The private constructor leaves of as the
 * only way to build one.
 */
package net.pellerex.gs.common;

public final class Triple<L, M, R> {

    public final L left;

    public final M middle;

    public final R right;

    private Triple(L left, M middle, R right) {
        this.left = left;
        this.middle = middle;
        this.right = right;
    }

    public static <L, M, R> Triple<L, M, R> of(L left, M middle, R right) {
        return new Triple<>(left, middle, right);
    }
}
