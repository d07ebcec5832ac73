package unnamed;

import java.util.Comparator;

/**
 * Orders the players of a list: nulls first, then by name (pivot 0, the list view) or by playing
 * rank, strongest first, with the name breaking ties (pivot 1, the detail view).
 */
public class Comparator2 implements Comparator {
    public int pivot = 0;

    public final void setPivot(int pivot) {
        this.pivot = pivot;
    }

    public int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null)
            return o1 == null ? (o2 == null ? 0 : -1) : 1;
        Player p1 = (Player) o1, p2 = (Player) o2;
        if (pivot == 1 && p1.rank() != p2.rank())
            return p2.rank() - p1.rank();
        return p1.compareTo(p2);
    }
}
