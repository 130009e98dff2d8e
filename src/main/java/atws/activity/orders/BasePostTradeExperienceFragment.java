/*
 * Shows the outcome of a placed order as an animated status icon built from stacked image views.
 * onViewCreatedGuarded restores the saved icon and subscribe states and starts the loading
 * animation on first display. updateOrderStatusIcon then moves between states by inflating one
 * animator per state and binding its child animations to those views. The order id is taken from
 * the subscription's live order fields when present, else from the fragment arguments. The
 * fragment also builds intents to modify the order or view its trades, starts recurring investment
 * requests for the contract, and shows a directed exchange panel from record updates. Subclasses
 * supply the cancel behaviour and the CES display.
 */
package atws.activity.orders;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.BaseOrderActivity;
import atws.shared.activity.orders.ManualCancelTimeDialog;
import atws.shared.activity.orders.ManualCancelTimeHandler;
import atws.shared.activity.orders.RecurringInvestmentListener;
import atws.shared.orderstrades.OrdersTradesIntentBuilder;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.AppConfig;
import atws.shared.recurringinvestment.RecurringInvestment;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.util.BaseUIUtil;

import app.contract.select.ContractSelectedParcelable;
import app.navigation.NavigationHub;

import control.Record;
import control.Side;

import records.RecordUpdatable;

import app.resources2.ResourceStrings;

import orders.OrderFields;
import orders.OrderListener;

import app.bridge.SubscriptionKeys;

import text.StringUtils;

import org.json.JSONException;

/**
 * A fragment showing the status of an order.
 */
public abstract class BasePostTradeExperienceFragment<T extends BaseOrderActivity> extends BaseFragment<T> implements ManualCancelTimeHandler.ManualCancelHost, RecordUpdatable, RecurringInvestmentListener {

    /**
     * Starts as SUBSCRIBED. This class only saves and restores it across instance state.
     */
    protected OrderStatusRequest m_subscribeState = OrderStatusRequest.SUBSCRIBED;
    protected ImageView m_orderStatusFailedImage;
    /**
     * Holds the last state passed to updateOrderStatusIcon. It decides whether a new animation
     * must start, and it is saved so a recreated view can jump straight to the final look.
     */
    private OrderIconStatus m_orderIconStatus = OrderIconStatus.NONE;
    private ImageView m_orderStatusLoadingImage;
    private ImageView m_orderStatusCircleBorderImage;
    private ImageView m_orderStatusSubmittedImage;
    private ImageView m_orderStatusFilledImage;
    private ImageView m_orderStatusCancelledImage;
    /**
     * The animator currently driving the icon images. It is replaced on every state change.
     */
    private AnimatorSet m_orderIconAnimator = null;

    private TextView m_directedExchangeText;
    private View m_directedExchangePanel;

    private static final String ORDER_ICON_STATUS = "ORDER_ICON_STATUS";
    private static final String ORDER_SUBSCRIBE_STATE = "ORDER_SUBSCRIBE_STATE";

    protected Long m_orderId;
    
    public enum OrderStatusRequest {
        SUBSCRIBED,
        SUCCEEDED,
        FAILED
    }

    public enum OrderIconStatus {
        NONE,
        LOADING,
        SUBMITTED,
        FILLED,
        CANCELLED,
        FAILED
    }

    @Override
    abstract public FragmentActivity activity();

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Called before anything else in creation, with its result unused here.
        getSubscription();

        FragmentActivity activity = activity();
        if (activity != null) {
            // A manual cancel time dialog that outlives a recreation is still held by the fragment
            // manager under this tag. A new handler is built for this fragment and its listeners
            // are attached to that dialog.
            Fragment fragmentByTag = activity.getSupportFragmentManager().findFragmentByTag("manualCancelTimeTag");
            if (fragmentByTag != null) {
                ManualCancelTimeHandler cancelTimeHandler = new ManualCancelTimeHandler(BasePostTradeExperienceFragment.this);
                cancelTimeHandler.attachListeners((ManualCancelTimeDialog) fragmentByTag);
            }
        }

        Bundle bundle = getArguments();
        // Long.MAX_VALUE stands for "no id", both when the arguments are missing and when they
        // lack the key.
        m_orderId = bundle != null ? bundle.getLong("atws.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;

        logger().debug("BasePostTradeExperienceFragment.created for orderId=" + m_orderId + ": " + this);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Asks the manager to reload recurring investments each time the fragment resumes.
        RecurringInvestmentManager.getInstance().reloadInvestments(requireContext());
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putSerializable(ORDER_SUBSCRIBE_STATE, m_subscribeState);
        outState.putSerializable(ORDER_ICON_STATUS, m_orderIconStatus);
    }

    /**
     * Only a running animator is cancelled and cleared. A finished one stays referenced until the
     * next state replaces it.
     */
    private void tryCancelCurrentOrderIconAnimation() {
        if (m_orderIconAnimator != null && m_orderIconAnimator.isRunning()) {
            m_orderIconAnimator.cancel();
            m_orderIconAnimator = null;
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_orderStatusFailedImage = view.findViewById(R.id.order_status_failed_image);
        m_orderStatusLoadingImage = view.findViewById(R.id.order_status_loading_image);
        m_orderStatusCircleBorderImage = view.findViewById(R.id.order_status_circle_border_image);
        m_orderStatusSubmittedImage = view.findViewById(R.id.order_status_submitted_image);
        m_orderStatusFilledImage = view.findViewById(R.id.order_status_filled_image);
        m_orderStatusCancelledImage = view.findViewById(R.id.order_status_cancelled_image);

        // Saved state is read before the icon decision below. A recreated fragment with a non-NONE
        // status therefore sets the final alphas directly instead of replaying an animation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ORDER_ICON_STATUS)) {
                m_orderIconStatus = (OrderIconStatus) savedInstanceState.getSerializable(ORDER_ICON_STATUS);
            }
            if (savedInstanceState.containsKey(ORDER_SUBSCRIBE_STATE)) {
                m_subscribeState = (OrderStatusRequest) savedInstanceState.getSerializable(ORDER_SUBSCRIBE_STATE);
            }
        }

        // A first display (NONE) animates into LOADING. Any other saved state sets view alphas to
        // match. For example, SUBMITTED leaves the circle border and submitted images visible and
        // hides the rest. FAILED leaves all five at alpha 0.
        if (m_orderIconStatus == OrderIconStatus.NONE) {
            updateOrderStatusIcon(OrderIconStatus.LOADING);
        } else {
            m_orderStatusLoadingImage.setAlpha(m_orderIconStatus == OrderIconStatus.LOADING ? 1f : 0f);
            m_orderStatusCircleBorderImage.setAlpha(m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f);
            m_orderStatusSubmittedImage.setAlpha(m_orderIconStatus == OrderIconStatus.SUBMITTED ? 1f : 0f);
            m_orderStatusCancelledImage.setAlpha(m_orderIconStatus == OrderIconStatus.CANCELLED ? 1f : 0f);
            m_orderStatusFilledImage.setAlpha(m_orderIconStatus == OrderIconStatus.FILLED ? 1f : 0f);
        }

        m_directedExchangePanel = view.findViewById(R.id.directed_exchange_panel);
        m_directedExchangeText = view.findViewById(R.id.directed_exchange_text);

        displayCESIfNeeded();
    }

    /**
     * Returns all images to the starting loading look: only the loading view is visible and every
     * image alpha is 0xFF. Setting the status to NONE makes the next update run its animation.
     */
    public void resetAnimation() {
        m_orderStatusCircleBorderImage.setAlpha(0f);
        m_orderStatusLoadingImage.setAlpha(1f);
        m_orderStatusSubmittedImage.setAlpha(0f);
        m_orderStatusFilledImage.setAlpha(0f);
        m_orderStatusCancelledImage.setAlpha(0f);

        m_orderStatusLoadingImage.setImageAlpha(0xFF);
        m_orderStatusSubmittedImage.setImageAlpha(0xFF);
        m_orderStatusCircleBorderImage.setImageAlpha(0xFF);
        m_orderStatusFilledImage.setImageAlpha(0xFF);
        m_orderStatusCancelledImage.setImageAlpha(0xFF);

        m_orderIconStatus = OrderIconStatus.NONE;
    }

    public abstract void displayCESIfNeeded();

    public void updateOrderStatusIcon(OrderIconStatus newStatus) {
        // The CANCELLED branch zeroes the image alpha of the loading, submitted, circle border and
        // filled images. Leaving CANCELLED for LOADING, SUBMITTED or FILLED therefore restores
        // them first, or the new animation would run on invisible images.
        if (m_orderIconStatus == OrderIconStatus.CANCELLED &&
                (newStatus == OrderIconStatus.LOADING || newStatus == OrderIconStatus.SUBMITTED || newStatus == OrderIconStatus.FILLED)
        ) {
            resetAnimation();
        }

        // The failed image is toggled by visibility, unlike the others, which are driven by alpha.
        BaseUIUtil.setVisibleOrGone(m_orderStatusFailedImage, newStatus == OrderIconStatus.FAILED);

        switch (newStatus) {
            case NONE:
            case FAILED:
                // NONE and FAILED hide all five animated images through image alpha and leave any
                // running animator untouched.
                m_orderStatusLoadingImage.setImageAlpha(0);
                m_orderStatusSubmittedImage.setImageAlpha(0);
                m_orderStatusCircleBorderImage.setImageAlpha(0);
                m_orderStatusFilledImage.setImageAlpha(0);
                m_orderStatusCancelledImage.setImageAlpha(0);
                break;
            case LOADING:
                // Calling again with the current state does nothing, so an animation already
                // running is not restarted. The same guard appears in every animated case.
                if (m_orderIconStatus != OrderIconStatus.LOADING) {
                    tryCancelCurrentOrderIconAnimation();
                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
                        getContext(),
                        R.animator.post_trade_order_status_loading_anim
                    );
                    m_orderIconAnimator.setTarget(m_orderStatusLoadingImage);
                    m_orderIconAnimator.start();
                }
                break;
            case SUBMITTED:
                if (m_orderIconStatus != OrderIconStatus.SUBMITTED) {
                    tryCancelCurrentOrderIconAnimation();
                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
                            getContext(),
                            R.animator.post_trade_order_status_submitted_anim
                    );
                    // The indices follow the layout of the submitted animator resource. Child 0
                    // targets the loading image. Child 1 is a set whose three children target the
                    // border, submitted and loading images. Changing the resource layout requires
                    // matching indices here.
                    m_orderIconAnimator.getChildAnimations().get(0).setTarget(m_orderStatusLoadingImage);
                    ((AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1)).getChildAnimations().get(0).setTarget(m_orderStatusCircleBorderImage);
                    ((AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1)).getChildAnimations().get(1).setTarget(m_orderStatusSubmittedImage);
                    ((AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1)).getChildAnimations().get(2).setTarget(m_orderStatusLoadingImage);
                    m_orderIconAnimator.start();
                }
                break;
            case FILLED:
                if (m_orderIconStatus != OrderIconStatus.FILLED) {
                    tryCancelCurrentOrderIconAnimation();

                    // Clears any rotation left on the loading image before the filled animation
                    // starts.
                    m_orderStatusLoadingImage.setRotation(0f);

                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
                            getContext(),
                            R.animator.post_trade_order_status_filled_anim
                    );

                    // The filled animator holds two nested sets of three children each. The first
                    // targets loading, loading and border. The second targets loading, submitted
                    // and filled.
                    AnimatorSet set = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get(0);

                    set.getChildAnimations().get(0).setTarget(m_orderStatusLoadingImage);
                    set.getChildAnimations().get(1).setTarget(m_orderStatusLoadingImage);
                    set.getChildAnimations().get(2).setTarget(m_orderStatusCircleBorderImage);

                    set = (AnimatorSet) m_orderIconAnimator.getChildAnimations().get(1);
                    set.getChildAnimations().get(0).setTarget(m_orderStatusLoadingImage);
                    set.getChildAnimations().get(1).setTarget(m_orderStatusSubmittedImage);
                    set.getChildAnimations().get(2).setTarget(m_orderStatusFilledImage);

                    m_orderIconAnimator.start();
                }
                break;
            case CANCELLED:
                if (m_orderIconStatus != OrderIconStatus.CANCELLED) {
                    tryCancelCurrentOrderIconAnimation();

                    // The cancelled image is the only one left with its image alpha intact.
                    // resetAnimation later restores the others.
                    m_orderStatusLoadingImage.setImageAlpha(0);
                    m_orderStatusSubmittedImage.setImageAlpha(0);
                    m_orderStatusCircleBorderImage.setImageAlpha(0);
                    m_orderStatusFilledImage.setImageAlpha(0);

                    m_orderIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
                            getContext(),
                            R.animator.post_trade_order_status_cancelled_anim
                    );

                    // The cancelled animator has a single child, which animates the cancelled
                    // image.
                    m_orderIconAnimator.getChildAnimations().get(0).setTarget(m_orderStatusCancelledImage);
                    m_orderIconAnimator.start();
                }
                break;
        }
        // The state is stored only after the switch, so each case compares against the previous
        // state.
        m_orderIconStatus = newStatus;
    }

    @Override
    public Runnable negativeCalBack() {
        return null;
    }

    @Override
    public abstract boolean cancelIsAllowed();

    @Override
    public abstract void cancelStarted();

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        return null;
    }

    @Override
    public abstract OrderListener cancelOrderProcessor();

    public boolean directedExchangePanelAllowed() {
        return true;
    }

    /**
     * Prefers the id from the live order fields. The argument id, possibly Long.MAX_VALUE, is used
     * only when the subscription or its fields are missing or return null.
     */
    @Override
    public Long orderId() {
        Long id = orderIdFromStatusMessage();
        if (id == null) {
            id = m_orderId;
        }
        return id;
    }

    public Long orderIdFromStatusMessage() {
        T s = getSubscription();
        OrderFields f = s != null ? s.getOrderFields() : null;
        return f != null ? f.orderId() : null;
    }

    /**
     * When a subscription exists, it is deactivated and unregistered before the field is cleared,
     * and a new one is then built from the arguments. With no subscription, nothing happens.
     */
    public void recreateSubscription() {
        BaseSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setActive(false);
            SubscriptionKeys.unregister(subscription);
            setSubscription(null);
            getOrCreateSubscription(getArguments());
        }
    }

    /**
     * Returns null when there is no subscription, no order fields, or inactive fields. Otherwise
     * the side string is passed through StringUtils.notNull before the name lookup.
     */
    public Side getOrderSide() {
        Side res = null;
        T s = getSubscription();
        OrderFields f = s != null ? s.getOrderFields() : null;
        if (f != null && f.isActive()) {
            res = Side.fromName(StringUtils.notNull(f.getSide()));
        }

        return res;
    }

    /**
     * Copies the arguments so the fragment's own bundle stays unchanged. Side and order id are
     * overwritten with live values when known. The exit strategy prices and OCA group id are then
     * removed from the intent, so the modify screen does not receive them.
     */
    public Intent createModifyOrderIntent() {
        Bundle bundle = new Bundle(getArguments());
        Side orderSide = getOrderSide();
        if (orderSide != null) {
            bundle.putChar("atws.act.contractdetails.orderSide", orderSide.getCode());
        }

        Long orderId = orderIdFromStatusMessage();
        if (orderId != null) {
            bundle.putLong("atws.act.order.orderId", orderId);
        }
        Intent intent = new Intent(getContext(), NavigationHub.getLaunchIntents().orderEditActivity());
        intent.putExtras(bundle);
        intent.removeExtra("atws.activity.exit.strategy.profit.taker.price");
        intent.removeExtra("atws.activity.exit.strategy.stop.loss.price");
        intent.removeExtra("atws.act.order.oca_group_id");
        return intent;
    }

    public void createOrModifyRecurringInvestment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            logger().err("createOrModifyRecurringInvestment. Can't open SSO action. Activity is null");
        } else {
            // Gets or creates the subscription and casts it to BaseOrderActivity to read the
            // contract id.
            int conid = ((BaseOrderActivity) getOrCreateSubscription()).getConidExchange().conid();
            RecurringInvestment recurringInvestment = RecurringInvestmentManager.getInstance().getNearestActiveInvestment(conid);
            // If an active investment exists for this contract, a request for that investment and
            // its account is sent. Otherwise the post-trade ad setting is turned off and a
            // contract id request goes out for the selected account.
            if (recurringInvestment != null) {
                RecurringInvestmentManager.sendRecurringInvestmentRequest(activity, recurringInvestment.getRecurringInvestmentId(), recurringInvestment.getAccountId());
            } else {
                AppConfig.PinSettings.setRecurringInvestmentsPostTradeAds(false);
                RecurringInvestmentManager.sendConIdRequestForSelectedAccount(activity, conid);
            }
        }
    }

    public boolean showRecurringInvestment(Record m_record) {
        // All three must hold: a record is present, it is recurring eligible, and the current
        // account is eligible.
        return m_record != null && m_record.isRecurringEligible() && RecurringInvestmentManager.getInstance().isCurrentAccountEligible();
    }

    public Intent createViewTradesIntent() {
        Bundle b = getArguments();

        // The extended symbol is preferred, with the plain symbol as fallback. The order id
        // defaults to Long.MAX_VALUE, as in onCreateGuarded.
        return new OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
                .setConidExchange(b.getString("atws.activity.conidExchange", null))
                .setSymbol(b.getString("atws.activity.symbol.extended", b.getString("atws.activity.symbol", null)))
                .setSecType(b.getString("atws.activity.underlying.secType", null))
                .setOrderId(b.getLong("atws.act.order.orderId", Long.MAX_VALUE))
                .setContractData((ContractSelectedParcelable) b.getParcelable("atws.contractdetails.data"))
                .setTransparent(true)
                .toIntent(getContext());
    }

    @Override
    public void updateFromRecord(Record m_record) {
        // Directed exchange
        if (StringUtils.isNotNull(m_record.directedExchange()) && directedExchangePanelAllowed()) {
            m_directedExchangePanel.setVisibility(View.VISIBLE);
            // The exchange text is combined with its tag through appendTagIfNeeded before being
            // formatted into the message.
            String encodedTagValue = BaseUIUtil.appendTagIfNeeded(m_record.directedExchange(), m_record.directedExchangeTag());
            m_directedExchangeText.setText(ResourceStrings.formatString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, encodedTagValue));
        } else {
            m_directedExchangePanel.setVisibility(View.GONE);
        }
    }
}
