/*
 * ArrayList whose single-element add returns false and adds nothing when an equal element is
 * already present.
 */
package net.renlabex.mobile.v1.utils;

import java.util.ArrayList;

public class UniqueList<T> extends ArrayList<T> {
    @Override
    public boolean add(T element) {
        return !contains(element) && super.add(element);
    }
}
