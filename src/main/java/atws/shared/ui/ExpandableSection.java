/*
 * Drives a collapsible section: the constructor looks up the title, indicator, content, header and
 * focus views under the root, wires the header click to flip the expanded flag, and applies the
 * initial state without moving focus. Each change goes through applyExpanded, which shows either
 * the collapsed or the expanded indicator along with the content. It requests focus only for
 * expansions made through setExpandedAnimated, which the header click uses. setLocked detaches the
 * header click and hides both indicators; unlocking redraws them from the current flag.
 */
package atws.shared.ui;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import resources.ViewIds;

/**
 * Hosts a toggleable region backed by root, collapsed, and expanded views.
 */
public abstract class ExpandableSection {

    public final View rootView;
    public final TextView titleView;
    public final View collapsedView;
    public final View expandedView;
    public final View contentView;
    public final View focusView;
    public final View toggleView;
    public boolean expanded;

    public final View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setExpandedAnimated(!expanded);
        }
    };

    public ExpandableSection(View root, int contentViewId, int focusableViewId, String title,
                                boolean initiallyExpanded) {
        // Assigned before initViews so subclasses can read getRootView() there; initViews runs
        // before the remaining final fields are set, so it must not use them.
        rootView = root;
        initViews();
        titleView = (TextView) root.findViewById(ViewIds.section_title);
        // The title view is dereferenced directly, so every root passed in must contain
        // section_title.
        titleView.setText(title);
        collapsedView = root.findViewById(ViewIds.collapsed_indicator);
        expandedView = root.findViewById(ViewIds.expanded_indicator);
        contentView = root.findViewById(contentViewId);
        toggleView = root.findViewById(ViewIds.section_header);
        if (toggleView != null) {
            toggleView.setOnClickListener(toggleListener);
        }
        focusView = root.findViewById(focusableViewId);
        applyExpanded(initiallyExpanded, false);
    }

    public static boolean isExpanded(ExpandableSection section) {
        return section.expanded;
    }

    public static View getFocusView(ExpandableSection section) {
        return section.focusView;
    }

    public abstract void initViews();

    public void setExpandedAnimated(boolean expandedValue) {
        applyExpanded(expandedValue, true);
    }

    public void applyExpanded(boolean expandedValue, boolean animate) {
        this.expanded = expandedValue;
        BaseUIUtil.setVisibleOrGone(collapsedView, !expandedValue);
        BaseUIUtil.setVisibleOrGone(expandedView, expandedValue);
        BaseUIUtil.setVisibleOrGone(contentView, expandedValue);
        if (expandedValue && animate) {
            requestFocusDeferred();
        }
    }

    public View getRootView() {
        return rootView;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void requestFocusDeferred() {
        if (focusView == null) {
            return;
        }

        // Posting moves the focus request to a later pass of the UI thread, after the visibility
        // changes just made.
        focusView.post(new Runnable() {
            @Override
            public void run() {
                getFocusView(ExpandableSection.this).requestFocus();
            }
        });
    }

    public void setVisible(boolean visible) {
        getRootView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLocked(boolean locked) {
        if (locked) {
            if (toggleView != null) {
                toggleView.setOnClickListener(null);
            }
            if (collapsedView != null) {
                collapsedView.setVisibility(View.GONE);
            }
            if (expandedView != null) {
                // INVISIBLE rather than GONE keeps the indicator's space in the header; the
                // content and the expanded flag are left as they are.
                expandedView.setVisibility(View.INVISIBLE);
            }
            return;
        }

        if (toggleView != null) {
            toggleView.setOnClickListener(toggleListener);
        }
        // Unlocking restores the indicators from the stored flag; locking never touched content
        // visibility.
        BaseUIUtil.setVisibleOrGone(collapsedView, !expanded);
        BaseUIUtil.setVisibleOrGone(expandedView, expanded);
    }
}
