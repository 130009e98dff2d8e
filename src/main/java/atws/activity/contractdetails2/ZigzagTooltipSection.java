/*
 * Base for contract details sections that show a record's zigzag hint in a tooltip, which toggles
 * between one line and full text on tap. setupViews binds the tooltip views and its click handler.
 * setRecord stores the record that supplies the hint. refreshText reads the hint from that record,
 * passes it to OptionExerciseUtils.showIfNotEmpty, and sets the text only when that call returns
 * true.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.OptionExerciseUtils;

import app.contracts.SymbolInfo;

import control.Record;

import text.StringUtils;

/**
 * Section with a zigzag tooltip that expands and collapses on click.
 */
public abstract class ZigzagTooltipSection extends BaseCdSectionWrapper
{
  /**
   * Tooltip text view.
   */
  public TextView tooltipText;

  /**
   * Clicked to toggle the tooltip. Its visibility is handled by showIfNotEmpty in refreshText.
   */
  public View tooltipContainer;

  /**
   * Current record that has the data to present the tooltip.
   */
  public Record currentRecord;

  public ZigzagTooltipSection(String subscriptionKey, ViewGroup container, ContractDetailsHost csi, SymbolInfo symbolInfo,
      int glifResId, String titleHelpText, boolean melroViaFoldedByDefault)
  {
    super(subscriptionKey, container, csi, symbolInfo, glifResId, titleHelpText, melroViaFoldedByDefault);
  }

  @Override
  public void setupViews()
  {
    // Only the tooltip is bound here; super.setupViews is not called.
    bindTooltip();
  }

  public final void bindTooltip()
  {
    View container = getSectionView();
    tooltipContainer = container.findViewById(R.id.zigzagTooltip);
    tooltipText = tooltipContainer.findViewById(R.id.tooltip);

    tooltipContainer.setOnClickListener(this::onTooltipClick);
  }

  public final void onTooltipClick(View v)
  {
    // A tap does nothing while there is no record or its hint is empty.
    if (StringUtils.isNotEmpty(currentRecord != null ? currentRecord.getZigzagHint() : null))
    {
      // Exactly one line counts as collapsed. For example, maxLines 1 becomes Integer.MAX_VALUE,
      // and any other value becomes 1.
      boolean textIsCollapsed = tooltipText.getMaxLines() == 1;
      tooltipText.setMaxLines(textIsCollapsed ? Integer.MAX_VALUE : 1);
    }
  }

  public void setRecord(Record currentRecord)
  {
    this.currentRecord = currentRecord;
  }

  public void refreshText()
  {
    // Without a record, the tooltip's text and visibility stay as they were.
    if (currentRecord != null)
    {
      String newText = currentRecord.getZigzagHint();
      if (OptionExerciseUtils.showIfNotEmpty(tooltipContainer, newText))
      {
        tooltipText.setText(newText);

      }
    }
  }
}
