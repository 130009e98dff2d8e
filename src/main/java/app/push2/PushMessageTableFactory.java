/*
 * Builds the row holders for the push message table. Each PushRowHolder looks up its views once,
 * and binding a PushTableRow fills in the title, time and body. The holder then applies the
 * expanded look, which follows the row's getFilter flag.
 */
package app.push2;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import com.ibpush.service.PushMessage;

import model2.ColumnModelBase;

import resources.ViewIds;

public class PushMessageTableFactory extends TableColumn {
  @Override
  public ColumnCell createViewHolder(View view) {
    return new PushRowHolder(view);
  }

  public static class PushRowHolder extends ColumnCell {
    public final ChevronView chevron;
    public final View dividerView;
    public final TextView extraView;
    public final TextView titleView;
    public final TextView bodyView;
    public final TextView detailView;
    public final TextView timeView;

    /**
     * The detail and extra views start GONE (8), and nothing in this class shows them again;
     * setExpanded(null) gives a new holder the collapsed look with a bold time.
     */
    public PushRowHolder(View view) {
      super(view);
      this.titleView = (TextView) view.findViewById(ViewIds.push_title);
      this.detailView = (TextView) view.findViewById(ViewIds.push_detail);
      this.timeView = (TextView) view.findViewById(ViewIds.push_time);
      this.bodyView = (TextView) view.findViewById(ViewIds.push_body);
      this.chevron = (ChevronView) view.findViewById(ViewIds.push_chevron);
      this.extraView = (TextView) view.findViewById(ViewIds.push_extra);
      this.dividerView = view.findViewById(ViewIds.push_divider);
      this.detailView.setVisibility(8);
      this.extraView.setVisibility(8);
      setExpanded(null);
    }

    /**
     * The row counts as expanded only when it is not null and getFilter is true: the chevron
     * points up, the body is VISIBLE (0) rather than GONE (8), and the divider is visible rather
     * than invisible.
     */
    public final void setExpanded(PushTableRow pushTableRow) {
      int i;
      boolean z = true;
      if (pushTableRow == null || !pushTableRow.getFilter()) {
        z = false;
      }
      this.chevron.setDirection(z ? Chevron.Direction.UP : Chevron.Direction.DOWN);
      this.bodyView.setVisibility(z ? 0 : 8);
      BaseUIUtil.setVisibleOrInvisible(this.dividerView, z);
      Typeface typeface = Typeface.SERIF;
      // Unread messages (and the empty holder) show the time in bold.
      if (pushTableRow == null || pushTableRow.getMessage().isUnread()) {
        i = 1;
      } else {
        i = 0;
      }
      // Style 1 is Typeface.BOLD and 0 is NORMAL, and the family is always SERIF.
      this.timeView.setTypeface(typeface, i);
    }

    @Override
    public void bind(ColumnModelBase columnModelBase) {
      bindMessage((PushTableRow) columnModelBase);
    }

    /**
     * The text is set before the expanded state, so a recycled holder fully takes on the new row's
     * look on each bind.
     */
    public void bindMessage(PushTableRow pushTableRow) {
      PushMessage message = pushTableRow.getMessage();
      this.titleView.setText(message.getTitle());
      this.timeView.setText(message.getTimeText());
      this.bodyView.setText(message.getBody());
      setExpanded(pushTableRow);
    }
  }
}
