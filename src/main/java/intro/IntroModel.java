/*
 * Intro model base whose subclasses must supply their IntroElement through getModel.
 */
package intro;

import feature.fyi.lib.model.IntroModelBase;

public abstract class IntroModel extends IntroModelBase {

    public abstract IntroElement getModel();
}
