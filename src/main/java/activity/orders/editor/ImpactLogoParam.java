/*
 * Shows an order's logo as a status label in an order status details view, keyed by the order's
 * bracket id. getLogoColor maps the bracket id text to a string resource through
 * OrderStatusColors. showLogoText writes that string, prefixed by a circle tinted with the bracket
 * id parsed as a color, except in branded mode. Existing orders that have a mapped logo are
 * locked.
 */
package activity.orders.editor;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import app.orderedit.OrderQuantityModel;
import app.resources2.ResourceStrings;

import atws.app.R;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import orders.OrderFields;

import orderstatus.OrderStatusColors;

/**
 * Logo field view.
 **/
public class ImpactLogoParam extends OrderEditorBase {
  public ImpactLogoParam(OrderQuantityModel dataSource, FieldViewsBuilder fieldViewsBuilder) {
    super(dataSource, fieldViewsBuilder);
  }

  @Override public OrderFieldViews createPresenter(FieldViewsBuilder fieldViewsBuilder) {
    return new OrderStatusDetailsEditor(this, fieldViewsBuilder);
  }

  @Override public void applyOrderState(OrderFields fields) {
    // The info icon shows only outside branded mode.
    BaseUIUtil.setVisible(getPresenter().getStatusInfoIcon(), !AllowedFeatures.isBrandedMode());

    // Other field types leave the description view untouched.
    if (fields instanceof OrderFields.RulesBackedOrderFields) {
      Integer logoColor = getLogoColor((OrderFields.RulesBackedOrderFields)fields);
      if (logoColor != null) {
        showLogoText(fields.getBracketId().toString(), logoColor, getPresenter().getStatusDescriptionView());
      }
    }
  }

  @Override public void onUpdate() {
    // Only existing orders with a mapped logo are locked; new orders stay editable.
    setLocked(getDataSource().isExistingOrder() && getLogoColor(getDataSource().getOrderFields()) != null);
  }

  @Override public OrderStatusDetailsEditor getPresenter() {
    return (OrderStatusDetailsEditor) super.getPresenter();
  }

  public static
  Integer getLogoColor(OrderFields.RulesBackedOrderFields queryFields) {
    // Returns null for null fields or a null bracket id; otherwise it returns the lookup result as
    // is.
    if (queryFields != null) {
      Object orderBracketId = queryFields.getBracketId();
      if (orderBracketId != null) {
        return OrderStatusColors.INSTANCE.getStatusResId(orderBracketId.toString());
      }
    }
    return null;
  }


  public static void showLogoText(String tag, int strResId, TextView view) {
    if (view == null) {
      return;
    }

    if (!AllowedFeatures.isBrandedMode()) {
      Drawable circleDrawable = AppCompatResources.getDrawable(view.getContext(), R.drawable.impact_circle_shape);
      // Color.parseColor throws IllegalArgumentException unless the tag is a color string such as
      // "#00AA00".
      DrawableCompat.setTintList(circleDrawable, ColorStateList.valueOf(Color.parseColor(tag)));

      int radius = ResourceStrings.getDimensionPixelSize(R.dimen.impact_logo_mini_image_size);
      // An ImageSpan draws its drawable at these bounds, so without them the circle would have no
      // size.
      circleDrawable.setBounds(0, 0, radius, radius);

      ImageSpan circleSpan = new ImageSpan(circleDrawable, ImageSpan.ALIGN_BASELINE);

      // 2 spaces for drawable
      SpannableString statusText = new SpannableString("  " + ResourceStrings.getString(strResId));
      // Only the first space is replaced by the circle; the second separates it from the text.
      statusText.setSpan(circleSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

      view.setText(BaseUIUtil.toDisplayText(statusText));
    } else {
      // Branded mode shows the status text alone, without the circle.
      view.setText(strResId);
    }
  }
}
