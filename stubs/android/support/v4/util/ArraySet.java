// Stand-in for the Android Support Library's ArraySet, which no registry here serves: a plain Set.
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
