/*
 * ArrayList of IntroDescriptor that concrete intro lists extend. Its collection constructor copies
 * the given elements.
 */
package intro;

import atws.shared.intro.IntroDescriptor;

import java.util.ArrayList;
import java.util.Collection;

public abstract class IntroArrayList extends ArrayList<IntroDescriptor> {

    public IntroArrayList() {
    }

    public IntroArrayList(Collection c) {
        super(c);
    }
}
