/*
 * Shows a contract's initial and maintenance margin for long and short positions in four value
 * rows. Each row tries a side-specific market field first and falls back to the general field of
 * the same kind. Rows are created in onViewCreatedGuarded against the inflated view and dropped in
 * onDestroyViewGuarded. Each record update hides the whole section when the record carries no
 * margins object. The subscription is a plain section subscription built from the fragment logic's
 * section descriptor.
 */
package atws.activity.contractdetails4.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails2.ContractDetailsMarketField;
import atws.activity.contractdetails4.ContractDetails4BaseFragment;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;

import app.contractdetails4.ContractDetails4SectionSubscription;

import control.MktDataChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractDetails4MarginSectionFragment extends ContractDetails4BaseFragment<ContractDetails4SectionSubscription>{

  /**
   * Holds one row per displayed value. It is filled when the view is created and cleared when the
   * view is destroyed, so a recreated view never keeps rows bound to old TextViews or gains
   * duplicate rows.
   */
  private final List<MarginValueRow> m_marginDataList = new ArrayList<>();

  @Override
  public ContractDetails4SectionSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData contractDetailsData, Object... params) {
    return new MarginSubscription(key, fragLogic, contractDetailsData, fragLogic.getSectionDescriptor());
  }

  @Override
  public String loggerName() {
    return "ContractDetails4MarginSectionFragment";
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.contract_details_4_margin_section, container, false);
  }

  @Override
  public void onDestroyViewGuarded() {
    m_marginDataList.clear();
    super.onDestroyViewGuarded();
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    // Binds the info icon to the "android_margin_info" FAQ entry.
    FaqUtils.bindFaqClick(view.findViewById(R.id.margin_info_icon), "android_margin_info", null, true);

    // Pairs each side-specific field with its general counterpart: both initial rows fall back to
    // MARGIN_INITIAL, and both maintenance rows fall back to MARGIN_MAINTENANCE.
    m_marginDataList.addAll(Arrays.asList(
        new MarginValueRow(view, ContractDetailsMarketField.MARGIN_INITIAL_LONG, ContractDetailsMarketField.MARGIN_INITIAL, R.id.long_initial_value),
        new MarginValueRow(view, ContractDetailsMarketField.MARGIN_INITIAL_SHORT, ContractDetailsMarketField.MARGIN_INITIAL, R.id.short_initial_value),
        new MarginValueRow(view, ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.long_maintenance_value),
        new MarginValueRow(view, ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.short_maintenance_value)
        ));
  }

  @Override
  public void updateFromRecordUi(Record record, MktDataChangesSet changes) {
    JSONObject jsonObject = record.margins();
    // A null margins object hides the whole section view and skips the row updates.
    BaseUIUtil.setVisibleOrGone(getView(), jsonObject != null);
    if (jsonObject == null) {
      return;
    }

    for (MarginValueRow marginDataRow : m_marginDataList) {
      marginDataRow.updateFromRecord(record);
    }
  }


  /**
   * Binds one margin TextView to a primary market field and a fallback market field.
   */
  public static class MarginValueRow {
    public final ContractDetailsMarketField primaryField;
    public final ContractDetailsMarketField fallbackField;
    public final TextView valueView;

    public MarginValueRow(View mainView, ContractDetailsMarketField primaryField, ContractDetailsMarketField fallbackField, int valueViewResId) {
      this.primaryField = primaryField;
      this.fallbackField = fallbackField;
      this.valueView = mainView.findViewById(valueViewResId);
    }

    public void updateFromRecord(Record rcd) {
      boolean isPrimaryVisible = primaryField.visibleInUI(rcd);
      boolean isFallbackVisible = fallbackField.visibleInUI(rcd);
      // The row stays visible if either field has something to show.
      BaseUIUtil.setVisibleOrGone(valueView, isPrimaryVisible || isFallbackVisible);
      // Example: if MARGIN_INITIAL_SHORT is not visible for this record but MARGIN_INITIAL is, the
      // short initial value shows the general initial margin. If neither field is visible, the row
      // is hidden and its text is still set from the fallback.
      String value = isPrimaryVisible ? primaryField.recordValue(rcd) : fallbackField.recordValue(rcd);
      valueView.setText(value);
    }
  }


  public static class MarginSubscription extends ContractDetails4SectionSubscription {

    public MarginSubscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData contractDetailsData, ContractDetails4SectionDescriptor sectionDescriptor) {
      super(key, fragLogic, contractDetailsData, sectionDescriptor);
    }

    @Override
    public String loggerName() {
      return "ContractDetails4MarginSectionSubscription";
    }
  }

}
