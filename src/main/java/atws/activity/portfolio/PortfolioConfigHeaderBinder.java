package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import account.Account;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import control.ConnectionController;

/**
 * The head of the portfolio's page menu: names the account whose portfolio the page shows, and holds its money actions
 * (PortfolioConfigActions: deposit, withdraw, close positions, convert).
 */
public class PortfolioConfigHeaderBinder implements PageConfigContext.CustomViewBinder {

    private final BasePortfolioFragment m_portfolioFragment;

    public PortfolioConfigHeaderBinder(BasePortfolioFragment portfolioFragment) {
        m_portfolioFragment = portfolioFragment;
    }

    @Override
    public void bind(View view, ConfigMenuHost menu) {
        TextView title = view.findViewById(R.id.message_text);
        ConnectionController controller = ConnectionController.getInstance();
        Account account = controller == null ? null : controller.getCurrentAccount();
        if (title != null) {
            title.setText(account != null && m_portfolioFragment.isAdded() ? account.getDisplayName() : "");
        }
        new PortfolioConfigActions(m_portfolioFragment).bindView(view, menu);
    }
}
