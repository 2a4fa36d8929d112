// Stand-in for Fresco's com.facebook.common.internal.Sets (Fresco is replaced, see
// drawee/backends/pipeline/Fresco.java).
package com.facebook.common.internal;

import java.util.HashSet;

public class Sets {
    public static <E> HashSet<E> newHashSet() {
        return new HashSet<>();
    }
}
