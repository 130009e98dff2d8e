package intro;

import app.alerts2.Dialogs;

/** Feature intros that screens show to point users at new features. */
public class FeatureIntro {

    /** A screen that can show the feature intro dialog. */
    public interface FeatureIntroHost extends Dialogs.FeatureIntroHost {
    }
}
