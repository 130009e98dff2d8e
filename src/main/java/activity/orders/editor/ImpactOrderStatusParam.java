/*
 * Fills an order status row from rules-backed order fields and locks it for existing orders.
 * Branded mode converts the fields' basis through OrderStatus.Companion.fromString and shows that
 * status's icon and name. Otherwise the comment becomes the title and the icon is hidden. Both
 * views are found by id under the presenter's root view, and missing views are skipped.
 */
package activity.orders.editor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.orderedit.OrderQuantityModel;

import atws.app.R;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.orders.OrderStatus;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import orders.OrderFields;

/**
 * Order status impact order entry parameter.
 */
public final class ImpactOrderStatusParam extends OrderEditorBase {
  public ImpactOrderStatusParam(OrderQuantityModel dataSource, FieldViewsBuilder fieldViewsBuilder) {
    super(dataSource, fieldViewsBuilder);
  }

  @Override public void applyOrderState(OrderFields fields) {
    // Other field types leave the row unchanged.
    if (fields instanceof OrderFields.RulesBackedOrderFields) {
      final OrderFieldViews statusView = getPresenter();
      final View statusRootView = statusView != null ? statusView.getRootView() : null;
      // A missing presenter or root view leaves these null, and the steps below check for that.
      final ImageView orderStatusImageView = statusRootView != null ? (ImageView) statusRootView.findViewById(R.id.order_status_icon) : null;

      final OrderFieldViews fieldViews = getPresenter();
      final View fieldViewRootView = fieldViews != null ? fieldViews.getRootView() : null;
      final TextView orderStatusTextView = fieldViewRootView != null ? (TextView) fieldViewRootView.findViewById(R.id.order_status_title) : null;

      if (AllowedFeatures.isBrandedMode()) {
        final Object orderStatusText = ((OrderFields.RulesBackedOrderFields)fields).getBasis();
        // A null basis leaves the icon and title as they were.
        if (orderStatusText != null) {
          final OrderStatus status = OrderStatus.Companion.fromString(orderStatusText.toString());
          if (orderStatusImageView != null) {
            orderStatusImageView.setImageResource(status.getHsbcIconResId());
          }
          if (orderStatusTextView != null) {
            orderStatusTextView.setText(status.getDisplayName());
          }
        }
      }
      else {
        final Object orderStatusText = ((OrderFields.RulesBackedOrderFields)fields).getComment();
        // A null comment changes nothing, not even the icon.
        if (orderStatusText != null) {
          if (orderStatusTextView != null) {
            orderStatusTextView.setText(orderStatusText.toString());
          }
          BaseUIUtil.setVisible(orderStatusImageView, false);
        }
      }
    }
  }

  @Override public void onUpdate() {
    // Existing orders are locked; new orders stay unlocked.
    setLocked(getDataSource().isExistingOrder());
  }
}
