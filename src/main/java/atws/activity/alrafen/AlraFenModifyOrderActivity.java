/*
 * Hosts the book-trader modify-order screen, drawn transparent over the previous one.
 * onCreateGuarded builds ModifyOrderLogic from the intent before anything else, because a new
 * subscription needs the logic's conidExchange and the colors need its side. The subscription is
 * bound to the logic last. Dialog creation, saved state and transmit are forwarded to the logic.
 * transmitImpl is reached through the base class's doTransmit, which runs it only while no
 * transmit lock is held.
 */
package atws.activity.alrafen;

import app.bridge.SubscriptionKeys;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.util.BaseUIUtil;

import app.alrafen.ModifyOrderLogic;
import app.alrafen.TransmitHost;
import app.fenvenia.AlraFenPriceSubscription;

import utils.SnackbarHelper;

public class AlraFenModifyOrderActivity extends BaseAlraFenActivity<AlraFenPriceSubscription> implements TransmitHost, ConfigMenuHost {
    private ModifyOrderLogic m_logic;
    private AlraFenPriceSubscription m_subscription;
    private int m_bgColor;
    private int m_statusBarColor;

    @Override
    public View contentView() {
        return getWindow().getDecorView();
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.ALRAFEN_MODIFY_ORDER;
    }

    @Override
    public BaseSubscription getSubscription() {
        return m_subscription;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The logic gets the first chance at each dialog id. A null result means the id is not the
        // logic's, and the base class handles it.
        Dialog dialog = m_logic.onCreateDialog(id);
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    public void onCreateGuarded(Bundle icicle) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_modify_order);
        new SnackbarHelper().attach(this, findViewById(R.id.container));
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
        m_logic = new ModifyOrderLogic(this, getWindow().getDecorView(), getIntent());
        // A located subscription is reused; otherwise a price subscription is made with this
        // screen's key and the logic's conidExchange.
        m_subscription = locateSubscription() == null ? new AlraFenPriceSubscription(createSubscriptionKey(), m_logic.conidExchange()) : locateSubscription();
        // Side 'B' picks the light blue shade and any other side picks the light red one. The
        // status bar below uses the darker 60 shades.
        m_bgColor = BaseUIUtil.getColorFromAttr(this, m_logic.side() == 'B' ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = BaseUIUtil.getColorFromAttr(this, m_logic.side() == 'B' ? R.attr.buy_blue_60 : R.attr.common_red_60);
        getTwsToolbar().setBackgroundColor(m_bgColor);
        tintStatusBar(m_statusBarColor, false);
        // Binding happens after the colors are set, as the final step of creation.
        m_logic.bindSubscription(m_subscription);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // The logic's state is added after the base class has written its own.
        m_logic.saveState(outState);
    }

    @Override
    public int statusBarColor() {
        // Holds 0 until onCreateGuarded computes it.
        return m_statusBarColor;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void transmitImpl(int holdCode) {
        // holdCode is not passed on; the logic's transmit takes no argument.
        m_logic.transmit();
    }
}
