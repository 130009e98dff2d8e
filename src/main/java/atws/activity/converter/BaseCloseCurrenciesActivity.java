package atws.activity.converter;

import atws.activity.base.BaseSingleFragmentActivity;

/**
 * The screen that closes currency balances: one BaseCloseCurrenciesFragment, whose CloseCurrenciesSubscription hears this
 * activity start and attach.
 */
public abstract class BaseCloseCurrenciesActivity<F extends BaseCloseCurrenciesFragment<?>> extends BaseSingleFragmentActivity<F> {
}
