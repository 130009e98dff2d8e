package atws.shared.account.oe2;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import account.Account;
import account.AccountListener;
import atws.shared.account.AccountSelectionListener;
import atws.shared.app.BaseTwsPlatform;
import control.ConnectionController;
import atws.app.R;
import utils.OptionalValue;

/**
 * The account switch of a toolbar (or panel): shows the current account in the container's account texts and,
 * where selection is enabled, opens the account chooser sheet on a tap; a choice there becomes the current account.
 * It follows account changes until it is destroyed.
 */
public class AccountSpinner implements AccountListener {

    private final Activity m_activity;
    private final View m_container;
    private final Oe2AccountBottomSheetDialogFragment.ChooserArgs m_args;
    private final AccountSelectionListener m_listener;
    private TextView m_primaryText;
    private TextView m_secondaryText;
    private View m_clickArea;
    private boolean m_selectionEnabled;
    private boolean m_hidden;
    private boolean m_destroyed;

    /** The switch of the whole app: every account may be chosen, and the choice becomes the current account. */
    public AccountSpinner(Activity activity, View container) {
        this(activity, container, new Oe2AccountBottomSheetDialogFragment.ChooserArgs().setShowAll(true).setShowHeader(true), null);
        enableSelection();
        initView();
    }

    /** A switch with its own chooser arguments and listener (null: the choice becomes the current account). */
    public AccountSpinner(Activity activity, View container, Oe2AccountBottomSheetDialogFragment.ChooserArgs args,
            AccountSelectionListener listener) {
        m_activity = activity;
        m_container = container;
        m_args = args;
        m_listener = listener != null ? listener : new AccountSelectionListener() {
            @Override
            public void selectAccount(Account account) {
                ConnectionController.setSelectedAccount(ConnectionController.getInstance(), account);
            }
        };
        ConnectionController.getInstance().addAccountListener(this);
    }

    /** Writes the account into a pair of texts: its name in the primary one, its id in the secondary one. */
    public static void fillAccountViews(TextView secondary, TextView primary, Account account) {
        AccountTextBinder.instance.bind(secondary, primary, account, null, false);
    }

    public void enableSelection() {
        m_selectionEnabled = true;
    }

    /** A tap opens the chooser. */
    public boolean isEnabled() {
        return m_selectionEnabled && !m_hidden && !m_destroyed;
    }

    /** Fills the chooser arguments before the chooser opens: the current account is the one shown selected. */
    protected void onPrepare() {
        m_args.setPrimaryAccounts(OptionalValue.ofNullable(ConnectionController.getInstance().getCurrentAccount()));
    }

    /** Finds the account texts of the container and binds the tap. */
    public void initView() {
        if (m_container == null) {
            return;
        }
        m_primaryText = m_container.findViewById(R.id.accountTextPrimary);
        m_secondaryText = m_container.findViewById(R.id.accountTextSecondary);
        m_clickArea = m_container.findViewById(R.id.account_click_area);
        View tapTarget = m_clickArea != null ? m_clickArea : m_primaryText;
        if (tapTarget != null) {
            tapTarget.setOnClickListener(v -> openChooser());
        }
        update();
    }

    public void setHidden(boolean hidden) {
        m_hidden = hidden;
    }

    /** Shows the current account, or hides the texts while the switch is hidden. */
    public void update() {
        if (m_destroyed) {
            return;
        }
        int visibility = m_hidden ? View.GONE : View.VISIBLE;
        if (m_clickArea != null) {
            m_clickArea.setVisibility(visibility);
            m_clickArea.setEnabled(isEnabled());
        }
        if (m_primaryText != null) {
            m_primaryText.setVisibility(visibility);
        }
        fillAccountViews(m_secondaryText, m_primaryText, ConnectionController.getInstance().getCurrentAccount());
        if (m_hidden && m_secondaryText != null) {
            m_secondaryText.setVisibility(View.GONE);
        }
    }

    private void openChooser() {
        if (!isEnabled() || !(m_activity instanceof FragmentActivity)) {
            return;
        }
        onPrepare();
        Oe2AccountBottomSheetDialogFragment.showIfNeeded(((FragmentActivity) m_activity).getSupportFragmentManager(), m_args, m_listener);
    }

    @Override
    public void onAccountChanged() {
        BaseTwsPlatform.runOnUiThread(this::update);
    }

    @Override
    public void accountSelected(Account account) {
        onAccountChanged();
    }

    /** Stops following the accounts and drops the tap. */
    public void destroy() {
        m_destroyed = true;
        ConnectionController.getInstance().removeAccountListener(this);
        View tapTarget = m_clickArea != null ? m_clickArea : m_primaryText;
        if (tapTarget != null) {
            tapTarget.setOnClickListener(null);
        }
    }

    public void release() {
        destroy();
    }
}
