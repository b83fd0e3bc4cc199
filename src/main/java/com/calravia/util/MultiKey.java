/*
 * Wraps an argument array as a map key whose equals and hashCode compare the elements in order, so
 * two keys built from equal values match.
 */
package com.calravia.util;

import java.util.Arrays;

/**
 * A multi-key for maps.
 */

public final class MultiKey {
    private final Object[] array;

    public MultiKey (Object ... array) {
        this.array = array;
    }

    @Override
    public boolean equals (Object obj) {
        return (obj instanceof MultiKey) && Arrays.equals(((MultiKey) obj).array, array);
    }

    @Override
    public int hashCode () {
        return Arrays.hashCode(array);
    }
}
