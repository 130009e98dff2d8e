/*
 * Intro list subclass with a shared static TreeSet, which keeps its elements in natural order and
 * drops duplicates.
 */
package intro;

import androidx.appcompat.app.k_2;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Sorted intro list.
 */
public class SortedIntroList extends IntroArrayList {

    public static final Set sortedIntros = new TreeSet<>();

    public SortedIntroList() {
        Iterator it = iterator();
        if (it.hasNext()) {
            k_2.a(it.next());
            throw null;
        }
    }

}
