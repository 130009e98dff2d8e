package atws.activity.orders;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.SectionFragment;

/**
 * The activity of a post-trade screen (the regular and the impact one): a single fragment, which the subclass creates from the
 * activity's extras and whose subscription it hands out.
 */
public abstract class BasePostTradeExperienceActivity<F extends SectionFragment> extends BaseSingleFragmentActivity<F> {
}
