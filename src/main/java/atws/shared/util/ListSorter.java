/*
 * Adapts a ValueComparator to java.util.Comparator and sorts a List in place for the
 * PlatformListener callback; a non-List argument is left untouched.
 */
package atws.shared.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.PlatformListener;
import utils.ValueComparator;

public class ListSorter implements PlatformListener {

    @Override
    public void sortList(Object list, ValueComparator comparator) {
        if (list instanceof List) {
            // Collections.sort is stable, so elements the comparator calls equal keep their order.
            Collections.sort((List) list, createComparator(comparator));
        }
    }

    public Comparator createComparator(final ValueComparator comparator) {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return comparator.compare(o1, o2);
            }
        };
    }
}
