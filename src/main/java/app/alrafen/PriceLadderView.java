/*
 * Builds a vertical ladder of price rows, one TextView per row, stepping down by a fixed size so
 * the current price sits near the middle, and lets the user pick one row. Each row's
 * PriceLadderItem is stored as its view's tag, so the shared click listener can find it, clear the
 * other selections and pass the row's text to the SelectionListener. getSelectedPrice parses the
 * chosen row back through the same PriceRule that formatted it.
 */
package app.alrafen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.ui.component.CenterScrollView;
import atws.shared.util.BaseUIUtil;

import control.PriceRule;
import control.PriceValue;

import h5.DimenIds;
import h5.DrawableIds;
import h5.LayoutIds;
import h5.ViewIds;

import text.StringUtils;

import java.util.LinkedList;
import java.util.List;

import app.navigation.NavigationHub;

public class PriceLadderView {
  public interface SelectionListener {
    void onSelected(CharSequence text);
  }
  
  public static class PriceLadderItem {
    public final TextView textView;
    public boolean selected;
    public int selectedTextColor;
    public int unselectedTextColor;
    public int selectedBackground;
    
    /**
     * The colors are resolved before setSelected runs, because it reads them; the tag set at the
     * end is what itemClickListener casts back from the clicked view.
     */
    public PriceLadderItem(View view, CharSequence value, boolean select, int selectedBgColor) {
      textView = BaseUIUtil.findTextView(view, ViewIds.ladder_item_text);
      textView.setText(value);
      selectedBackground = selectedBgColor;
      
      selectedTextColor = BaseUIUtil.resolveColor(view.getContext(), DimenIds.ladder_selected_text);
      unselectedTextColor = BaseUIUtil.resolveColor(view.getContext(), DimenIds.ladder_text);
      
      setSelected(select);
      
      textView.setTag(this);
    }
    
    public boolean isSelected() {
      return selected;
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
      
      if (selected) {
        textView.setBackgroundColor(selectedBackground);
      } else {
        textView.setBackgroundResource(DrawableIds.ladder_item_background); 
      }
      
      textView.setTextColor(selected ? selectedTextColor : unselectedTextColor);
    }
 
    public TextView getTextView() {
      return textView;
    }
  }
  
  /**
   * Fixed once when the class loads: 9 rows when the portfolio context is a tablet, otherwise 7 if
   * isTabletNow is true, else 5.
   */
  public static final int VISIBLE_ROWS = BaseUIUtil.isTablet(NavigationHub.getPortfolioIntents().getContext()) ? 9 : BaseUIUtil.isTabletNow() ? 7 : 5; 
  public final List items = new LinkedList();
  public final CenterScrollView scrollView;
  public SelectionListener listener;
  public final PriceRule provider;
  public final View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      PriceLadderItem clickedItem = (PriceLadderItem)view.getTag();
      // Clicking a row that is already selected changes nothing and does not notify the listener.
      if (!clickedItem.isSelected()) {
        for (Object o: items) {
          PriceLadderItem item = (PriceLadderItem)o;
          if (item.isSelected()) {
            item.setSelected(false);  
          }
        }
        clickedItem.setSelected(true);
        
        if (listener != null) {
          listener.onSelected(clickedItem.getTextView().getText());
        }
      }
    }
  };

  public PriceLadderView(Activity ownerActivity, LayoutInflater inflater, PriceRule priceRule, 
			              String currentPrice, 
			              String selectedPrice, 
			              double targetStep,
			              int rowSelectedColor) {
    // Uses the activity's decor view as the root for finding the ladder container and scroll view.
    this(ownerActivity.getWindow().getDecorView(), inflater, priceRule, currentPrice, selectedPrice, targetStep, rowSelectedColor);
  }

  public PriceLadderView(View contentView, LayoutInflater inflater, PriceRule priceRule, 
                          String currentPrice, 
                          String selectedPrice, 
                          double stepSize,
                          int selectedBackgroundColor) {
    ViewGroup ladderContainer = (ViewGroup)contentView.findViewById(ViewIds.ladder_container);
    scrollView = (CenterScrollView)contentView.findViewById(ViewIds.ladder_scroll);
    View ladderItemView = null;
    provider = priceRule;
    
    PriceValue currentPriceValue = priceRule.parse(currentPrice);
    double currentPriceDouble  = currentPriceValue.getValue();
    
    // The index of the middle row, for example 2 for 5 rows.
    int midRow = (int)Math.floor(VISIBLE_ROWS / 2);
    // if price rule is not fractional, we don't want to go into negative prices land.  
    double priceDouble = !priceRule.isFractional() ? Math.max(0.0d,  currentPriceDouble - (midRow * stepSize)) : 
                                                     currentPriceDouble - (midRow * stepSize);
    // Moves from the bottom row up to the top row. With price 10, step 0.5 and 5 rows, the bottom
    // is 9 and the top is 11, giving 11, 10.5, 10, 9.5, 9. With a non-fractional rule, price 0.5
    // and step 1, the bottom is clamped to 0 and the rows are 4, 3, 2, 1, 0.
    priceDouble += stepSize * (VISIBLE_ROWS - 1);

    int selectedRow = -1;
    // For a non-fractional rule the loop also stops once the price drops below zero.
    for (int i = 0; i < VISIBLE_ROWS && (!(priceDouble < 0) || priceRule.isFractional()); i++) {    	
      ladderItemView = inflater.inflate(LayoutIds.price_ladder_item, null);
      String priceString = priceRule.toPriceValue(priceDouble).toString();
      // Rows are matched on formatted text, so selectedPrice has to be in the form the price rule
      // produces.
      boolean selected = StringUtils.areEqual(selectedPrice, priceString);

      PriceLadderItem ladderItem = new PriceLadderItem((View)ladderItemView, priceString, selected, selectedBackgroundColor);
      ladderItem.getTextView().setOnClickListener(itemClickListener);
      
      items.add(ladderItem);
      
      ladderContainer.addView(ladderItemView);
      
      priceDouble -= stepSize;
      if (selected) { selectedRow = i; }
    }
    
    if (selectedRow != -1) {
      // A selected row above the middle scrolls to TOP, one below it scrolls to BOTTOM, and the
      // middle row scrolls to CENTER.
      scrollView.scrollToPosition(selectedRow == midRow ? CenterScrollView.ScrollPosition.CENTER :
                                   selectedRow > midRow ? CenterScrollView.ScrollPosition.BOTTOM :
                                                             CenterScrollView.ScrollPosition.TOP);
    }
    
    // post-process work
    View topView = contentView.findViewById(ViewIds.ladder_top);
    if (topView != null && ladderItemView != null) {
      // In UNSPECIFIED mode the size 1 is ignored, so the last row built reports its natural
      // height, and the top view gets the height of three rows.
      int uhSpec = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED);
      ladderItemView.measure(uhSpec, uhSpec);
      topView.setMinimumHeight(ladderItemView.getMeasuredHeight() * 3);
    }
  }
  
  public double getSelectedPrice() {
    for (Object o: items) {
      PriceLadderItem ladderItem = (PriceLadderItem)o;
      if (ladderItem.isSelected()) {
        // Returns the first selected row's parsed value, or 0.0 when no row is selected.
        return provider.parse(ladderItem.getTextView().getText().toString()).getValue();
      }
    }
    
    return 0.0d;
  }

  public void setListener(SelectionListener listener) {
    this.listener = listener;
  }
  
}
