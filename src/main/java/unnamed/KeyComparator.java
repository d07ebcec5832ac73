/*
 * Orders map entries by their keys' natural ordering; a key that is not Comparable throws
 * ClassCastException.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class KeyComparator implements Comparator {
    public KeyComparator() {
    }

    public final int compare(Object a, Object b) {
        return ((Comparable)((Map.Entry)a).getKey()).compareTo(((Map.Entry)b).getKey());
    }
}
