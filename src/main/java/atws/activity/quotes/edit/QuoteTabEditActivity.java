/*
 * Lets the user reorder, select and delete the watchlist tabs of the active watchlist config, then
 * save the new list back to it. openTabEditPage passes the current tab names as an extra.
 * fillAdapter maps each name back to its page item and wraps it in a WatchlistRow. Deleting
 * rebuilds the row list, and saving writes the pages in displayed order, keeps the current tab
 * selected and reloads the quotes subscription. Leaving with unsaved changes goes through
 * navigateAway: the pending action is parked in m_navigateAway while save dialog 4 is shown, and
 * m_finishNavigate runs it afterwards. m_resultData carries the modified-content extra across
 * recreation and back to the caller.
 */
package atws.activity.quotes.edit;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.DescriptionHost;
import atws.activity.fenlemex.WatchlistLibraryWebAppActivity;
import atws.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import atws.activity.quotes.QuotesSubscription2;
import atws.app.R;
import atws.shared.activity.base.ActivityFinishCallback;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.ToggleState;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.AllowedFeatures;
import control.ConnectionController;

import app.watchlist.sync.WatchlistSyncHelper;

import navigation.NavigateAwayListener;

import app.resources2.ResourceStrings;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import utils.Logger2;

public class QuoteTabEditActivity extends BasePageEditActivity2<WatchlistRow>
implements NavigateAwayListener, ConfigMenuHost {

  /**
   * Toolbar title shown when no row is checked; SELECTED_TITLE follows the count when some are.
   */
  private static final String TITLE = ResourceStrings.getString(R.string.MANAGE_TABS);
  private static final String SELECTED_TITLE = ResourceStrings.getString(R.string.SELECTED);
  private QuoteEditAdapter m_adapter;
  /**
   * Set when a checked row is deleted and cleared after saving; combined with isOrderChanged() it
   * forms isChanged().
   */
  private boolean m_dataEdited;
  /**
   * Navigation action held while the save dialog is open; run and cleared by m_finishNavigate.
   */
  private Runnable m_navigateAway;
  /**
   * Delete button from the custom toolbar layout; stays null if the toolbar or view is absent, so
   * every use checks it.
   */
  private View m_deleteTool;

  /**
   * Shared by both buttons of dialog 4. It runs the parked action once, then removes the dialog so
   * the next showDialog(4) builds a fresh one.
   */
  private final Runnable m_finishNavigate =
      new Runnable() {
        public void run() {
          if (m_navigateAway != null) {
            m_navigateAway.run();
            m_navigateAway = null;
          }
          removeDialog(4);
        }
      };
  /**
   * String array read from the save result intent. It is restored from saved state or launch
   * extras, returned on back press and forwarded to the library screen.
   */
  private String[] m_resultData;


  public static String[] constructPageListItems() {
    return constructPageListItems(WatchlistSyncHelper.getActiveConfig().getPages());
  }

  /**
   * Produces one name per page, index for index, so position i in the array matches page i; an
   * empty page list gives an empty array.
   */
  public static String[] constructPageListItems(List<QuotePagePersistentItem> pages) {
    String[] cellContents = new String[pages.size()];
    for (int i=0; i<pages.size(); i++) {
      QuotePagePersistentItem pagePersistentItem = pages.get(i);
      String title = pagePersistentItem.getName();
      if (!StringUtils.isNotEmpty(title)) {
        title = pagePersistentItem.getName();
      }
      cellContents[i] = title ;
    }
    return cellContents;
  }

  @Override
  public Dialog onCreateDialog(int id) {
    // Dialog 160 is shown when the add button is tapped while rows are checked. Confirming resets
    // the toolbar to the unselected state (the rows' checked flags are not touched here) and then
    // opens the library.
    if (id == 160) {
      Dialog dialog;
      dialog =
          BaseUIUtil.createDialogFromResId(
              QuoteTabEditActivity.this,
              R.string.TABS_SELECTION_RESET_CONFIRM,
              new Runnable() {
                public void run() {
                  notifyActivityInt(0);
                  navigateToWatchListLibrary();
                }
              },
              null);
      return dialog;
    } else if (id == 4) {
      String message = ResourceStrings.getString(R.string.SAVE_CHANGES);
      Dialog dialog = BaseUIUtil.createDialog(this, message, R.string.SAVE, R.string.DISCARD,
          new Runnable() {
            @Override
            public void run() {
              saveWatchlists();
              setResultIntentOnSave(new Intent());
              m_finishNavigate.run();
            }
          }, m_finishNavigate);
      return dialog;
    } // Else - it can be a dialog from BasePageEditActivity.
    return super.onCreateDialog(id);
  }

  /**
   * Scans every adapter row, so the cost grows with the tab count; used for the toolbar count and
   * to guard deletion.
   */
  private int getSelectedRowCount() {
    int count = 0;
    for (ToggleState row : m_adapter.getRows()) {
      if (row.isChecked()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Keeps unchecked rows in their order and drops checked ones. For rows A (checked), B, C
   * (checked) the result is [B] and m_dataEdited becomes true. With nothing checked the list is
   * left untouched.
   */
  private void handleDeleteClick() {
    if (getSelectedRowCount() > 0) {
      ArrayList<ToggleState> rows = m_adapter.getRows();
      ArrayList<WatchlistRow> newRows = new ArrayList<>();
      for (int i = 0; i < rows.size(); i++) {
        WatchlistRow row = (WatchlistRow) rows.get(i);
        if (!row.isChecked()) {
          newRows.add(row);
        } else {
          m_dataEdited = true;
        }
      }
      notifyWithRows(newRows);
    }
  }

  /**
   * Wrapped in navigateAway so unsaved edits prompt first. It collapses the activity stack back to
   * the library screen or a DescriptionHost. Only if some activity is still running is the library
   * started for a result, with m_resultData forwarded when present.
   */
  private void navigateToWatchListLibrary() {
    navigateAway(
        new Runnable() {
          public void run() {
            ActivityCollapser.getInstance()
                .collapseToWithCallback(
                    QuoteTabEditActivity.this,
                    WatchlistLibraryWebAppActivity.class,
                    new ActivityFinishCallback() {
                      @Override
                      public void onFinish(Activity activity, boolean anyActivityIsRunning) {
                        if (anyActivityIsRunning) {

                          Intent selCode =
                              WatchlistLibraryWebAppActivity.createIntent(
                                  QuoteTabEditActivity.this,
                                  WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MANAGE_TABS,
                                  null);
                          if (m_resultData != null) {
                            selCode.putExtra("atws.form.quotes.quotesPageContentModified", m_resultData);
                          }
                          startActivityForResult(
                              selCode, RequestCodes.WATCHLIST_LIBRARY);
                        }
                      }

                      @Override
                      public boolean isTargetReached(Activity activity) {
                        return (activity instanceof WatchlistLibraryWebAppActivity ||
                            activity instanceof DescriptionHost);
                      }
                    });
          }
        });
  }

  /**
   * With cnt 2 the title becomes "2 " plus SELECTED_TITLE and the delete tool shows; with 0 the
   * plain title returns and the tool is hidden.
   */
  private void notifyActivityInt(int cnt) {
    getTwsToolbar().setTitleText(cnt > 0 ? (cnt + " " + SELECTED_TITLE) : TITLE);
    if (m_deleteTool != null) {
      m_deleteTool.setVisibility(cnt > 0 ? View.VISIBLE : View.GONE);
    }
    handleToolBarUIForSelection(cnt > 0);
  }

  @Override
  public final void notifyActivity() {
    int cnt = getSelectedRowCount();
    notifyActivityInt(cnt);
  }

  /**
   * Resolves a tab name to its page item: first an exact, null-safe match, then a case-insensitive
   * one. For name "Tech" and a page named "tech" the second loop matches. The first hit wins, and
   * null is returned when nothing matches.
   */
  private static QuotePagePersistentItem constructFromPageName(String pageName) {
    List<QuotePagePersistentItem> pages = WatchlistSyncHelper.getActiveConfig().getPages();
    QuotePagePersistentItem item = null;
    for (QuotePagePersistentItem page : pages) {
      if (Logger2.equalsNullSafe(page.getName(), pageName)) {
        item = page;
        break;
      }
    }

    if (item == null) {
      for (QuotePagePersistentItem page : pages) {
        if (StringUtils.equalsIgnoreCase(page.getName(), pageName)) {
          item = page;
          break;
        }
      }
    }

    return item;
  }

  /**
   * Replaces the contents of the adapter's own list in place, not the list object, then refreshes
   * the views and the toolbar count.
   */
  private void notifyWithRows(ArrayList<WatchlistRow> newRows) {
    m_adapter.getRows().clear();
    m_adapter.getRows().addAll(newRows);
    m_adapter.notifyDataSetChanged();
    notifyActivity();
  }

  /**
   * Names come from the active config at launch; the result arrives under RequestCodes.TAB_EDIT.
   */
  public static void openTabEditPage(Activity activity) {
    Intent intent = new Intent(activity, QuoteTabEditActivity.class);
    String[] cellContents = constructPageListItems();
    intent.putExtra("atws.form.quotes.quotesPageContent", cellContents);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    activity.startActivityForResult(intent, RequestCodes.TAB_EDIT);
  }

  /**
   * Null names are skipped. checkedFlags is indexed by the same i as values, so when given it must
   * be at least as long; null flags leave every row unchecked.
   */
  @Override
  public void fillAdapter(
      Bundle icicle, String reason, String[] values, boolean[] checkedFlags) {
    ArrayList<WatchlistRow> data;
    if (values != null) {
      data = new ArrayList<>(values.length);
      for (int i = 0; i < values.length; i++) {
        if (values[i] != null) {
          data.add(
              new WatchlistRow(
                  constructFromPageName(values[i]),
                  checkedFlags != null && checkedFlags[i]));
        }
      }
    } else {
      data = new ArrayList<>();
    }
    // Each call creates a new adapter, which adapter() then returns; reloadAdapter depends on
    // this.
    m_adapter = new QuoteEditAdapter(data, this);
  }

  @Override
  public int contentRes() {
    return R.layout.tab_editor;
  }

  @Override
  public boolean supportsTheming() {
    return true;
  }

  @Override
  public BaseQuoteEditAdapter adapter() {
    return m_adapter;
  }

  /**
   * Builds a new callback bound to whichever adapter is current at call time.
   */
  @Override
  public ItemMoveCallback itemMoveCallback() {
    return new ItemMoveCallback(adapter());
  }

  @Override
  public String loggerName() {
    return "QuoteTabEditActivity";
  }

  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_quote_edit_tools;
  }

  /**
   * Collects page items in displayed order and unchecks each row as it goes, so no selection
   * survives a save.
   */
  private void saveWatchlists() {
    List<QuotePagePersistentItem> newPages = new ArrayList<>();
    int rowCount = m_adapter.rowCount();
    for (int i = 0; i < rowCount; i++) {
      WatchlistRow row = (WatchlistRow) m_adapter.getRow(i);
      newPages.add(row.getWatchlist());
      getRow(i).setChecked(false);
    }

    List<QuotePagePersistentItem> pages = WatchlistSyncHelper.getActiveConfig().getPages();
    // The stored current index is kept on the same page. For pages [A, B, C] with index 1 (B) and
    // new order [C, B], the index stays 1; if B was deleted, indexOf gives -1 and the index falls
    // back to 0.
    int pos = WatchlistSyncHelper.getActiveConfig().getCurrentIndex();
    // Only an in-range stored index is remapped, and only then is the quotes subscription reloaded
    // after saving.
    boolean reload = pos < pages.size();
    if (reload) {
      QuotePagePersistentItem currentActivePageItem = pages.get(pos);
      int indexOfCurrent = newPages.indexOf(currentActivePageItem);
      WatchlistSyncHelper.getActiveConfig().setCurrentIndex(indexOfCurrent == -1 ? 0 : indexOfCurrent);
    }
    WatchlistSyncHelper.getActiveConfig().savePages(newPages, null);
    if (reload) {
      QuotesSubscription2 subscription = SubscriptionKeys.quotesSubscription();
      if (subscription != null) {
        subscription.reloadPages(false);
      }
    }
    // Resets the base order and the edit flag, so isChanged() is false right after a save.
    originalOrder(constructPageListItems(newPages));
    m_dataEdited = false;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    super.onCreateGuarded(savedInstanceState);
    // After recreation the saved state wins; on first launch the launch extras are read instead.
    Bundle bundle =
        savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
    if (bundle != null) {
      m_dataEdited = bundle.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
      m_resultData = bundle.getStringArray("atws.form.quotes.quotesPageContentModified");
    }

    View toolbar = getTwsToolbar();
    if (toolbar != null) {
      m_deleteTool = toolbar.findViewById(R.id.deleteTool);
      if (m_deleteTool != null) {
        m_deleteTool.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                handleDeleteClick();
              }
            });
      }
    }
    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.add_button);
    // If any row is checked, adding first asks to confirm dropping the selection through dialog
    // 160.
    fab.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (isMarkedToDelete()) {
              showDialog(160);
            } else {
              navigateToWatchListLibrary();
            }
          }
        });

    // Uses the same setting as the adapter, which adds a placeholder row only when the floating
    // button is shown.
    BaseUIUtil.setVisibleOrGone(fab, ConnectionController.getInstance().getSubscriptionManager().showFloatingAddButton());
  }

  @Override
  public void onSaveAndExit(Intent intent) {
    // A null intent is replaced so the base class always receives one; the pages are saved before
    // it runs.
    Intent resultIntent = intent == null ? new Intent() : intent;
    saveWatchlists();
    super.onSaveAndExit(resultIntent);
  }

  @Override
  public void onSaveInstanceStateGuarded(Bundle outState) {
    super.onSaveInstanceStateGuarded(outState);
    // Stores isChanged(), not only m_dataEdited, so a pure reorder still counts as edited after
    // recreation.
    outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
    if (m_resultData != null) {
      outState.putStringArray("atws.form.quotes.quotesPageContentModified", m_resultData);
    }
  }

  @Override
  public void setResultIntentOnSave(Intent intent) {
    super.setResultIntentOnSave(intent);
    // Read after super, which is expected to fill the intent.
    m_resultData = intent.getStringArrayExtra("atws.form.quotes.quotesPageContentModified");
  }

  @Override
  public boolean isChanged() {
    return m_dataEdited || isOrderChanged();
  }

  @Override
  public void onBackPressedSecured() {
    // Returns m_resultData as RESULT_OK when present; otherwise it finishes without setting a
    // result here.
    navigateAway(
        new Runnable() {
          public void run() {
            if (m_resultData != null) {
              Intent result = new Intent();
              result.putExtra("atws.form.quotes.quotesPageContentModified", m_resultData);
              setResult(Activity.RESULT_OK, result);
            }
            finish();
          }
        });
  }

  @Override
  public void navigateAway(Runnable navigateAway) {
    // Prompts only when something changed and the base class asks for confirmation; otherwise the
    // action runs at once, and null is allowed.
    if (isChanged() && needSaveConfirmation()) {
      m_navigateAway = navigateAway;
      showDialog(4);
    } else {
      if (navigateAway != null) {
        navigateAway.run();
      }
    }
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    // The library may have changed the config, so the rows are rebuilt before the base handling
    // runs.
    if (requestCode == RequestCodes.WATCHLIST_LIBRARY) {
      reloadAdapter();
    }
    super.onActivityResultGuarded(requestCode, resultCode, data);
  }

  /**
   * Rebuilds all rows unchecked from the active config and makes that the new base order, so the
   * reload itself is not reported as a reorder.
   */
  private void reloadAdapter() {
    String[] cellContents = constructPageListItems();
    fillAdapter(null, null, cellContents, null);
    adapter().notifyDataSetChanged();
    originalOrder(cellContents);
  }

  /**
   * Returns at the first checked row; null rows are skipped.
   */
  public boolean isMarkedToDelete() {
    int rowCount = adapter().rowCount();
    for (int i = 0; i < rowCount; i++) {
      ToggleState row = getRow(i);
      if (row != null && row.isChecked()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean configItemsPresent() {
    return AllowedFeatures.isAtwsExtendedAllowed();
  }

  /**
   * When the floating add button is shown, one extra position of view type 1 follows the last real
   * row. With 3 rows, getItemCount is 4 and position 3 is the placeholder.
   */
  public static class QuoteEditAdapter extends BaseQuoteEditAdapter {
    public QuoteEditAdapter(ArrayList<WatchlistRow> data, AdapterListener listener) {
      super(data, listener);
    }

    /** Its rows are the watchlist rows, each a ToggleState. */
    @Override
    public ArrayList<ToggleState> getRows() {
      return super.getRows();
    }

    @Override
    public BaseQuoteEditAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Type 1 gets the placeholder layout with a plain RowHolder; every other position gets an
      // editable row.
      if (viewType == 1) {
        View root =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.fab_placeholder, parent, false);
        return new RowHolder(root, getListener());
      }
      View root =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_edit_row_layout, parent, false);
      return new QuoteEditViewHolder(root, getListener());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
      // Every holder this adapter creates is a RowHolder, so the cast holds.
      RowHolder holder = (RowHolder) rawHolder;
      bindRow(holder, position);
    }

    @Override
    public void onRowDropped(int position, RowHolder holder) {
      // Do nothing
    }

    @Override
    public int getItemCount() {
      if (ConnectionController.getInstance().getSubscriptionManager().showFloatingAddButton()) {
        return super.getItemCount() + 1;
      } else {
        return super.getItemCount();
      }
    }

    @Override
    public int getItemViewType(int position) {
      boolean hideAddTabButton = ConnectionController.getInstance().getSubscriptionManager().showFloatingAddButton();
      // hideAddTabButton is true when the placeholder position exists; only the last position then
      // has type 1.
      return hideAddTabButton && position == getItemCount() - 1 ? 1 : 0;
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
      if (ConnectionController.getInstance().getSubscriptionManager().showFloatingAddButton()) {
        // the last position holds the add tab button's placeholder, so an item dropped there goes just before it
        if (toPosition == getItemCount() - 1) {
          // With 3 rows plus placeholder, a drop at position 3 becomes a move to 2.
          super.onRowMoved(fromPosition, toPosition - 1);
        } else {
          super.onRowMoved(fromPosition, toPosition);
        }
      } else {
        super.onRowMoved(fromPosition, toPosition);
      }

    }

    public void bindRow(RowHolder holder, int position) {
      boolean hideAddTabButton = ConnectionController.getInstance().getSubscriptionManager().showFloatingAddButton();
      // The placeholder position has no backing row, so it is never bound. With 3 rows and the
      // placeholder shown, only positions 0 to 2 reach getRow().
      if (!hideAddTabButton || position < getItemCount() - 1) {
        holder.bind(getRow(position));
      }
    }

    /**
     * Shows a page's title and subtitle with a checkbox mirroring its checked state.
     */
    public class QuoteEditViewHolder extends RowHolder {
      public CheckBox checkBox;
      public TextView symbolView;
      public TextView descriptionView;

      public QuoteEditViewHolder(View view, AdapterListener listener) {
        super(view, listener);
        symbolView = (TextView) view.findViewById(R.id.SYMBOL);
        descriptionView = (TextView) view.findViewById(R.id.DESCRIPTION);
        checkBox = (CheckBox) view.findViewById(R.id.check_id);
      }

      @Override
      public void bind(ToggleState fromRow) {
        bindData((WatchlistRow) fromRow);
      }

      @Override
      public void toggle(ToggleState fromRow) {
        toggleChecked((WatchlistRow) fromRow);
      }

      public void bindData(WatchlistRow row) {
        // Base binding runs first, then the title, subtitle and checkbox views are filled from the
        // row.
        super.bind(row);
        symbolView.setText(row.getTitle());
        descriptionView.setText(row.getSubtitle());
        checkBox.setChecked(row.isChecked());
      }

      public void toggleChecked(WatchlistRow row) {
        super.toggle(row);
        // Flips the box relative to what it currently shows rather than rereading the row, so it
        // stays in step only while the view and the row agree.
        checkBox.setChecked(!checkBox.isChecked());
      }
    }
  }
}
