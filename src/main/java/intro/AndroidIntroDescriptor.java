/*
 * Base for Android intro descriptors. ensureAndroidSuffix appends "_andr_fi" only when the key
 * lacks it, so repeated calls leave the key unchanged.
 */
package intro;

import atws.shared.intro.IntroDescriptor;

public abstract class AndroidIntroDescriptor extends IntroDescriptor {

    public static String ensureAndroidSuffix(String introKey) {
        return !introKey.endsWith("_andr_fi") ? introKey + "_andr_fi" : introKey;
    }

    protected AndroidIntroDescriptor() {
        super(null);
    }

}
