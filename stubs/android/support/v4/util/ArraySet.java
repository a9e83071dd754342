// Stand-in for the support library's ArraySet (not served here): a set kept in insertion order.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * The library's ArraySet iterates in hash order instead.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
