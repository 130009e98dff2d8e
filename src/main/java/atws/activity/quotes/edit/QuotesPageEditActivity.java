/*
 * Edits one watchlist: selecting, deleting and reordering quotes, and moving the selected quotes
 * into other watchlists. Start-up values come from saved state or intent extras: the page name,
 * the other watchlists' ids and sizes, and any moves already staged. Item ids are resolved into
 * QuoteEditRow objects through WatchlistToCcpStorageMgr. Delete and move replace the adapter's
 * rows with those that stay, and moved rows pile up per destination index in
 * m_movedItemsToOtherLists. On save and exit those piles are turned back into id arrays and put
 * into the result intent. isChanged reports edits from m_dataEdited together with any order
 * change.
 */
package atws.activity.quotes.edit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.ToggleState;
import atws.shared.util.BaseUIUtil;
import contracts.QuotePersistentItem;
import control.AllowedFeatures;
import app.resources2.ResourceStrings;
import model2.ModelItemBase;
import app.quotes.QuotePage;
import app.contracts.SecType;
import text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Quotes page edit screen.
 */
public class QuotesPageEditActivity extends BasePageEditActivity2<QuoteEditRow> implements ConfigMenuHost {
	
	/**
	 * Static, so it is shared by every instance. While it is false, hidden rows are drawn with the
	 * blank layout, as chosen in getItemViewType.
	 */
	public static final AtomicBoolean s_showHiddenRows = new AtomicBoolean();

    private static final String  EDIT_SELCTED_TITLE         = ResourceStrings.getString( R.string.SELECTED );
    private static final String  EDIT_TITLE                 = ResourceStrings.getString( R.string.EDIT );
    private static final int     CONTRACT_DETAILS_COLUMN_WEIGHT   = 75;

    /**
     * One slot per entry of m_otherLists, at the same index. A slot stays null until a restore or
     * a move fills it.
     */
    private       ArrayList<QuoteEditRow>[] m_movedItemsToOtherLists;

    private String[] m_otherLists;
    /**
     * Row counts of the other watchlists, parallel to m_otherLists. Together with the staged moves
     * they enforce QuotePage.maxRows.
     */
    private int[] m_otherListSizes;

    private QuotesEditAdapter m_adapter;

	/**
	 * Set by delete, by move, by restoring staged moves, or from the saved flag. It never goes
	 * back to false within an instance.
	 */
	private boolean m_dataEdited;
	private View m_deleteTool;
	private View m_moveTool;

	@Override
	public int contentRes() {
		return R.layout.quote_page_edit;
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_quote_edit_tools;
	}

	@Override
	public boolean configItemsPresent() {
		return AllowedFeatures.configMenuAllowed();
	}

	@Override
	public BaseQuoteEditAdapter adapter() {
		return m_adapter;
	}

	@Override
	public void onCreateGuarded( final Bundle savedInstanceState ) {
		super.onCreateGuarded( savedInstanceState );
		m_otherLists = null;
		// Saved state wins over the launch extras, so a recreated screen keeps its staged moves
		// instead of starting again from the intent.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (bundle != null) {
			m_otherLists = bundle.getStringArray( "atws.form.quotes.quotesOtherPageList" );
			m_otherListSizes = bundle.getIntArray( "atws.form.quotes.quotesOtherPageListSize" );
			String name = bundle.getString( "atws.form.quotes.id_or_name" );
			// Every slot starts null. restoreMovedList fills one slot for each saved entry.
			m_movedItemsToOtherLists = new ArrayList[ m_otherLists.length ];
			Object[] savedListItem = (Object[])bundle.getSerializable( "atws.form.quotes.quotesOtherPageListValues" );
			if( (savedListItem != null) && (savedListItem.length > 0) ) {
				restoreMovedList( savedListItem, name );
			}
			// A missing flag counts as not edited.
			m_dataEdited = bundle.getBoolean( "atws.form.quotes.quotesPageContentModifiedFlag", false);
		}
		final View toolbar =  getTwsToolbar();
		if( toolbar != null ) {
			m_deleteTool = toolbar.findViewById( R.id.deleteTool );
			if( m_deleteTool != null ) {
				m_deleteTool.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( final View view ) {
						deleteClick( QuotesPageEditActivity.this );
					}
				});
			}
			m_moveTool = toolbar.findViewById( R.id.moveTool );
			if( m_moveTool != null ) {
				m_moveTool.setOnClickListener( new View.OnClickListener() {
					public void onClick(final View arg0 ) {
						// With no other watchlists there is nowhere to move to, so a toast appears
						// instead of the chooser dialog.
						if( getOtherLists( QuotesPageEditActivity.this ) == null || getOtherLists( QuotesPageEditActivity.this ).length == 0 ) {
							Toast.makeText( QuotesPageEditActivity.this, R.string.PAGE_NOT_CREATED_TO_MOVE, Toast.LENGTH_LONG).show();
						} else {
							// Must match the id that onCreateDialog checks for.
							showDialog( 116 );
						}
					}
				});
			}
		}
	}

    @Override
    public void fillAdapter(Bundle bundle, String pageName, String[] itemIds, boolean[] itemSelected) {
        ArrayList<QuoteEditRow> rows;
        if( itemIds != null ) {
            rows = new ArrayList<>( itemIds.length );
            for( int i = 0; i < itemIds.length; i++ ) {
                String itemId = itemIds[ i ];
                if( itemId != null ) {
                    QuotePersistentItem item = constructFromQuoteItemId( itemId, pageName );
                    if( item != null ) {
                        rows.add( new QuoteEditRow( item, itemSelected != null && itemSelected[ i ] ) );
                    } else {
                        logger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", itemIds[ i ], pageName));
                    }
                }
            }
        } else {
            rows = new ArrayList<>();
        }
        // Each call builds a new adapter around the new list.
        m_adapter = new QuotesEditAdapter( rows );
    }

    /**
     * Restores quotes-to-be-moved from their saved IDs.
     */
    private void restoreMovedList( Object[] savedLists, String pageId ) {
        if( m_movedItemsToOtherLists != null && savedLists != null ) {
            for( int i = 0; i < savedLists.length; i++ ) {
                String[] ids = (String[]) savedLists[ i ];
                ArrayList<QuoteEditRow> movedItems = new ArrayList<>();
                if( ids != null && ids.length > 0 ) {
                    for( String id : ids ) {
                        if( id != null && id.length() > 0 ) {
                            QuotePersistentItem item = constructFromQuoteItemId( id, pageId );
                            if( item != null ) {
                                movedItems.add( new QuoteEditRow( item, true ) );
                                m_dataEdited = true;
                            } else {
                                logger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", id, pageId));
                            }
                        }
                    }
                }
                m_movedItemsToOtherLists[ i ] = movedItems;
            }
        }
    }

    /**
     * Scans every watchlist found for pageId and each of its items in turn. The first local-id
     * match wins; null means no match.
     */
    private static QuotePersistentItem constructFromQuoteItemId( String id, String pageId ) {

        for( QuotePagePersistentItem li : WatchlistToCcpStorageMgr.findWatchlistsById( pageId ) ) {
            for( QuotePersistentItem i : (Iterable<QuotePersistentItem>) li.getAllItems() ) {
                if( StringUtils.equals(i.getLocalId(), id)) {
                    return i;
                }
            }
        }
        return null;
    }

    public static String[] getOtherLists(QuotesPageEditActivity activity) {
        return activity.m_otherLists;
    }

    public static void deleteClick(QuotesPageEditActivity activity) {
        activity.handleDeleteClick();
    }

    /**
     * Moves selected quotes into other watchlist.
     * @param listNo - index of destination watchlist.
     */
    private void handleMoveToWatchlist(int listNo) {
        // An index outside either array is ignored without any message.
        if( (listNo < m_movedItemsToOtherLists.length) && (listNo < m_otherListSizes.length) ) {
            int sizeBefMoved = m_otherListSizes[ listNo ];
            ArrayList<QuoteEditRow> movedItems = m_movedItemsToOtherLists[ listNo ];
            if( movedItems == null ) {
                movedItems = new ArrayList<>();
                m_movedItemsToOtherLists[ listNo ] = movedItems;
            }

            // Checks for free room before scanning: the destination's original size plus what is
            // already staged must stay below QuotePage.maxRows.
            if( ( sizeBefMoved + movedItems.size() ) < QuotePage.maxRows ) {
                ArrayList<QuoteEditRow> rows = m_adapter.getRows();
                ArrayList<QuoteEditRow> selectedRows = new ArrayList<>();
                boolean errorSizeForMoving = false;
                // Rebuilds the kept list in the same order. Rows that are not selected, and
                // selected rows that no longer fit, go into the list named selectedRows. Selected
                // rows that fit are staged for the destination.
                for( int t = 0; t < rows.size(); t++ ) {
                    final QuoteEditRow row = rows.get( t );
                    if( row.isSelected() ) {
                        // Rechecked for each row because movedItems grows during the loop. With a
                        // limit of 50, a size of 48 and one row already staged, the first selected
                        // row fits (48+1 < 50). The next ones fail (48+2 is not < 50), stay in the
                        // list and trigger the toast.
                        if( ( sizeBefMoved + movedItems.size() ) < QuotePage.maxRows ) {
                            movedItems.add( row );
                        } else {
                            selectedRows.add(row);
                            errorSizeForMoving = true;
                        }
                    } else {
                        selectedRows.add(row);
                    }
                }
                if( errorSizeForMoving ) {
                    Toast.makeText(this, ResourceStrings.formatString( R.string.PAGE_MOVE_ALL_QUOTES_FAILED, Integer.toString(QuotePage.maxRows)), Toast.LENGTH_LONG).show();
                }
                // Also true when rows were staged for this destination by an earlier move.
                m_dataEdited |= movedItems.size() > 0;
                // Only rows that were not staged remain on screen.
                notifyWithRows( selectedRows );
            } else {
                Toast.makeText(this, ResourceStrings.formatString( R.string.PAGE_SIZE_FULL_TO_MOVE, Integer.toString(QuotePage.maxRows)), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Clears and refills the list object the adapter already holds, then forces a full rebind and
     * a toolbar refresh.
     */
    private void notifyWithRows( final ArrayList<QuoteEditRow> rows ) {
        m_adapter.getRows().clear();
        m_adapter.getRows().addAll( rows );
        m_adapter.notifyDataSetChanged();
        notifyActivity();
    }

    /**
     * Moves selected quotes into other watchlist.
     * @param listNo - index of destination watchlist.
     */
    public static void moveToWatchlist( QuotesPageEditActivity activity, int listNo ) {
        activity.handleMoveToWatchlist(listNo);
    }

    /*Builds adapter and dialog for inter-page moves.*/
    @Override
    public Dialog onCreateDialog( final int id ) {
        // 116 is the id the move tool passes to showDialog.
        if( id == 116 ) {
            return getMoveDialog();
        }
        return super.onCreateDialog( id ); 
    }
    
    private Dialog getMoveDialog() {
        String moveItemTitle = getResources().getString( R.string.MOVE_TO_WATCHLIST );
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            // The clicked position follows the order of m_otherLists, because
            // createMoveDialogAdapter builds its entries in that order. So listNo indexes both
            // m_otherLists and the staged-move arrays.
            public void onClick( DialogInterface dialog, final int listNo ) {
                dialog.dismiss();
                moveToWatchlist( QuotesPageEditActivity.this, listNo);
            }
        };
        Dialog dialog =  new AlertDialog.Builder(this).setCancelable(true).setAdapter(createMoveDialogAdapter(), listener).setTitle(moveItemTitle).create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Each id is shown under the name of the first watchlist found for it. IDs that do not resolve
     * are shown as the id itself, so positions stay in step with m_otherLists.
     */
    private ArrayAdapter < String > createMoveDialogAdapter() {
        final List<String> listToMove = new ArrayList<>();
        for( final String id : m_otherLists ) {
            final List<QuotePagePersistentItem> lis = WatchlistToCcpStorageMgr.findWatchlistsById(id);
            // A watchlist that cannot be found still gets an entry, so dialog positions keep
            // lining up with m_otherLists.
            if( !StringUtils.isEmpty(lis) ) {
                listToMove.add( lis.get(0).getName() );
            } else {
                logger().err(String.format(".createMoveDialogAdapter: failed to detect watchlist by ID=%s", id));
                listToMove.add( id );
            }
        }

        return new ArrayAdapter<>( this, R.layout.simple_list_item_custom, listToMove );
    }

    @Override
    public void onSaveInstanceStateGuarded( Bundle outState ) {
        super.onSaveInstanceStateGuarded( outState );
        outState.putStringArray( "atws.form.quotes.quotesOtherPageList", m_otherLists );
        outState.putIntArray( "atws.form.quotes.quotesOtherPageListSize", m_otherListSizes );
        if( m_movedItemsToOtherLists != null ) {
            outState.putSerializable( "atws.form.quotes.quotesOtherPageListValues", getMovedList() );
        }
        outState.putBoolean( "atws.form.quotes.quotesPageContentModifiedFlag", isChanged() );
    }

    /**
     * Converts array of ModelItems-to-be-moved into array of quote IDs stored in arrays of string arrays.
     * @return - Object of arrays of quote IDs. Indexes of the outer array match indexes of m_otherLists.
     * Each cell contains array of quotes-to-be-moved for the list with that index.
     */
    private String[][] getMovedList() {
        String[][] converted = null;
        if( m_movedItemsToOtherLists != null ) {
            converted = new String[m_movedItemsToOtherLists.length][];
            int index = 0;  //index of cell of result list
            for( ArrayList<QuoteEditRow> itemRow : m_movedItemsToOtherLists ) {
                // Arrays are sized by the full list length. Null rows are skipped, which leaves
                // null ids at the end; restoreMovedList ignores null or empty ids.
                converted[ index ] = new String[ itemRow != null ?  itemRow.size() : 0 ];
                if( itemRow != null ) {
                    int idIndex = 0;
                    for( QuoteEditRow row : itemRow ) {
                        if( row == null ) {
                            continue;
                        }
                        converted[ index ][ idIndex ] = row.getKey();
                        idIndex++;
                    }
                }
                index++;
            }
        }
        return converted;
    }

    /**
     * Called from various QuotePageEditActivity event-handling points.
     * Manages tool-bar controls state.
     */
    @Override
    public final void notifyActivity() {
        // Three selected rows give a title of "3 " plus the SELECTED string and show the delete
        // and move tools. No selection brings back the EDIT title and hides both tools.
        final int count = getSelectedRowCount();
        getTwsToolbar().setTitleText( count > 0 ? ( count + " " + EDIT_SELCTED_TITLE ) : EDIT_TITLE);
        m_deleteTool.setVisibility( count > 0 ? View.VISIBLE : View.GONE);
        m_moveTool.setVisibility( count > 0 ? View.VISIBLE : View.GONE);
        handleToolBarUIForSelection( count > 0 );
    }

    @Override
    public void onSaveAndExit(Intent intent) {
        if (intent == null) {
			intent = new Intent();
		}

		final int size = adapter().rowCount();
        for( int i = 0; i < size; i++ ) {
            getRow( i ).setSelected( false );
        }

        if( m_movedItemsToOtherLists != null ) {
			final Bundle bnd = new Bundle();
			bnd.putSerializable( "atws.form.quotes.quotesOtherPageListValues", getMovedList());
			intent.putExtras( bnd );
			intent.putExtra( "atws.form.quotes.quotesOtherPageList", m_otherLists );
			intent.putExtra( "atws.form.quotes.quotesOtherPageListSize", m_otherListSizes );
		}
		super.onSaveAndExit( intent );
    }

    @Override
    public String loggerName() {
        return "QuotesPageEditActivity";
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public ItemMoveCallback itemMoveCallback() {
        return new ItemMoveCallback(adapter());
    }

    /**
     * Keeps only the unselected rows. Removed rows are not staged anywhere; they simply leave the
     * page. Nothing happens when no row is selected.
     */
    private void handleDeleteClick() {
        if( getSelectedRowCount() > 0 ) {
            final ArrayList<QuoteEditRow> rows = m_adapter.getRows();
            final ArrayList<QuoteEditRow> selectedRows = new ArrayList<>();

            for( int t = 0; t < rows.size(); t++ ) {
                QuoteEditRow row = rows.get( t );
                if( !row.isSelected() ) {
                    selectedRows.add( row );
                } else {
					m_dataEdited = true;
                }
            }
            notifyWithRows(selectedRows);
        }
    }

    /**
     * A full scan on each call; notifyActivity and handleDeleteClick both rely on it.
     */
    private int getSelectedRowCount() {
        int count = 0;
        final ArrayList<ToggleState> rows = m_adapter.getRows();
        for( ToggleState row : rows ) {
            if (row.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return true if any data changed. false - otherwise.
     */
    @Override
    public boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    public class QuotesEditAdapter extends BaseQuoteEditAdapter {
        public final int rowViewType = 0;
        public final int blankViewType = 1;


        public QuotesEditAdapter( ArrayList<QuoteEditRow> rows ) {
            // The activity acts as the AdapterListener, so drag requests and selection signals
            // reach it.
            super( rows, QuotesPageEditActivity.this);
        }

        public void bindRowHolder( RowHolder holder, int position ) {
            holder.bind( getRow( position ) );
        }

        @Override
        public RowHolder onCreateViewHolder( final ViewGroup parent, final int viewType ) {
            // View types come from getItemViewType: real rows get the edit layout, and anything
            // else gets the blank placeholder.
            if( viewType == rowViewType ) {
                final LayoutInflater layoutInflater = LayoutInflater.from( parent.getContext() );
                final View view = layoutInflater.inflate( R.layout.quote_edit_row_layout, parent, false );
                return new EditRowHolder( view, getListener() );
            } else {
                final LayoutInflater layoutInflater = LayoutInflater.from( parent.getContext() );
                final View view = layoutInflater.inflate( R.layout.quote_blank_row_layout, parent, false );
                return new BlankRowHolder( view, getListener() );
            }
        }

        @Override
        public void onRowDropped( final int position, RowHolder rowHolder ) {
        }

        @Override
        public int getItemViewType(final int position ) {
            QuoteEditRow row = (QuoteEditRow)getRow( position );
            // A hidden row is drawn as a blank, not removed. It keeps its list position but cannot
            // be selected or dragged.
            if( row.isHiddenRow() && !s_showHiddenRows.get() ) {
                return blankViewType;
            }
            return rowViewType;
        }

        @Override
        public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
            bindRowHolder( (RowHolder) holder, position );
        }

        public class EditRowHolder extends RowHolder {
             public final DescriptionColumn.DescriptionViewHolder titleColumn;
             public CheckBox checkBox;

             public EditRowHolder(final View view,  AdapterListener listener)  {
                 super(view, listener);
                 // The description column is built with a weight of 75 and a label that may add a
                 // display title.
                 titleColumn = new DescriptionColumn.DescriptionViewHolder(view, CONTRACT_DETAILS_COLUMN_WEIGHT, false) {
                     @Override
                     public CharSequence buildLabelText(ModelItemBase mi) {
                         // Label text followed by the display title unless the sec type hides it.
                         CharSequence displayName = super.buildLabelText(mi);

                         final String displayTitle = mi.getSource().getDisplayTitle();
                         String secCode = mi.getSource().getSecType();
                         String suffix = "";
                         // The display title is added unless it is "SMART", the sec type is FOREX
                         // or INDEX, or the item is on a special exchange. A skipped suffix still
                         // leaves a space after the name.
                         if (!"SMART".equals(displayTitle) && !SecType.FOREX.getCode().equals(secCode) && !SecType.INDEX.getCode().equals(secCode) && !mi.isSpecialExchange()) {
                             suffix = displayTitle;
                         }
                         return BaseUIUtil.formatTitleWithSubtitle(displayName + " " + suffix, displayName.toString(), getContext2());
                     }
                 };
                 checkBox = (CheckBox) view.findViewById(R.id.check_id);
            }

            @Override
            public void bind(final ToggleState row) {
                // Casting is safe only because this adapter holds QuoteEditRow rows.
                bindRow( (QuoteEditRow) row );
            }

            public void bindRow(final QuoteEditRow row) {
                // The base bind wires the click and drag handle first; then the title and checkbox
                // show the row's state.
                super.bind(row);
                titleColumn.bind( row );
                if( checkBox != null ) {
                    checkBox.setChecked( row.isSelected() );
                }
            }

            @Override
            public void toggle(final ToggleState row) {
                toggleRowSelection( (QuoteEditRow)row);
            }

            public void toggleRowSelection(final QuoteEditRow row) {
                super.toggle(row);
                // The checkbox is flipped rather than re-read from the row. bindRow sets the two
                // equal, so they stay in step after each toggle.
                checkBox.setChecked( ! checkBox.isChecked() );
            }
        }

    }
}
