package atws.activity.lorvavia.directdebit;

import android.view.View;

import atws.activity.lorvavia.LorvaViaStandInHostFragment;

/**
 * The authenticator's direct debit (or check history) page inside the orders screen. Plain
 * stand-in, as LorvaViaStandInHostFragment: the authenticator service is not on this host. The
 * screen's configure button is handed in; the stand-in page has nothing to configure, so it stays
 * as it is.
 */
public class LorvaViaDdHostFragment extends LorvaViaStandInHostFragment {

    private View m_configBtn;

    public void setConfigBtn(View configBtn) {
        m_configBtn = configBtn;
    }
}
