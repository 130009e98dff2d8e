/*
 * Default behaviour for a page hosting a config menu: it has no items unless overridden, and the
 * menu still counts as present under other conditions.
 */
package atws.shared.activity.configmenu;

import atws.activity.base.FeedbackAware;
import atws.shared.persistent.AppConfig;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

import utils.Logger2;

public interface ConfigMenuHost extends FeedbackAware {

    default List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    default boolean configItemsPresent() {
        // Any one condition is enough, so with the default empty list the menu still shows when
        // feedback is allowed or extended logging is on.
        return allowFeedback() || Logger2.isNotEmpty(configItemsList()) || AppConfig.instance.isExtendedLog();
    }

    default void dismissPageConfigurationDialog() {
    }

    default boolean supportsBottomSheetConfigMenu() {
        return !AllowedFeatures.isImpactBuild();
    }
}
