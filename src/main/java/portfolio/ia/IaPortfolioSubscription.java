package portfolio.ia;

import com.connection.fix.FixUtils;

import app.partitioned.PartitionRow;
import app.partitioned.PartitionRowsAnimation;
import app.partitioned.CymeRexLogic;

import cymerex.CymeRexTableModel;

import portfolio.PartitionFlags;

import uportfolio.PortfolioFilter;

import control.AllowedFeatures;

/**
 * Portfolio table logic limited to one account. While it subscribes, it sets the shared
 * PortfolioFilter account to accountFilter, and it puts back the account saved at construction on
 * unsubscribe. It builds subscription and column parameter strings with "ro" and "ia" flags,
 * ignores clicks on read-only partitions and never clears the table. buildExpandedKeysString reads
 * the expanded state of partitionSubscription, so setPartitionSubscription must be called first
 * for an account code that contains a dot.
 */
public class IaPortfolioSubscription extends CymeRexLogic {
  public final String accountFilter;
  /**
   * The filter account found at construction. It stays null when there is no filter.
   */
  public String savedFilter;
  public ZentaTorFragmentSubscription partitionSubscription;

  public IaPortfolioSubscription(CymeRexTableModel tableModel, int filterType, int guiArrange, String accountCode) {
    super(tableModel, filterType, guiArrange);
    accountFilter = accountCode;
    final PortfolioFilter portfolioFilter = getControlSettings().getPortfolioFilter();
    if (portfolioFilter != null)
      savedFilter = portfolioFilter.getAccount();
  }

  @Override
  public void scheduleSubscribeData(boolean columns) {
    // The account is switched before super schedules the subscription, so the request covers this
    // account.
    final PortfolioFilter portfolioFilter = getControlSettings().getPortfolioFilter();
    if (portfolioFilter != null) {
      portfolioFilter.setAccount(accountFilter);
    }
    super.scheduleSubscribeData(columns);
  }

  @Override
  public String getPortfolioKey(PortfolioFilter portfolioFilter) {
    // With no filter, the key is the account code itself.
    if (portfolioFilter == null)
      return accountFilter;
    else
      return super.getPortfolioKey(portfolioFilter);
  }

  @Override
  public String getSubscribeParams() {
    // The ":ro" part follows isReadonlyPartitionEnabled and each ":ia" follows
    // isInteractiveAdvisorsEnabled. With both on and row id X, the result is
    // "1,:ro:ia;2,X:mv:fupl:uplp:ro:ia". With both off it is "1,;2,X:mv:fupl:uplp:ro".
    boolean hidePortfoliosInFromDefaultForReadOnly = AllowedFeatures.isReadonlyPartitionEnabled();
    boolean readOnly = AllowedFeatures.isInteractiveAdvisorsEnabled();
    return "1," +
        (hidePortfoliosInFromDefaultForReadOnly ? ":ro" : "") +
        (readOnly ? ":ia" : "") + ";" +
        "2" + "," +
        getPortfolioHolderRowId() + ":" + "mv" + ":" + "fupl" + ":" + "uplp" + ":" + "ro" + (readOnly ? ":ia" : "");
  }

  @Override
  public String getColumnsParams() {
    PartitionFlags pf = new PartitionFlags();
    pf.add("ro");
    pf.add("ia");
    return pf.build();
  }

  @Override
  public void unsubscribeFromPortfolio(boolean forced) {
    super.unsubscribeFromPortfolio(forced);
    // The saved account is put back only after super has unsubscribed.
    final PortfolioFilter portfolioFilter = getControlSettings().getPortfolioFilter();
    if (portfolioFilter != null) {
      portfolioFilter.setAccount(savedFilter);
    }
  }

  @Override
  public String getEmptyColumnsParams() {
    PartitionFlags pf = new PartitionFlags();
    pf.add(getPortfolioHolderRowId());
    pf.add("mv");
    pf.add("fupl");
    pf.add("uplp");
    pf.add("ro");
    pf.add("ia");
    return pf.build();
  }

  public void setPartitionSubscription(ZentaTorFragmentSubscription partitionSubscription) {
    this.partitionSubscription = partitionSubscription;
  }

  @Override
  public void onSubsectionClick2(int clickedParentRow, PartitionRow parentRow, PartitionRowsAnimation anim, boolean isLongPress) {
    // Read-only partitions return before super can react to the click.
    if (parentRow.getPartition().isReadOnly()) {
      return;
    }

    super.onSubsectionClick2(clickedParentRow, parentRow, anim, isLongPress);
  }

  @Override
  public void clearTable() {
    // Intentionally empty.
  }

  @Override
  public String buildExpandedKeysString() {
    // Example: for account "U1.A" the dot is at index 2, so the key is "U1." with the dot kept,
    // followed by the column params. When the partition is collapsed, "U1.A" with the empty-column
    // params is appended too. An account code without a dot returns null.
    final int subTypeSeparatorIndex = accountFilter.indexOf('.');
    if (subTypeSeparatorIndex != -1) {
      String accountKey = accountFilter.substring(0, subTypeSeparatorIndex + 1);
      StringBuilder sb = new StringBuilder();
      sb.append(accountKey).append(FixUtils.KEY_VALUE_SEPARATOR)
          .append(getColumnsParams()).append(FixUtils.ENTRY_SEPARATOR);
      if (!partitionSubscription.isExpanded())
        sb.append(accountFilter).append(FixUtils.KEY_VALUE_SEPARATOR)
            .append(getEmptyColumnsParams()).append(FixUtils.ENTRY_SEPARATOR);
      return sb.toString();
    }
    return null;
  }
}
