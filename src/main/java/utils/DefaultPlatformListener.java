package utils;

import java.util.List;

/**
 * Sorts a java.util.List in place with a stable insertion sort; other objects are left alone.
 */
public class DefaultPlatformListener implements PlatformListener {

    @Override
    public void sortList(Object list, ValueComparator comparator) {
        if (!(list instanceof List)) {
            return;
        }
        List items = (List) list;
        for (int i = 1; i < items.size(); i++) {
            Object item = items.get(i);
            int j = i - 1;
            while (j >= 0 && comparator.compare(items.get(j), item) > 0) {
                items.set(j + 1, items.get(j));
                j--;
            }
            items.set(j + 1, item);
        }
    }
}
