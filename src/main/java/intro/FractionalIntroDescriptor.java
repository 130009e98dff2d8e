/*
 * Intro descriptor with a fixed fractional flag. When the flag is set, setEnabled forwards false
 * to the parent whatever was requested. For example, setEnabled(true) on a fractional descriptor
 * stores false.
 */
package intro;

import atws.shared.intro.IntroDescriptor;

public class FractionalIntroDescriptor extends IntroDescriptor {

    public final boolean fractional;

    public FractionalIntroDescriptor(String introName) {
        this(introName, false);
    }

    public FractionalIntroDescriptor(String introName, boolean fractional) {
        super(introName);
        this.fractional = fractional;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(fractional ? false : enabled);
    }
}
