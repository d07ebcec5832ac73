package unnamed;

/**
 * Sorts an array of fixed-length records of shorts in place.
 **/
public final class ShortArraySorter {

    /**
     * quickSort relies on recordLength and pivot, which sortRecords sets up before sorting.
     */
    public int recordLength;
    public short[] pivot;

    /**
     * Compares record number base, not an array offset, against pivot field by field. Returns -1,
     * 0 or 1 on the first differing short.
     */
    private int compareRecord(final short[] array, int base) {
        base *= recordLength;
        for (int i = 0; i < recordLength; i++, base++) {
            if (array[base] > pivot[i]) return 1;
            if (array[base] < pivot[i]) return -1;
        }
        return 0;
    }

    /**
     * a and b are record numbers. With recordLength 3, swapping records 1 and 2 exchanges elements
     * 3..5 with 6..8.
     */
    private void swapRecords(final short[] array, int a, int b) {
        if (a == b) return;
        a *= recordLength;
        b *= recordLength;
        for (int i = 0; i < recordLength; i++, a++, b++) {
           final short hold = array[a];
            array[a] = array[b];
            array[b] = hold;
        }
    }

    public final void quickSort(final short[] a, final int low0, final int high0) {
        int low = low0;
        int high = high0;
        if (high0 > low0) {
            // The middle record is copied out, because the swaps below may move it. For example,
            // low0 0, high0 5 and recordLength 3 give record 2, starting at element 6.
            int pi = ((low0+high0)/2)*recordLength;
            for (int i = 0; i < recordLength; i++)
                pivot[i] = a[pi++];
            while (low <= high) {
                /* search forward from low until an element is found that
               * is not less than the pivot or until low reaches high0
               */
                while (low < high0 && compareRecord(a, low) < 0) ++low;
                /* search backward from high until an element is found
               * that is not greater than the pivot or high reaches low0
               */
                while (high > low0 && compareRecord(a, high) > 0) --high;
                /* swap elements low and high */
                if (low <= high) {
                    swapRecords(a, low++, high--);
                }
            }
            /* Sort the two sublists */
            if (low0 < high) quickSort(a, low0, high);
            if (low < high0) quickSort(a, low, high0);
        }
    }

    /**
     * len is the number of shorts per record and size the number of records. The array must hold
     * at least len*size shorts, and a size of 0 or 1 leaves it unchanged.
     */
    public final void sortRecords(final short[] records, final int len, final int size) {
        recordLength = len;
        pivot = new short[recordLength];
        quickSort(records, 0, size - 1);
    }


}
