/*
 * Builds the view of one configuration menu item from its context. It picks a layout by item type
 * and by bottom sheet or dialog mode, fills title, subtitle, icon and controls, and wires clicks
 * to the context's actions. Custom items skip all of this and hand their inflated view to the
 * context's binder. Checkbox and switch items keep the context's Boolean state and both controls
 * in step, and syncChecked rereads that state. Feedback items dismiss the menu through the host
 * and open the feedback sheet, which requires the activity to be a BaseActivity.
 */
package app.configmenu;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigContext.PageConfigType;
import atws.shared.util.BaseUIUtil;

import text.StringUtils;

import utils.Logger2;

/**
 * Holds the views of a single page configuration menu item.
 */
public class PageConfigViewHolder {
    
    /**
     * Supplies every value the views show and every action run on click. The click listeners read
     * this field when they fire, not when they are created.
     */
    public PageConfigContext context;
    public final View rootView;
    public View itemContainer;
    public TextView titleView;
    public CheckBox checkBox;
    public SwitchCompat switchView;
    public View infoView;
    public TextView subtitleView;
    public ImageView iconView;
    public TextView automationIdView;
    /**
     * Host that dismisses the dialog after a dismissing action and before feedback opens.
     */
    public final ConfigMenuHost menu;
    
    public PageConfigViewHolder(PageConfigContext configContext, LayoutInflater inflater, ViewGroup parent,
                                ConfigMenuHost configMenu, Activity activity) {
        // Uses the dialog layouts, not the bottom sheet ones.
        this(configContext, inflater, parent, configMenu, activity, false);
    }
    
    @SuppressWarnings("ConstantConditions")
    public PageConfigViewHolder(PageConfigContext configContext, LayoutInflater inflater, ViewGroup parent,
                                ConfigMenuHost configMenu, Activity activity, boolean bottomSheet) {
        context = configContext;
        menu = configMenu;
        boolean enabled = configContext.isEnabled();
        PageConfigType type = configContext.getType();
        int layoutId = bottomSheet ? type.bottomSheetLayoutResId() : type.layoutResId();
        rootView = inflater.inflate(layoutId, parent, false);
        // Disabled items are drawn at 40% opacity, and their click listeners are left unset
        // further down.
        rootView.setAlpha(enabled ? 1f : .4f);
    
        if (type == PageConfigType.CUSTOM) {
            ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.page_config_stub);
            int customLayoutId = context.getCustomLayoutId();
            // inflate once into a scratch container to take over the layout params of the custom view
            ViewGroup fl = new FrameLayout(viewStub.getContext());
            inflater.inflate(customLayoutId, fl);
            // Taking child 0 relies on the custom layout having one root view. Its layout params
            // are copied to the stub, so inflating the stub keeps the custom view's size.
            ViewGroup.LayoutParams params = fl.getChildAt(0).getLayoutParams();
            viewStub.setLayoutParams(params);
            viewStub.setLayoutResource(customLayoutId);
            View stubView = viewStub.inflate();
            configContext.getCustomViewBinder().bind(stubView, configMenu);
            // Custom items return here, so the widget fields and the automation id view stay null
            // for them.
            return;
        }

        if (configContext.isHighlighted()) {
            rootView.setBackgroundColor(BaseUIUtil.getColorFromView(rootView, R.attr.accent_color_10));
        }

        itemContainer = rootView.findViewById(R.id.item_container);
        titleView = (TextView) rootView.findViewById(R.id.item_title);
        subtitleView = (TextView) rootView.findViewById(R.id.item_subtitle);
        checkBox = (CheckBox) rootView.findViewById(R.id.item_check_box);
        switchView = (SwitchCompat) rootView.findViewById(R.id.item_switch);
        infoView = rootView.findViewById(R.id.item_info);
        iconView = (ImageView) rootView.findViewById(R.id.item_icon);

        // Separator and feedback layouts get no title, controls or listeners in this block.
        // Feedback click handling is added after it.
        if (type == PageConfigType.SEPARATOR || type == PageConfigType.FEEDBACK) {
            // do nothing
        } else {
            // Later lines call both controls for every type that reaches this branch. Each such
            // layout must therefore contain both views, even when one is hidden.
            BaseUIUtil.setVisibleOrGone(checkBox, type.isCheckbox());
            BaseUIUtil.setVisibleOrGone(switchView, type.isSwitch());
        
            BaseUIUtil.setContentDescriptionByMode(titleView, configContext.getTitle(), configContext.getAutomationId());

            titleView.setText(context.getTitle());
            
            // An explicit color attribute wins. Otherwise the accent flag picks between the accent
            // color and the primary text color.
            Integer attr = context.getTitleColorAttr();
            if (attr != null) {
                titleView.setTextColor(BaseUIUtil.getColorFromView(titleView, attr));
            } else {
                titleView.setTextColor(BaseUIUtil.getColorFromView(titleView, context.isAccentTitle() ?
                                                                              R.attr.colorAccent :
                                                                              android.R.attr.textColorPrimary));
            }

            titleView.setGravity(context.getGravity());

            // The subtitle is hidden when empty or null, but its text and gravity are still set.
            BaseUIUtil.setVisibleOrGone(subtitleView, !StringUtils.isEmpty(context.getSubtitle()));
            subtitleView.setText(context.getSubtitle());
            subtitleView.setGravity(context.getGravity());

            if (type.isAction()) {
                if (enabled) {
                    itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.getAction().run();
                            if (type.dismiss()) {
                                menu.dismissPageConfigurationDialog();
                            }
                        }
                    });
                }
            } else if (type.isCheckbox() || type.isSwitch()) {
                // Runs before the listener is set, so the controls start from the context's stored
                // state.
                syncChecked();

                if (enabled) {
                    itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both controls are toggled to keep them in step, and the one matching
                            // the type gives the new value. The action runs only when no state is
                            // stored or the value differs: stored true and an unchecked checkbox
                            // give false, which is stored before the action runs. The dismiss step
                            // runs even when nothing changed.
                            checkBox.setChecked(!checkBox.isChecked());
                            switchView.setChecked(!switchView.isChecked());
                            Boolean checked = type.isCheckbox() ? checkBox.isChecked() : switchView.isChecked();
                            Boolean lastChecked = (Boolean) context.getState();
                            if (lastChecked == null || lastChecked.booleanValue() != checked.booleanValue()) {
                                context.setState(checked);
                                context.getAction().run();
                            }
                            if (type.dismiss()) {
                                menu.dismissPageConfigurationDialog();
                            }
                        }
                    });
                }
            }

            // Info visibility is set only when there is info; otherwise the layout's default
            // visibility applies.
            if (context.hasInfo()) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.getInfoAction().run();
                    }
                });
            }

            // Enabled state goes to the container, title and both controls as well as the root, so
            // pressed and disabled drawing matches the alpha set above.
            rootView.setEnabled(enabled);
            itemContainer.setEnabled(enabled);
            titleView.setEnabled(enabled);
            checkBox.setEnabled(enabled);
            switchView.setEnabled(enabled);

            if (context.getIconResId() != null) {
                iconView.setVisibility(View.VISIBLE);
                // The drawable is copied from its constant state and mutated, so tinting it leaves
                // other uses of the same resource unchanged. Tint order is accent, then the
                // title's current text color as set above, then an explicit tint attribute. With
                // none of these the drawable keeps its own colors.
                Drawable drawable = AppCompatResources.getDrawable(parent.getContext(), context.getIconResId()).getConstantState().newDrawable().mutate();
                if (context.isAccentIcon()) {
                    DrawableCompat.setTint(drawable, BaseUIUtil.getColorFromView(titleView, R.attr.colorAccent));
                } else if (context.isIconTextColored()) {
                    DrawableCompat.setTint(drawable, titleView.getCurrentTextColor());
                } else if (context.getIconTintAttr() != null) {
                    DrawableCompat.setTint(drawable, BaseUIUtil.getColorFromView(titleView, context.getIconTintAttr()));
                }
                iconView.setImageDrawable(drawable);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
        // Only the row itself animates layout changes, not its parents. The cast requires the
        // feedback layout's root to be a LinearLayout, and a click anywhere on the row opens
        // feedback.
        if (type == PageConfigType.FEEDBACK) {
            final LayoutTransition transition = new LayoutTransition();
            transition.setAnimateParentHierarchy(false);
            ((LinearLayout)rootView).setLayoutTransition(transition);
            rootView.setOnClickListener(view -> onFeedbackClick(activity, view));
        }
        automationIdView = (TextView)rootView.findViewById(R.id.automationId);
        // Layouts without an automation id view only log a warning; the holder still works.
        if (automationIdView != null) {
            automationIdView.setText(context.getAutomationId());
        } else {
            Logger2.warning("Trying to create PageConfigMenuDataHolder in " + configContext.getTitle() + " with no id!");
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Copies the stored Boolean into both controls, and can be called again after the context's
     * state changes. A null state leaves the controls as inflated and logs an error.
     */
    public final void syncChecked() {
        if (!context.getType().isCheckbox() && !context.getType().isSwitch()) {
            return;
        }
        if (context.getState() != null) {
            Boolean checked = (Boolean) context.getState();
            checkBox.setChecked(checked);
            switchView.setChecked(checked);
        } else {
            Logger2.err("Page config CheckBox failed to be initialized by initial state");
        }
    }

    /**
     * The clicked view is not used.
     */
    public final void onFeedbackClick(final Activity activity, View v) {
        openFeedback(activity);
    }
    
    /**
     * Dismisses the menu and opens feedback for the current screen.
     */
    public final void openFeedback(final Activity activity) {
        // The cast fails for activities that do not extend BaseActivity. The menu is dismissed
        // first, then the feedback sheet opens under the activity's screen name for feedback.
        final BaseActivity ba = (BaseActivity) activity;
        menu.dismissPageConfigurationDialog();
        ba.getOrCreateFeedbackLogic().showFeedbackSheet(ba.screenNameForFeedback());
    }

    @Override
    public String toString() {
        // Gives debug text in the form "[SEPARATOR: title=...]".
        return "[" + context.getType().name() + ": title=" + context.getTitle() + "]";
    }
}
