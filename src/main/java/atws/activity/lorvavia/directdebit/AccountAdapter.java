/*
 * Supplies a RecyclerView with one row per DdAccount, followed by a single footer row. The footer
 * position equals the list size, so it gets view type 1 and a null item, while every earlier
 * position gets type 0 and its account. onCreateViewHolder uses that type to choose between the
 * account holder and the footer holder. An account row shows the account name and an enrolment
 * switch, and a toggle of the switch is sent on as a click on the whole row. setAccounts swaps in
 * a new list and rebinds every row.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import atws.app.R;
import atws.shared.ui.BindableAdapter;
import atws.shared.ui.SelectionAdapter;

import ddmodel.DdAccount;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AccountAdapter extends BindableAdapter {
    public final LayoutInflater inflater;
    /**
     * Raw list whose elements are cast to DdAccount on read. When it comes from Arrays.asList it
     * is a fixed-size view backed by the caller's array.
     */
    public List /* <DdAccount> */ accounts;

    public AccountAdapter(Context context) {
        // With an empty list the item count is 1, so only the footer row is shown.
        this(context, Collections.emptyList());
    }

    public AccountAdapter(Context context, DdAccount[] accounts) {
        this(context, Arrays.asList(accounts));
    }

    public AccountAdapter(Context context, List /* <DdAccount> */ accounts) {
        super(0, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accounts = accounts;
    }

    @Override
    public int getPosition(Object item) {
        // Found through List.indexOf, which compares with equals. The result is -1 for an unknown
        // account, and a non-DdAccount argument throws ClassCastException.
        return indexOf((DdAccount) item);
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer. For example, 3 accounts give 4 items: positions 0 to 2 are
        // accounts and position 3 is the footer.
        return accounts.size() + 1;
    }

    @Override
    public int getItemViewType(final int position) {
        // Only the position one past the last account is the footer (type 1). Every other position
        // is an account row (type 0).
        return accounts.size() == position ? 1 : 0;
    }

    @Override
    public DdAccount getItem(int position) {
        if (accounts.size() == position) { // footer
            // The footer has no backing account, so its holder is bound with null.
            return null;
        } else {
            return (DdAccount) accounts.get(position);
        }
    }

    public int indexOf(final DdAccount item) {
        return accounts.indexOf(item);
    }

    @Override
    public BindableViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        BindableViewHolder result;
        switch (viewType) {
            case 0: // account
                result = new AccountViewHolder(parent, inflater, this);
                break;
            case 1: // footer
                result = new FooterViewHolder(parent, inflater, this);
                break;
            default:
                // getItemViewType only yields 0 or 1, so this is reached only when a caller passes
                // some other type.
                throw new IllegalArgumentException("LorvaViaDdAccountAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType);
        }
        return result;
    }

    public void setAccounts(List /*<DdAccount>*/ accounts) {
        this.accounts = accounts;
        // The whole list may have changed, so every row is rebound rather than a specific range.
        notifyDataSetChanged();
    }

    public void setAccounts(DdAccount[] array) {
        setAccounts(Arrays.asList(array));
    }

    public static class FooterViewHolder extends BindableViewHolder {

        public FooterViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner) {
            super(inflater.inflate(R.layout.lorvavia_directdebit_recyclerview_footer, parent, false), owner);
        }

        /**
         * Adapter will call method below with the object for which getItem() was called with the position of this view holder
         *
         * @param itemData to bind
         */
        @Override
        public void bindItem(final Object itemData) {
            // itemData is always null here because getItem returns null for the footer position.
            // The cast passes, and bindFooter ignores it.
            bindFooter((DdAccount) itemData);
        }

        public void bindFooter(final DdAccount account) {
        }
    }

    public static class AccountViewHolder extends BindableViewHolder {
        public final TextView title;
        public final SwitchCompat enrollSwitch;
        /**
         * Turns a switch toggle into a click on the row, so the switch and the row go through the
         * same click handling. The listener itself does not touch the account.
         */
        public final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                itemView.performClick();
            }
        };

        public AccountViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectionAdapter owner) {
            super(inflater.inflate(R.layout.lorvavia_directdebit_recyclerview_account_config, parent, false), owner);
            title = (TextView) itemView.findViewById(R.id.titleTextView);
            enrollSwitch = (SwitchCompat) itemView.findViewById(R.id.enrollSwitch);

            enrollSwitch.setOnCheckedChangeListener(checkListener);
        }

        /**
         * Adapter will call method below with the object for which getItem() was called with the position of this view holder
         *
         * @param itemData to bind
         */
        @Override
        public void bindItem(Object itemData) {
            bindAccount((DdAccount) itemData);
        }

        public void bindAccount(DdAccount account) {
            title.setText(account.getDisplayName());
            // The listener is detached while the checked state is set from the account. Otherwise
            // binding a recycled holder would fire performClick as though the user had toggled the
            // switch.
            enrollSwitch.setOnCheckedChangeListener(null);
            enrollSwitch.setChecked(account.isEnrolled());
            enrollSwitch.setOnCheckedChangeListener(checkListener);
        }
    }
}
