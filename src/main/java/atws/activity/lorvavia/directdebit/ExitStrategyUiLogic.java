/*
 * Adapts a tree of DdItem objects, held by ExpandableTreeAdapter, by mapping each item's own
 * getViewType to one view holder. The holders cover account group titles, several request row
 * layouts, an expansion row with details, an enrolment prompt, a no-result message and a load-more
 * row. The package-level type constants are also read by DividerItemDecoration2 to decide where
 * dividers go. Negative, positive and secondary text colours are resolved once from the inflater's
 * theme and passed into each request holder. Whole-row clicks on chevron request rows reach
 * clickListener2 through onItemClicked. Enrolment rows are removed by a button or a swipe through
 * dismissItem, which then notifies the ActionListener.
 */
package atws.activity.lorvavia.directdebit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import atws.app.R;
import atws.impact.search.scanner.NoResultController;
import atws.shared.ui.BindableAdapter.BindableViewHolder;
import atws.shared.ui.ExpandableTreeAdapter;
import atws.shared.ui.SelectionAdapter;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.BaseUIUtil;

import ddmodel.DdAccount;
import ddmodel.DdEnroll;
import ddmodel.DdItem;
import ddmodel.DdNoResult;
import ddmodel.DdRequest;

public class ExitStrategyUiLogic extends ExpandableTreeAdapter {

    public final LayoutInflater inflater;
    /**
     * No constant has the value 2. getViewType on each DdItem must return one of these values, or
     * onCreateViewHolder throws.
     */
    static final int groupType = 0;
    static final int headerType = 1;
    static final int updating1Type = 3;
    static final int updating2Type = 4;
    static final int enrollType = 5;
    static final int loadMoreType = 6;
    static final int noResultType = 7;
    static final int detailsType = 8;
    static final int headerConstantType = 9;
    static final int checkUpdatingType = 10;
    /**
     * Notified after dismissItem removes a row. When it is null, the removal happens silently.
     */
    public ActionListener action_listener;
    public final int negativeColor;
    public final int positiveColor;
    public final int secondaryTextColor;
    /**
     * This one is for just adapter to cast etc to DdItem
     */
    public SelectionAdapter.ItemClickListener clickListener2;

    @Override
    public void setClickListener(SelectionAdapter.ItemClickListener listener) {
        // The listener is also kept in clickListener2 so that onItemClicked can hand it the item
        // cast to DdItem.
        super.setClickListener(listener);
        clickListener2 = listener;
    }

    public ExitStrategyUiLogic(final LayoutInflater inflater) {
        this.inflater = inflater;
        // The colours are resolved once per adapter, so holders receive plain ints and do not read
        // the theme on each bind.
        negativeColor = BaseUIUtil.resolveColor(inflater.getContext(), R.attr.negative);
        positiveColor = BaseUIUtil.resolveColor(inflater.getContext(), R.attr.positive);
        secondaryTextColor = BaseUIUtil.resolveColor(inflater.getContext(), android.R.attr.textColorSecondary);
    }

    @Override
    public int getItemViewType(int position) {
        // Every item in the tree must be a DdItem, otherwise the cast throws.
        DdItem item = (DdItem) getItem(position);
        return item.getViewType();
    }

    public final void onItemClicked(final int position, final View transitionView) {
        // -1 means the holder currently has no adapter position, so the click is dropped. With no
        // listener set, the click is also ignored.
        if (position != -1 && clickListener2 != null) {
            DdItem item = (DdItem) getItem(position);
            clickListener2.onItemClick(this, item, transitionView);
        }
    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BindableViewHolder result;
        switch (viewType) {
            case groupType:
                result = new AccountGroupViewHolder(parent, inflater, this);
                break;
            case updating1Type:
                // Argument order matters: negativeColor becomes the holder's infoColor,
                // positiveColor becomes amountColor, and secondaryTextColor becomes bankColor.
                result = new UpdatableRequestViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
                break;
            case updating2Type:
                result = new UpdatingRequestViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
                break;
            case enrollType:
                result = new EnrollViewHolder(parent, inflater, this);
                break;
            case checkUpdatingType:
                result = new CheckUpdatingViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
                break;
            case headerConstantType: // constant request header
                // This holder uses the constant request layout from RequestViewHolder and adds
                // click handling on the info text and the chevron.
                result = new ChevronRequestViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
                break;
            case headerType:
                // Same layout as the constant header, but without the chevron click handling.
                result = new RequestViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
                break;
            case detailsType:
                result = new ExpansionViewHolder(parent, inflater, this);
                break;
            case noResultType:
                result = new NoResultViewHolder(parent, inflater, this);
                break;
            case loadMoreType:
                result = new LoadMoreViewHolder(parent, inflater, this);
                break;
            default:
                throw new IllegalArgumentException("LorvaViaDdDataItemAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType);
        }
        return result;
    }

    public final void dismissItem(final int position) {
        if (position != -1) {
            // The row is removed before the listener runs, so the listener sees the data without
            // the dismissed item.
            removeItem(position);
            // Read into a local so the null check and the call use the same reference, even if
            // setActionListener runs in between.
            ActionListener action_listener = this.action_listener;
            if (action_listener != null) {
                action_listener.onAction();
            }
        }
    }

    public interface ActionListener {
        void onAction();
    }

    public void setActionListener(ActionListener action_listener) {
        this.action_listener = action_listener;
    }

    /**
     * Every layout given to a subclass must contain the bank, info and amount text views, because
     * they are looked up here without null checks.
     */
    public static abstract class BaseRequestViewHolder extends BindableViewHolder {
        public final TextView bankText;
        public final TextView infoText;
        public final TextView amountText;
        public final int infoColor;
        public final int amountColor;
        public final int bankColor; // to paint bank info

        public BaseRequestViewHolder(View itemView, final SelectionAdapter owner, final int infoColor, final int amountColor, final int bankColor) {
            super(itemView, owner);
            this.infoColor = infoColor;
            this.amountColor = amountColor;
            this.bankColor = bankColor;
            bankText = (TextView) itemView.findViewById(R.id.bankTextView);
            infoText = (TextView) itemView.findViewById(R.id.infoTextView);
            amountText = (TextView) itemView.findViewById(R.id.amountTextView);
        }

        /**
         * DdRequest builds the styled text from the colours. bankColor is passed to all three
         * parts.
         */
        public void bindRequest(final DdRequest request) {
            bankText.setText(request.getBankText(bankColor));
            infoText.setText(request.getInfoText(infoColor, bankColor));
            amountText.setText(request.getAmountText(amountColor, bankColor));
        }
    }

    /**
     * Same behaviour as the updatable row but with its own layout, which must also contain the
     * date text view and the review button.
     */
    public static class UpdatingRequestViewHolder extends UpdatableRequestViewHolder {
        public UpdatingRequestViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner, final int infoColor, final int amountColor, final int bankColor) {
            super(R.layout.lorvavia_directdebit_recyclerview_request_updating, parent, inflater, owner, infoColor, amountColor, bankColor);
        }
    }

    /**
     * Uses RequestViewHolder's month, day and chevron binding with its own layout, which must
     * contain those views.
     */
    public static class CheckUpdatingViewHolder extends RequestViewHolder {
        public CheckUpdatingViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner, final int infoColor, final int amountColor, final int bankColor) {
            super(R.layout.lorvavia_directdebit_recyclerview_check_updating, parent, inflater, owner, infoColor, amountColor, bankColor);
        }
    }

    public static class UpdatableRequestViewHolder extends BaseRequestViewHolder {
        public final TextView dateText;

        public UpdatableRequestViewHolder(final int layoutId, final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner, final int infoColor, final int amountColor, final int bankColor) {
            super(inflater.inflate(layoutId, parent, false), owner, infoColor, amountColor, bankColor);
            dateText = (TextView) itemView.findViewById(R.id.dateTextView);
            // The review button forwards to the row's click, so it follows the same path as
            // tapping the row.
            itemView.findViewById(R.id.reviewButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    itemView.performClick();
                }
            });
        }

        /**
         * Default layout for the updatable request type.
         */
        public UpdatableRequestViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner, final int infoColor, final int amountColor, final int bankColor) {
            this(R.layout.lorvavia_directdebit_recyclerview_request_updatable, parent, inflater, owner, infoColor, amountColor, bankColor);
        }

        /**
         * Adapter will call method below with the object for which getItem() was called with the position of this view holder
         *
         * @param itemData to bind
         */
        @Override
        public void bindItem(final Object itemData) {
            bindRequest((DdRequest) itemData);
        }

        @Override
        public void bindRequest(final DdRequest request) {
            super.bindRequest(request);
            // The date is set after the shared bank, info and amount texts.
            dateText.setText(request.getDateText());
        }
    }

    /**
     * Adds a calendar-style month and day and a chevron to the base request row.
     */
    public static class RequestViewHolder extends BaseRequestViewHolder {
        public final TextView monthText;
        public final TextView dayText;
        public final ChevronView chevronView;

        public RequestViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner, final int infoColor, final int amountColor, final int bankColor) {
            this(R.layout.lorvavia_directdebit_recyclerview_request_constant, parent, inflater, owner, infoColor, amountColor, bankColor);
        }

        public RequestViewHolder(final int layoutId, final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner, final int infoColor, final int amountColor, final int bankColor) {
            super(inflater.inflate(layoutId, parent, false), owner, infoColor, amountColor, bankColor);
            this.monthText = (TextView) itemView.findViewById(R.id.monthTextView);
            this.dayText = (TextView) itemView.findViewById(R.id.dayTextView);
            chevronView = (ChevronView) itemView.findViewById(R.id.detailsChevronView);
        }

        /**
         * Adapter will call method below with the object for which getItem() was called with the position of this view holder
         *
         * @param itemData to bind
         */
        @Override
        public void bindItem(final Object itemData) {
            bindRequest((DdRequest) itemData);
        }

        @Override
        public void bindRequest(final DdRequest request) {
            super.bindRequest(request);
            monthText.setText(request.getMonthText());
            dayText.setText(request.getDayText());
            // The chevron appears only when the request has at least one child. A request with 0
            // children hides it with GONE, which frees its space.
            chevronView.setVisibility(request.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public static class NoResultViewHolder extends BindableViewHolder {
        public final NoResultController emptyView;
        /**
         * Remembers the last bound message id so that rebinding the same id skips setMessage. The
         * value 0 stands for no message.
         */
        public int currentMessageId = 0;

        public NoResultViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner) {
            super(inflater.inflate(R.layout.no_result, parent, false), owner);
            emptyView = new NoResultController(itemView, R.id.no_result_message, R.id.no_result_details, R.id.no_result_image);
            // Starts with an empty message, which matches the initial currentMessageId of 0.
            emptyView.setMessage(null, null);
        }

        @Override
        public void bindItem(final Object itemData) {
            bindNoResult((DdNoResult) itemData);
        }

        public void bindNoResult(final DdNoResult noResult) {
            // The message is set again only when the id changes. An id of 0 clears it, and any
            // other id is resolved through the item view's resources.
            if (currentMessageId != noResult.getMessageId()) {
                currentMessageId = noResult.getMessageId();
                if (currentMessageId == 0) {
                    emptyView.setMessage(null, null);
                } else {
                    emptyView.setMessage(itemView.getResources().getString(currentMessageId), null);
                }
            }
        }
    }

    public static class LoadMoreViewHolder extends BindableViewHolder {

        public LoadMoreViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner) {
            super(inflater.inflate(R.layout.lorvavia_directdebit_recyclerview_loadmore, parent, false), owner);
        }

        @Override
        public void bindItem(final Object itemData) {
            bindLoadMore((DdItem) itemData);
        }

        /**
         * Nothing to bind, because the load-more layout has no per-item content.
         */
        public void bindLoadMore(final DdItem item) {
        }
    }

    public static class AccountGroupViewHolder extends BindableViewHolder {
        public final TextView groupText;

        public AccountGroupViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner) {
            super(inflater.inflate(R.layout.lorvavia_directdebit_recyclerview_account_group, parent, false), owner);
            // The root of the inflated layout is itself the TextView.
            groupText = (TextView) itemView;
        }

        @Override
        public void bindItem(final Object itemData) {
            bindAccount((DdAccount) itemData);
        }

        public void bindAccount(final DdAccount account) {
            groupText.setText(account.getDisplayName());
        }
    }

    public static class EnrollViewHolder extends BindableViewHolder {
        public final TextView contentText;

        /**
         * The owner is typed as ExitStrategyUiLogic because both dismiss paths cast owner to call
         * dismissItem.
         */
        public EnrollViewHolder(final ViewGroup parent, final LayoutInflater inflater, final ExitStrategyUiLogic owner) {
            super(inflater.inflate(R.layout.lorvavia_directdebit_recyclerview_enroll, parent, false), owner);
            contentText = (TextView) itemView.findViewById(R.id.contentTextView);
            // The manage button forwards to the row's click, just like tapping the row.
            itemView.findViewById(R.id.manageButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    itemView.performClick();
                }
            });
            // The dismiss icon removes this row through dismissItem, which ignores a position of
            // -1.
            itemView.findViewById(R.id.dismissImageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ((ExitStrategyUiLogic) EnrollViewHolder.this.owner).dismissItem(getAdapterPosition());
                }
            });
        }

        @Override
        public int getSwipeFlags() {
            // No drag directions are allowed, and a swipe to either side is accepted.
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT); // both ways
        }

        /**
         * A swipe in either direction dismisses the row, in the same way as the dismiss icon.
         */
        @Override
        public void onSwiped(final int direction) {
            ((ExitStrategyUiLogic) owner).dismissItem(getAdapterPosition());
        }

        @Override
        public void bindItem(final Object itemData) {
            bindEnroll((DdEnroll) itemData);
        }

        public void bindEnroll(final DdEnroll enroll) {
            final int resId;
            // Chooses the single or the multiple wording depending on the enrolment item.
            if (enroll.isSingle()) {
                resId = R.string.LORVAVIA_DIRECTDEBIT_ENROLL_SINGLE;
            } else {
                resId = R.string.LORVAVIA_DIRECTDEBIT_ENROLL_MULTIPLE;
            }
            contentText.setText(resId);
        }
    }

    /**
     * Details row shown under a request. It repeats that request's month and day next to the
     * details text.
     */
    public static class ExpansionViewHolder extends BindableViewHolder {
        public final TextView detailsText;
        public final TextView dayText;
        public final TextView monthText;

        public ExpansionViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner) {
            super(inflater.inflate(R.layout.lorvavia_directdebit_recyclerview_expansion, parent, false), owner);
            detailsText = (TextView) itemView.findViewById(R.id.detailsTextView);
            monthText = (TextView) itemView.findViewById(R.id.monthTextView);
            dayText = (TextView) itemView.findViewById(R.id.dayTextView);
        }

        @Override
        public void onClicked() {
            // The expansion row sits directly below its request, so position minus one is the
            // request row, and a tap here selects that request.
            owner.selectPositions(getAdapterPosition() - 1); // selects the item above this one
        }

        @Override
        public void bindItem(final Object itemData) {
            bindExpansion((DdRequest.Expansion) itemData);
        }

        public void bindExpansion(final DdRequest.Expansion expansion) {
            detailsText.setText(expansion.getDetailsText());
            // Month and day come from the owning request, so they match its header row.
            monthText.setText(expansion.getRequest().getMonthText());
            dayText.setText(expansion.getRequest().getDayText());
        }
    }

    /**
     * Request row whose info text and chevron select the row, while a tap elsewhere on the row
     * goes to the owner's item click listener.
     */
    public static class ChevronRequestViewHolder extends RequestViewHolder {

        public ChevronRequestViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner, final int infoColor, final int amountColor, final int bankColor) {
            super(parent, inflater, owner, infoColor, amountColor, bankColor);
            // A single listener is shared by the info text and the chevron. It selects this row's
            // position in the owner instead of going through onClicked.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = getAdapterPosition();
                    // Ignored while the holder has no adapter position, which is shown by -1.
                    if (adapterPosition != -1) {
                        ChevronRequestViewHolder.this.owner.selectPositions(adapterPosition);
                    }
                }
            };
            infoText.setOnClickListener(listener);
            chevronView.setOnClickListener(listener);
        }

        /**
         * A whole-row click is passed to onItemClicked with transitionView, which then reaches
         * clickListener2.
         */
        @Override
        public void onClicked() {
            ((ExitStrategyUiLogic) owner).onItemClicked(getAdapterPosition(), transitionView);
        }

        /**
         * Adapter will call method below with the object for which getItem() was called with the position of this view holder
         *
         * @param itemData to bind
         */
        @Override
        public void bindItem(Object itemData) {
            bindRequest((DdRequest) itemData);
        }

        @Override
        public void bindRequest(DdRequest request) {
            super.bindRequest(request);
            boolean hasChildren = request.getChildCount() > 0;
            // The info text and the chevron are clickable only for requests with at least one
            // child, so the select listener acts only for those requests.
            infoText.setClickable(hasChildren);
            chevronView.setClickable(hasChildren);
        }
    }
}
