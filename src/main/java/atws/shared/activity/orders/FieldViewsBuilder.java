/*
 * A chained builder collecting what OrderFieldViews needs to bind a field row: the activity, the
 * root view, view ids, the value listener, flags, the option list and the panel data source. Each
 * setter returns the builder, so calls chain, as ViewAttachController does. A view id left at
 * Integer.MAX_VALUE means there is no such view, and OrderFieldViews then leaves the matching
 * field null.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class FieldViewsBuilder {

    public Activity activity;
    /**
     * All view ids start at Integer.MAX_VALUE, the "not set" marker checked before any
     * findViewById.
     */
    public int primaryViewId = Integer.MAX_VALUE;
    public int labelViewId = Integer.MAX_VALUE;
    public int secondaryViewId = Integer.MAX_VALUE;
    public int tertiaryViewId = Integer.MAX_VALUE;
    public int quaternaryViewId = Integer.MAX_VALUE;
    public int quinaryViewId = Integer.MAX_VALUE;
    public OrderFieldBase.ValueListener callbacks;
    public View view;
    /**
     * Stored and read back only through the builder's own accessors.
     */
    public boolean enabledFlag;
    public boolean labelAsValue;
    /**
     * The field's option list, as a raw List, so the element type is not checked.
     */
    public List items;
    public OrderPanelHost dataSource;

    public Activity getActivity() {
        return activity;
    }
    public FieldViewsBuilder setActivity(Activity context) {
        activity = context;
        return this;
    }

    public OrderFieldBase.ValueListener getCallbacks() {
        return callbacks;
    }
    public FieldViewsBuilder setCallbacks(OrderFieldBase.ValueListener handler) {
        callbacks = handler;
        return this;
    }

    public View getView() {
        return view;
    }
    public FieldViewsBuilder setView(View root) {
        view = root;
        return this;
    }

    public FieldViewsBuilder setItems(List options) {
        items = options;
        return this;
    }
    public List getItems() {
        return items;
    }

    public FieldViewsBuilder setEnabledFlag(boolean flag) {
        enabledFlag = flag;
        return this;
    }
    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    /** The display (value text) view; with labelAsValue and none set, the label view shows the value. */
    public int getTertiaryViewId() {
        // For example, with labelViewId 7, labelAsValue set and no tertiary id, the result is 7.
        // Once the tertiary id is set to 9, the result is 9 whatever labelAsValue is.
        return labelAsValue && tertiaryViewId == Integer.MAX_VALUE ? labelViewId : tertiaryViewId;
    }

    public FieldViewsBuilder setLabelAsValue(boolean flag) {
        labelAsValue = flag;
        return this;
    }
    public FieldViewsBuilder setTertiaryViewId(int viewId) {
        tertiaryViewId = viewId;
        return this;
    }

    public int getSecondaryViewId() {
        return secondaryViewId;
    }

    public FieldViewsBuilder setSecondaryViewId(int viewId) {
        secondaryViewId = viewId;
        return this;
    }

    public int getPrimaryViewId() {
        return primaryViewId;
    }
    public FieldViewsBuilder setPrimaryViewId(int viewId) {
        primaryViewId = viewId;
        return this;
    }

    public int getLabelViewId() {
        return labelViewId;
    }
    public FieldViewsBuilder setLabelViewId(int viewId) {
        labelViewId = viewId;
        return this;
    }

    public int getQuinaryViewId() {
        return quinaryViewId;
    }

    public FieldViewsBuilder setQuinaryViewId(int viewId) {
        quinaryViewId = viewId;
        return this;
    }

    public int getQuaternaryViewId() {
        return quaternaryViewId;
    }

    public FieldViewsBuilder setQuaternaryViewId(int viewId) {
        quaternaryViewId = viewId;
        return this;
    }

    public OrderPanelHost getDataSource() {
        return dataSource;
    }

    public FieldViewsBuilder setDataSource(OrderPanelHost dataSource) {
        this.dataSource = dataSource;
        return this;
    }
}
