/*
 * Binds a market data Record to the price panel of the contract details screen and keeps its views
 * in step with the record. The constructor looks up the views, wires click handlers and restores
 * saved visibility. bindRecord then redraws the bid, ask, spread and yield rows, while bindStatus
 * swaps the record and refreshes the header, market status, range band, bond link, fund rows and
 * snapshot icons. A Timer thread reads the volatile record to drive a countdown, and the inner
 * AppbarOffsetListener cross-fades a compact price row against the company name as the app bar
 * scrolls.
 */
package atws.activity.contractdetails4;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import atws.activity.base.SharedBaseFragment;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import atws.app.R;
import atws.shared.fyi.TwsNotificationButton;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.RecordTextPainter;
import atws.shared.ui.component.PrivacyAware;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.util.BaseUIUtil;

import column.WebAppColumnsDescriptorWrapper;

import com.google.android.material.appbar.AppBarLayout;

import control.ConnectionController;
import control.MktDataAvailability;
import control.Record;

import app.resources2.ResourceStrings;

import app.contracts.SecType;
import app.contracts.SymbolInfo;

import options.SnapshotDetailsLauncher;

import text.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import utils.DateTimeUtils;
import utils.NumberUtils;

/**
 * Handles price panel UI initialization.
 */
public class PricePanelViewModel4 extends RecordTextPainter {

    /**
     * Its refresh is called when the overnight market status label is tapped, and only while the
     * overnight style is active.
     */
    public final Refreshable owner;
    /**
     * Holds the value of model.getSecType(), which expandMarketData passes to
     * TableLayoutRegistry.prepare.
     */
    public final String symbol;

    public final View mktDataHolder;
    public final View bondReport;
    public final View snapshotSeparator;
    public final View snapshotRefreshIcon;
    public final View snapshotDetailsIcon;
    public final View fundLabels;
    public final View fundValues;

    public final SymbolInfo priceModel;
    public final boolean hideDescription;
    /**
     * Only together with an OVERNIGHT market status does this turn the status label
     * accent-coloured and clickable.
     */
    public boolean overnightEnabled;

    public final QuoteInfoPermissionView quoteInfoPermission;

    public final View coordinatorLayout;

    /**
     * Stays null until setListener is called, so it is still null while the constructor runs;
     * setExpanded and expandMarketData both check for null.
     */
    public PricePanelListener listener;

    /**
     * Volatile because countdownTask reads it on the Timer's background thread while bindStatus
     * replaces it.
     */
    public volatile Record record;

    public final TwsNotificationButton notificationButton;

    public final View pageConfigMenuHighlighter;

    public final View lastYieldValueSlash;

    public final View spreadImg;
    public final View askYieldValueSlash;
    /**
     * The group that setPriceViewsVisibility switches as a whole; priceBody and priceHeader are
     * not in it and are shown or hidden by updateStatusText.
     */
    public final View[] priceViews;
    public final View mktExpandHighlighter;

    public final HighLowTodayBand4 highLowToday;

    public final TextView spreadValue;
    public final View mktExpandContainer;
    public final View mktExpandTapArea;
    public final TextView fundDesc;
    public final TextView high52;
    public final TextView low52;
    public final TextView netExp;

    public final TextView priceBody;
    public final TextView priceHeader;
    public final TextView priceChangeBody;
    public final TextView priceChangeHeader;
    public final TextView priceChangePercentBody;
    public final TextView priceChangePercentHeader;

    public final TextView descriptionHeader;

    /**
     * Bundle keys written by saveState and read back in the constructor.
     */
    private static final String PRICE_IN_HEADER_VISIBILITY = "PricePanelViewModel4.priceInHeaderVisibility";
    private static final String COMPANY_IN_HEADER_VISIBILITY = "PricePanelViewModel4.companyInHeaderVisibility";
    public final ViewGroup pricesLayout;
    public final ViewGroup pricesLayoutBig;
    public final View bidLabelBody;
    public final TextView bidPriceBody;
    public final View bidXBody;
    public final TextView bidVolumeBody;
    public final View askLabelBody;
    public final TextView askPriceBody;
    public final View askXBody;
    public final TextView askVolumeBody;

    public final CheckableImageView privacyModeToggle;

    public final TextView lastYieldValue;

    public final TextView askYieldValue;

    public final TextView bidYieldValue;

    public final TextView yieldLabel;

    public final TextView extPosHeader;
    public final TextView companyNameHeader;
    public final ImageView mktDataExpand;
    public final TextView mktOpenState;
    public final TextView mktOpenState2;

    /**
     * Caches the last header text so updateHeader calls setText only when the text really changes.
     */
    public String lastDescription;

    /**
     * Starts as the empty string, so a null extPos text on the first updateHeader still counts as
     * a change and reaches setStatusLabel.
     */
    public String lastExtPosText = "";
    public String lastCompanyName;
    public AppBarLayout appBarLayout;
    public ContractDetailsFragment4 fragment;
    /**
     * Created in the constructor from the saved Bundle; it is attached and detached only through
     * registerAppBarListener and unregisterAppBarListener.
     */
    public final AppbarOffsetListener appBarListener;
    /**
     * Timer, runs 1sec period task to update time up to market open till opening
     * or till open.
     */
    public Timer timer;
    /**
     * Runs once a second on the Timer thread. It reads one snapshot of record, works out the time
     * left in milliseconds and posts any text change to the UI thread through mktOpenState2.
     */
    public TimerTask countdownTask = new TimerTask() {

        @Override
        public void run() {
            long currentTimeMs = System.currentTimeMillis();
            Record current = record;
            // A missing time gives -1, and a time already past gives a negative value, so "no
            // countdown" in both cases is simply a negative number.
            Long closeTime = current.closeTime();
            Long openTime = current.openTime();

            long toClose = closeTime == null ? -1L : closeTime - currentTimeMs;
            long toOpen = openTime == null ? -1L : openTime - currentTimeMs;

            // A null market status also passes the not-CLOSED test. Example: status open and
            // closeTime 5,400,000 ms after now gives toClose 5,400,000, which is 90 minutes, and
            // the till-close text is posted.
            if (current.mktOpenStatus() != Record.MktOpenStatus.CLOSED && toClose >= 0) {
                mktOpenState2.post(() -> showTillClose(toClose));
            } else if (current.mktOpenStatus() == Record.MktOpenStatus.CLOSED && toOpen >= 0) {
                mktOpenState2.post(() -> showTillOpen(toOpen));
            }

            // When neither time lies in the future, the timer stops itself. The timer field is
            // cleared afterwards, so updateMarketStatus can schedule a new one.
            if ((toClose < 0) && (toOpen < 0)) {
                mktOpenState2.post(this::cancelTimer);
            }
        }

        // Runs on the UI thread via post; it builds hours and minutes with the H and M unit
        // strings and places them into the TILL_CLOSE format.
        public final void showTillClose(final long toClose) {
            mktOpenState2.setText(
                    ResourceStrings.format(R.string.TILL_CLOSE, DateTimeUtils.hoursOf(toClose) + ResourceStrings.getString(R.string.H) + " "
                            + DateTimeUtils.minutesOf(toClose) + ResourceStrings.getString(R.string.M)));
        }

        // Same layout as showTillClose, but it uses the TILL_OPEN format for a closed market.
        public final void showTillOpen(final long toOpen) {
            mktOpenState2.setText(
                    ResourceStrings.format(R.string.TILL_OPEN, DateTimeUtils.hoursOf(toOpen) + ResourceStrings.getString(R.string.H) + " "
                            + DateTimeUtils.minutesOf(toOpen) + ResourceStrings.getString(R.string.M)));
        }

        // Runs on the UI thread. The null check covers release having cancelled the timer already
        // and the case of several cancel posts arriving in a row.
        public final void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    };

    /**
     * Requires a fragment that is attached to an activity, otherwise it throws
     * IllegalStateException, and a non-null record, whose sec type is read right away. The
     * activity is captured for the snapshot icon handlers.
     */
    public PricePanelViewModel4(
            View view,
            AppBarLayout appBarLayout,
            ContractDetailsFragment4 fragment,
            Record record,
            SymbolInfo model,
            Bundle savedInstanceState, Refreshable owner) {
        super(view);

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment has no activity");
        }

        this.appBarLayout = appBarLayout;
        this.fragment = fragment;
        this.record = record;

        symbol = model.getSecType();

        // Read view properties from layout XML file
        privacyModeToggle = view.findViewById(R.id.privacy_mode_toggleS);
        pricesLayout = view.findViewById(R.id.pricesLayout);
        pricesLayoutBig = view.findViewById(R.id.pricesLayoutBig);

        priceBody = view.findViewById(R.id.priceBody);
        priceHeader = view.findViewById(R.id.priceHeader);

        priceChangeBody = view.findViewById(R.id.priceChangeBody);
        priceChangeHeader = view.findViewById(R.id.priceChangeHeader);
        priceChangePercentBody = view.findViewById(R.id.priceChangePercentBody);
        priceChangePercentHeader = view.findViewById(R.id.priceChangePercentHeader);

        descriptionHeader = view.findViewById(R.id.descriptionHeader);

        askLabelBody = view.findViewById(R.id.askLabelBody);
        askPriceBody = view.findViewById(R.id.askPriceBody);
        askXBody = view.findViewById(R.id.askXBody);

        askVolumeBody = view.findViewById(R.id.askVolumeBody);

        bidLabelBody = view.findViewById(R.id.bidLabelBody);
        bidPriceBody = view.findViewById(R.id.bidPriceBody);
        bidXBody = view.findViewById(R.id.bidXBody);
        bidVolumeBody = view.findViewById(R.id.bidVolumeBody);

        lastYieldValue = view.findViewById(R.id.lastYieldValue);

        askYieldValue = view.findViewById(R.id.askYieldValue);

        bidYieldValue = view.findViewById(R.id.bidYieldValue);

        yieldLabel = view.findViewById(R.id.YieldLabel);

        lastYieldValueSlash = view.findViewById(R.id.lastYieldValueSlash);

        askYieldValueSlash = view.findViewById(R.id.askYieldValueSlash);

        companyNameHeader = view.findViewById(R.id.companyNameHeader);

        spreadValue = view.findViewById(R.id.spreadValue);
        spreadImg = view.findViewById(R.id.spreadImg);

        priceViews = new View[]{bidYieldValue, askYieldValue, lastYieldValue, yieldLabel, bidVolumeBody, bidXBody, bidPriceBody, bidLabelBody, askVolumeBody, askXBody, askPriceBody, askLabelBody, askYieldValueSlash, lastYieldValueSlash, spreadValue, spreadImg};

        extPosHeader = view.findViewById(R.id.extPosHeader);

        pageConfigMenuHighlighter = view.findViewById(R.id.page_config_menu_highlighter);

        mktDataHolder = view.findViewById(R.id.mkt_data_holder);

        mktExpandContainer = view.findViewById(R.id.mkt_expand_container);
        mktExpandTapArea = view.findViewById(R.id.mkt_expand_tap_area);
        mktDataExpand = view.findViewById(R.id.mkt_data_expand);
        mktExpandHighlighter = view.findViewById(R.id.mkt_expand_highlighter);

        // One handler serves both the arrow container and the wider tap area, so a tap on either
        // toggles the same expanded state.
        View.OnClickListener listener = this::toggleExpanded;
        mktExpandContainer.setOnClickListener(listener);
        mktExpandTapArea.setOnClickListener(listener);

        // Sec types without web-app columns get no expandable market data section at all.
        // Otherwise expandMarketData runs, and because this.listener is still null here, it shows
        // the highlighter directly.
        if (!WebAppColumnsDescriptorWrapper.hasColumns(SecType.fromCode(record.secTypeCode()))) {
            BaseUIUtil.setVisibleOrGone(mktDataHolder, false);
            BaseUIUtil.setVisibleOrGone(mktExpandContainer, false);
            BaseUIUtil.setVisibleOrGone(mktExpandHighlighter, false);
            BaseUIUtil.setVisibleOrGone(mktExpandTapArea, false);
        } else {
            expandMarketData();
        }

        quoteInfoPermission = new QuoteInfoPermissionView(view, record);

        priceModel = model;
        // A tradable model makes getDescription return null, so the header carries no suffix.
        hideDescription = priceModel.isTradable();

        // Must run after priceModel and hideDescription are assigned, because updateHeader falls
        // back to priceModel and calls getDescription.
        updateHeader();

        mktOpenState = view.findViewById(R.id.mktOpenState);
        mktOpenState2 = view.findViewById(R.id.mktOpenState2);

        highLowToday = view.findViewById(R.id.highLow_today);

        bondReport = view.findViewById(R.id.bond_report);
        bondReport.setOnClickListener(this::openBondReportLink);

        fundLabels = view.findViewById(R.id.fund_labels);
        fundValues = view.findViewById(R.id.fund_values);
        high52 = view.findViewById(R.id.high_52);
        low52 = view.findViewById(R.id.low_52);
        netExp = view.findViewById(R.id.net_exp);
        fundDesc = view.findViewById(R.id.fund_desc);

        notificationButton = view.findViewById(R.id.notification_button);
        notificationButton.updateNotificationButton();

        snapshotSeparator = view.findViewById(R.id.snapshot_separator);
        snapshotRefreshIcon = view.findViewById(R.id.snapshot_refresh_icon);
        snapshotDetailsIcon = view.findViewById(R.id.snapshot_details_icon);

        // Both snapshot icons open the same details screen, using the activity captured above.
        View.OnClickListener detailsListener = v -> openPriceDetails(activity, v);
        snapshotRefreshIcon.setOnClickListener(detailsListener);
        snapshotDetailsIcon.setOnClickListener(detailsListener);

        appBarListener = new AppbarOffsetListener(savedInstanceState);

        // When there is no saved state, the visibility set in the layout stays as it is. Restored
        // values default to INVISIBLE for the compact price row and VISIBLE for the company name.
        if (savedInstanceState != null) {
            if (pricesLayout != null) {
                pricesLayout.setVisibility(savedInstanceState.getInt(PRICE_IN_HEADER_VISIBILITY, View.INVISIBLE));
            }
            if (companyNameHeader != null) {
                companyNameHeader.setVisibility(savedInstanceState.getInt(COMPANY_IN_HEADER_VISIBILITY, View.VISIBLE));
            }
        }
        // May be null; setExpanded uses it as the root for the bounds transition only when it is
        // present.
        coordinatorLayout = BaseUIUtil.findAncestorOfClass(view, CoordinatorLayout.class);

        this.owner = owner;
    }

    /**
     * Turns a price string into a double for the range band. Absent or unparsable input gives
     * Double.MAX_VALUE. One leading "C" or "H" is dropped first, so "C12.5" gives 12.5.
     */
    private double parsePrice(String priceAsStr) {
        if (StringUtils.isNull(priceAsStr)) {
            return Double.MAX_VALUE;
        }
        String numberStr = priceAsStr.startsWith("C") || priceAsStr.startsWith("H") ? priceAsStr.substring(1) : priceAsStr;

        Double price;

        try {
            price = Double.parseDouble(numberStr);
        } catch (NumberFormatException e) {
            // The fallback parses numberStr, with the prefix already dropped.
            price = NumberUtils.parseNumber(numberStr);
        }
        if (price != null) {
            return price;
        }
        return Double.MAX_VALUE;
    }

    /**
     * Does nothing once release has cleared the fragment, or when the host activity does not
     * implement PrivacyAware.
     */
    private void setPrivacyMode(boolean b) {
        FragmentActivity fa = fragment != null ? fragment.getActivity() : null;
        if (fa instanceof PrivacyAware) {
            ((PrivacyAware) fa).privacyMode(b);
        }
    }

    /**
     * Reports false when there is no fragment or the activity is not PrivacyAware.
     */
    private boolean isPrivacyMode() {
        FragmentActivity fa = fragment != null ? fragment.getActivity() : null;
        return fa instanceof PrivacyAware && ((PrivacyAware) fa).privacyMode();
    }

    /**
     * The price row shows when an ask exists, or when a bid exists for a non-fund. A fund with
     * only a bid therefore hides the whole row. Prices come from the argument, while the sec-type
     * checks for yield and spread read the field record.
     */
    private void updatePriceBody(Record record) {
        if (((!SecType.isFund(record.secTypeObj()) && StringUtils.isNotNull(record.bidPrice())) || StringUtils.isNotNull(record.askPrice()))) {
            setPriceViewsVisibility(View.VISIBLE);

            CharSequence bid = BaseUIUtil.formatPipsPrice(record.bidPrice(), record.priceDigits());
            String bidQty = record.bidSize();

            bidPriceBody.setText(bid);
            bidVolumeBody.setText(bidQty);

            // The "x" marker between price and size stays in the layout as INVISIBLE, keeping the
            // columns aligned when a side is empty.
            boolean hasBid = StringUtils.isNotNull(bid) || StringUtils.isNotNull(bidQty);

            BaseUIUtil.setVisibleOrInvisible(bidXBody, hasBid);

            CharSequence ask = BaseUIUtil.formatPipsPrice(record.askPrice(), record.priceDigits());
            String askQty = record.askSize();

            askPriceBody.setText(ask);
            askVolumeBody.setText(askQty);

            boolean hasAsk = StringUtils.isNotNull(ask) || StringUtils.isNotNull(askQty);

            askXBody.setVisibility(hasAsk ? View.VISIBLE : View.INVISIBLE);

            // All six yield views are first set to match showYield, and the slashes are then
            // narrowed below to the cases where their yield value exists.
            boolean showYield = ContractDetailsData.isBondTradingEnabledFor(this.record.secTypeCode());

            BaseUIUtil.setVisibleOrGone(lastYieldValue, showYield);
            BaseUIUtil.setVisibleOrGone(bidYieldValue, showYield);
            BaseUIUtil.setVisibleOrGone(askYieldValue, showYield);
            BaseUIUtil.setVisibleOrGone(yieldLabel, showYield);
            BaseUIUtil.setVisibleOrGone(lastYieldValueSlash, showYield);
            BaseUIUtil.setVisibleOrGone(askYieldValueSlash, showYield);

            // The cases are exclusive: bond trading shows yields and no spread, other non-funds
            // show the spread with its icon only when a spread exists, and funds show neither.
            if (showYield) {
                lastYieldValue.setText(record.lastYield());
                BaseUIUtil.setVisibleOrGone(lastYieldValueSlash, StringUtils.isNotNull(record.lastYield()));
                bidYieldValue.setText(record.bidYield());
                askYieldValue.setText(record.askYield());
                BaseUIUtil.setVisibleOrGone(askYieldValueSlash, StringUtils.isNotNull(record.askYield()));
                spreadImg.setVisibility(View.GONE);
                spreadValue.setVisibility(View.GONE);
            } else if (!SecType.isFund(this.record.secTypeObj())) {
                spreadValue.setVisibility(View.VISIBLE);
                String spread = this.record.spread();
                BaseUIUtil.setVisibleOrGone(spreadImg, StringUtils.isNotNull(spread));
                spreadValue.setText(BaseUIUtil.formatPipsPrice(spread, record.priceDigits()));
            } else {
                spreadImg.setVisibility(View.GONE);
                spreadValue.setVisibility(View.GONE);
            }

        } else {
            setPriceViewsVisibility(View.GONE);
        }
    }

    private void updateHeader() {
        // The record's own description comes first. Only when that is empty does the symbol from
        // priceModel stand in, and for CFDs the model's symbol is put in front of it.
        String description = SymbolInfo.describeRecord(record);
        description = BaseUIUtil.formatSymbolIfNeeded(description, record.secTypeCode());
        String extPosHeaderText = record.extPosText();
        String companyName = record.companyInfo().companyName();

        if (StringUtils.isNull(description)) {
            description = BaseUIUtil.getSymbolForRecord(priceModel);
            if (StringUtils.equals(SecType.CFD.getCode(), priceModel.getSecType()) && StringUtils.isNotNull(priceModel.getSymbol())) {
                description = priceModel.getSymbol() + " " + description;
            }
        }

        if (descriptionHeader != null) {
            // When the description already ends with the suffix, that ending is cut off before
            // formatWithSuffix adds the suffix again, so it never appears twice.
            CharSequence suffix = getDescription(descriptionHeader.getContext());
            String descriptionText = StringUtils.notNull(description);
            CharSequence headerText = descriptionText;
            if (StringUtils.isNotNull(suffix)) {
                if (descriptionText.endsWith(suffix.toString())) {
                    descriptionText = descriptionText.substring(0, descriptionText.length() - suffix.length());
                    headerText = descriptionText;
                }
                headerText = BaseUIUtil.formatWithSuffix(descriptionText, suffix);
            }

            String headerTextStr = headerText.toString();
            // The comparison uses plain strings, so a change only in spans does not rewrite the
            // header.
            if (!headerTextStr.equals(lastDescription)) {
                lastDescription = headerTextStr;
                descriptionHeader.setText(headerText);
            }
        }

        if (!Objects.equals(lastExtPosText, extPosHeaderText)) {
            lastExtPosText = extPosHeaderText;
            BaseUIUtil.setStatusLabel(extPosHeader, extPosHeaderText);
        }

        // A null company name on the first call equals the initial null, so setText is skipped.
        if (!Objects.equals(lastCompanyName, companyName)) {
            lastCompanyName = companyName;
            if (companyNameHeader != null) {
                companyNameHeader.setText(companyName);
            }
        }
    }

    /**
     * The activated state of the arrow is the single record of whether the section is expanded.
     */
    private void toggleExpanded(View v) {
        setExpanded(!mktDataExpand.isActivated());
    }

    private void openBondReportLink(View v) {
        BaseUIUtil.openUrlInAppOrExternal(v.getContext(), record.bondReportUrl());
    }

    /**
     * Applies the persisted expanded state directly, with no transition and no write back, then
     * attaches the offset listener. Pair it with unregisterAppBarListener.
     */
    public void registerAppBarListener() {
        PersistentStorage ps = UserPersistentStorage.getInstance();
        if (ps != null) {
            boolean expanded = ps.isMktDataExpanded();
            mktDataExpand.setActivated(expanded);
            mktDataExpand.setRotation(mktDataExpand.isActivated() ? 180f : 0f);
            BaseUIUtil.setVisibleOrGone(mktDataHolder, expanded);
        }
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(appBarListener);
        }
    }

    public void unregisterAppBarListener() {
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(appBarListener);
        }
    }

    public void setListener(PricePanelListener listener) {
        this.listener = listener;
    }

    public View getMktExpandHighlighter() {
        return mktExpandHighlighter;
    }

    public View getPageConfigMenuHighlighter() {
        return pageConfigMenuHighlighter;
    }

    /**
     * These views show the last or mid price in updateStatusText.
     */
    @Override
    public List<TextView> getAllViews() {
        return nonNullViews(priceBody, priceHeader);
    }

    /**
     * After base formatting, a view with empty text is removed from the layout and a non-empty one
     * is shown.
     */
    @Override
    public void setFormattedText(final TextView newTextView, final CharSequence charSequence) {
        super.setFormattedText(newTextView, charSequence);
        BaseUIUtil.setVisibleOrGone(newTextView, StringUtils.isNotNull(charSequence));
    }

    @Override
    public void setFormattedTextOnly(TextView view, CharSequence charSequence) {
        super.setFormattedTextOnly(view, charSequence);
        BaseUIUtil.setVisibleOrGone(view, StringUtils.isNotNull(charSequence));
    }

    /**
     * The percent-change views, supplied to the base painter.
     */
    @Override
    public List<TextView> getPrefixedViews() {
        return nonNullViews(priceChangePercentBody, priceChangePercentHeader);
    }

    /**
     * The absolute-change views, supplied to the base painter.
     */
    @Override
    public List<TextView> getTextViews() {
        return nonNullViews(priceChangeBody, priceChangeHeader);
    }

    public View getSecondaryView() {
        return null;
    }

    /**
     * Saves the state of the PricePanelViewModel instance.
     */
    public void saveState(Bundle outState) {
        if (pricesLayout != null) {
            outState.putInt(PRICE_IN_HEADER_VISIBILITY, pricesLayout.getVisibility());
        }
        if (companyNameHeader != null) {
            outState.putInt(COMPANY_IN_HEADER_VISIBILITY, companyNameHeader.getVisibility());
        }
        appBarListener.saveState(outState);
    }

    public void onResumeHook() {
        // empty
    }

    @Override
    public String getLoggerName() {
        return "PricePanelViewModel4";
    }

    /**
     * Prefers the last price and falls back to the mid price, which is then marked "Mid". With no
     * text and no price status, the price views are hidden. Otherwise only views whose text
     * differs are rewritten, and any hidden view is shown again.
     */
    @Override
    public void updateStatusText(Record stk, int dataType) {
        String text = stk.lastPrice();

        boolean showMid;
        if (StringUtils.isNull(text)) {
            // no last price: fall back to the mid price, marked as such
            text = stk.getMidPrice();
            showMid = true;
        } else {
            showMid = false;
        }

        final List<TextView> views = getAllViews();

        if (text == null && stk.priceStatus() == null) {
            views.stream().filter(PricePanelViewModel4::isVisible).forEach(PricePanelViewModel4::hide);
        } else {
            CharSequence formattedText = formatRecordValue(dataType, text);
            boolean shouldSpanMid = showMid;
            views.stream().
                    filter(view -> textDiffers(formattedText, view)).
                    forEach(view -> applyFormattedText(formattedText, stk, shouldSpanMid, view));
            views.stream().filter(PricePanelViewModel4::isHidden).
                    forEach(PricePanelViewModel4::show);
        }
    }

    public static void show(TextView view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Counts both INVISIBLE and GONE as hidden. isVisible below treats only GONE as not visible,
     * so an INVISIBLE view counts as visible.
     */
    public static boolean isHidden(TextView view) {
        return view.getVisibility() != View.VISIBLE;
    }

    public static boolean textDiffers(CharSequence formattedText, TextView view) {
        return !view.getText().toString().equals(formattedText.toString());
    }

    public static boolean isVisible(TextView view) {
        return view.getVisibility() != View.GONE;
    }

    public static void hide(TextView view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Cuts the text to the record's price digits. For a mid price it appends "Mid" and sets
     * superscript and half-size spans on just those three characters; with a visualText of length
     * 6 both spans cover 6 to 9.
     */
    public final void applyFormattedText(CharSequence formattedText, Record stk, boolean shouldSpanMid, TextView view) {
        int significantDigits = stk.priceDigits();
        CharSequence visualText = BaseUIUtil.truncateWithSmallSuffix(formattedText, significantDigits);
        if (shouldSpanMid) {
            CharSequence midText = TextUtils.concat(visualText, "Mid");
            SpannableStringBuilder spannable = new SpannableStringBuilder(midText);
            spannable.setSpan(
                    new SuperscriptSpan(),
                    visualText.length(),
                    midText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(
                    new RelativeSizeSpan(0.5f),
                    visualText.length(),
                    midText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setTextIfChanged(view, spannable, true);
        } else {
            setTextIfChanged(view, visualText, true);
        }
    }

    /**
     * The base class binds first; the bid and ask block is redrawn afterwards from the same
     * record.
     */
    @Override
    public void bindRecord(Record stk, int marketDataType) {
        super.bindRecord(stk, marketDataType);
        updatePriceBody(stk);
    }

    @Override
    public void bindStatus(Record stk, int marketDataType) {
        // Assigned before everything else, so every update method below and the countdown thread
        // see the new record.
        record = stk;
        super.bindStatus(stk, marketDataType);
        quoteInfoPermission.refresh(record);
        updateHeader();
        updateMarketStatus();
        updateHighLowBand();
        updateBondReport();
        updateFundFields();
        updateSnapshotIcons(record);
    }

    public final void updateSnapshotIcons(Record record) {
        // Icons appear only in snapshot mode and only when the record carries snapshot info.
        // Primary data gets the refresh icon, derived but not indicative data gets the details
        // icon, and anything else gets neither.
        boolean isSnapshot = ConnectionController.getInstance().getSubscriptionManager().isSnapshotMode() && StringUtils.isNotNull(record.snapshotInfo());
        if (isSnapshot) {
            String quality = record.mktDataAvailability();
            if (MktDataAvailability.isPrimary(quality)) {
                snapshotSeparator.setVisibility(View.VISIBLE);
                snapshotRefreshIcon.setVisibility(View.VISIBLE);
                snapshotDetailsIcon.setVisibility(View.GONE);
            } else if (!MktDataAvailability.isIndicative(quality) && MktDataAvailability.isDerived(quality)) {
                snapshotSeparator.setVisibility(View.VISIBLE);
                snapshotRefreshIcon.setVisibility(View.GONE);
                snapshotDetailsIcon.setVisibility(View.VISIBLE);
            } else {
                snapshotSeparator.setVisibility(View.GONE);
                snapshotRefreshIcon.setVisibility(View.GONE);
                snapshotDetailsIcon.setVisibility(View.GONE);
            }
        } else {
            snapshotSeparator.setVisibility(View.GONE);
            snapshotRefreshIcon.setVisibility(View.GONE);
            snapshotDetailsIcon.setVisibility(View.GONE);
        }
    }

    public final void updateBondReport() {
        // A null URL hides the button without logging. A URL that does not start with "http" is
        // logged and hidden; "https" links pass the check.
        if (record.bondReportUrl() == null) {
            bondReport.setVisibility(View.GONE);
        } else {
            if (record.bondReportUrl().startsWith("http")) {
                bondReport.setVisibility(View.VISIBLE);
            } else {
                getLogger().err(".setBondReport bond report link is invalid");
                bondReport.setVisibility(View.GONE);
            }
        }
    }

    public final void updateFundFields() {
        // Missing fund values show as "-". The description is set as it comes, and that includes
        // null.
        if (SecType.isFund(record.secTypeObj())) {
            fundLabels.setVisibility(View.VISIBLE);
            fundValues.setVisibility(View.VISIBLE);
            fundDesc.setVisibility(View.VISIBLE);
            String value = record.high52Week();
            high52.setText(StringUtils.isNull(value) ? "-" : value);
            value = record.low52Week();
            low52.setText(StringUtils.isNull(value) ? "-" : value);
            value = record.netExpenseRatio();
            netExp.setText(StringUtils.isNull(value) ? "-" : value);
            fundDesc.setText(record.fundDescription());
        } else {
            fundLabels.setVisibility(View.GONE);
            fundValues.setVisibility(View.GONE);
            fundDesc.setVisibility(View.GONE);
        }
    }

    public final void updateHighLowBand() {
        SecType sec = record.secTypeObj();
        // The band is left out for bond trading, crypto, funds and any record with legs. It also
        // needs high, low and last all present. A missing open price becomes Double.MAX_VALUE
        // through parsePrice.
        if (!ContractDetailsData.isBondTradingEnabledFor(record.secTypeCode()) && !SecType.isCrypto(sec) && !SecType.isFund(sec) && record.legs().isEmpty()) {
            String highStr = record.high();
            String lowStr = record.low();
            String lastStr = record.lastPrice();

            if (StringUtils.isNotNull(highStr) && StringUtils.isNotNull(lowStr) && StringUtils.isNotNull(lastStr)) {
                highLowToday.setVisibility(View.VISIBLE);

                String openStr = record.openPrice();
                // Numeric values place the markers, and the truncated strings label them.
                double open = parsePrice(openStr);
                double last = parsePrice(lastStr);
                double low = parsePrice(lowStr);
                double high = parsePrice(highStr);
                CharSequence lowText = BaseUIUtil.truncateWithSmallSuffix(lowStr, record.priceDigits());
                CharSequence highText = BaseUIUtil.truncateWithSmallSuffix(highStr, record.priceDigits());

                CharSequence lastText = formatImpactText(R.string.IMPACT_LAST_0, lastStr, record.priceDigits());
                CharSequence openText = formatImpactText(R.string.IMPACT_OPEN_0, openStr, record.priceDigits());
                String label = ResourceStrings.getString(R.string.TODAYS_RANGE);
                highLowToday.setTexts(low, lowText, high, highText, open, last, last, lastText, open, openText, false, label);
            } else {
                highLowToday.setVisibility(View.GONE);
            }
        } else {
            highLowToday.setVisibility(View.GONE);
        }
    }

    /**
     * Formats a truncated price into a localized string. When truncation returns a
     * SpannableString, plain formatting drops its spans, so the argument's text is found in the
     * result and replaced with the spanned version. For example, with "101.25" found at index 2,
     * positions 2 to 8 are replaced.
     */
    public final CharSequence formatImpactText(
            int resId,
            CharSequence argumentToFormat,
            int presentedDigits) {
        argumentToFormat = BaseUIUtil.truncateWithSmallSuffix(argumentToFormat, presentedDigits);
        String std = ResourceStrings.format(resId, argumentToFormat);
        if (argumentToFormat instanceof SpannableString) {
            // keep the spans of the formatted argument inside the localized text
            SpannableStringBuilder spannable = new SpannableStringBuilder(std);
            int start = std.indexOf(argumentToFormat.toString());
            spannable.replace(start, start + argumentToFormat.length(), argumentToFormat);
            return spannable;
        }
        return std;
    }

    public final void updateMarketStatus() {
        SecType sec = record.secTypeObj();
        // Excludes bond trading, crypto and funds, as the range band does, but records with legs
        // are still allowed here.
        if (!ContractDetailsData.isBondTradingEnabledFor(record.secTypeCode()) && !SecType.isCrypto(sec) && !SecType.isFund(sec)) {
            Record.MktOpenStatus currentStatus = record.mktOpenStatus();
            if (currentStatus != null) {
                mktOpenState.setVisibility(View.VISIBLE);
                mktOpenState.setText(currentStatus.displayName());

                updateOvernightStyle();
            } else {
                mktOpenState.setVisibility(View.GONE);
            }

            // The countdown row appears when either time is known. The timer starts with no delay
            // and then ticks every 1000 ms until countdownTask cancels it.
            if ((record.closeTime() == null) && (record.openTime() == null)) {
                mktOpenState2.setVisibility(View.GONE);
            } else {
                mktOpenState2.setVisibility(View.VISIBLE);

                // A TimerTask can be scheduled only once, so each Timer gets a fresh task that
                // delegates to countdownTask. The null check keeps later status updates from
                // starting a second timer.
                if (timer == null) {
                    timer = new Timer();
                    final TimerTask task = countdownTask;
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            task.run();
                        }
                    }, 0, 1000);
                }
            }
        } else {
            mktOpenState.setVisibility(View.GONE);
            mktOpenState2.setVisibility(View.GONE);
        }
    }

    /**
     * Restyles at once, so the label responds without waiting for the next status update.
     */
    public void setOvernightEnabled(boolean enabled) {
        overnightEnabled = enabled;
        updateOvernightStyle();
    }

    public final void updateOvernightStyle() {
        // Only the overnight style makes the label tappable, and tapping it refreshes the owner.
        // Any other state restores the primary colour and removes the handler.
        if (record.mktOpenStatus() == Record.MktOpenStatus.OVERNIGHT && overnightEnabled) {
            mktOpenState.setTextColor(
                    BaseUIUtil.resolveColor(mktOpenState.getContext(), R.attr.colorAccent)
            );
            mktOpenState.setOnClickListener(PricePanelViewModel4.this::onOvernightClick);
        } else {
            mktOpenState.setTextColor(
                    BaseUIUtil.resolveColor(mktOpenState.getContext(), R.attr.fg_primary)
            );
            mktOpenState.setOnClickListener(null);
        }
    }

    public CharSequence getDescription(Context context) {
        // Returns null for tradable models, which leaves the header without a suffix.
        return hideDescription ? null : BaseUIUtil.getRecordDescription(context, record);
    }

    public void setupPrivacyToggle() {
        if (privacyModeToggle != null) {
            privacyModeToggle.setOnClickListener(v -> toggleMarketPrivacy(privacyModeToggle, v));
            updatePrivacyToggle();
        }
    }

    public void updatePrivacyToggle() {
        if (privacyModeToggle != null) {
            // The app config decides whether the toggle is shown at all. When shown, its checked
            // state mirrors the activity's privacy mode.
            if (AppConfig.instance.showPrivacyModeToggle()) {
                privacyModeToggle.setChecked(isPrivacyMode());
                privacyModeToggle.setVisibility(View.VISIBLE);
            } else {
                privacyModeToggle.setVisibility(View.GONE);
            }
        }
    }

    public final void openPriceDetails(FragmentActivity activity, View view) {
        SharedBaseFragment baseFragment = fragment;
        // After release the fragment is null, so a late tap does nothing; getActivityIfSafe gates
        // the launch while the fragment is still attached.
        if ((baseFragment != null ? baseFragment.getActivityIfSafe() : null) != null) {
            SnapshotDetailsLauncher.open(activity, record);
        }
    }

    public final void toggleMarketPrivacy(CheckableImageView privacyModeToggle, View view) {
        // The new mode comes from the activity. Without a PrivacyAware activity isPrivacyMode
        // stays false, so each tap sets the toggle checked. The toggle and the activity are both
        // updated before the broadcast is sent.
        boolean privacyMode = !isPrivacyMode();
        this.privacyModeToggle.setChecked(privacyMode);
        setPrivacyMode(privacyMode);
        PrivacyModeTextView.sendBroadcast(privacyModeToggle.getContext());
    }

    public final void onOvernightClick(View view) {
        owner.refresh();
    }

    public final void setPriceViewsVisibility(int visibility) {
        // bidPriceBody stands in for the whole group. When it already has the target visibility,
        // the loop is skipped, so visibility changes made afterwards to single views such as
        // spread or yield are not undone here.
        if (bidPriceBody.getVisibility() != visibility) {
            for (View view : priceViews) {
                view.setVisibility(visibility);
            }
        }
    }

    public View getNotificationButtonView() {
        return notificationButton;
    }

    public void collapse() {
        setExpanded(false);
    }

    /**
     * Updates the arrow, dismisses any highlighter and animates the bounds change under the
     * coordinator. It then shows or hides the section and persists the choice, so
     * registerAppBarListener restores it next time.
     */
    public final void setExpanded(boolean expanded) {
        mktDataExpand.setActivated(expanded);
        mktDataExpand.setRotation(expanded ? 180f : 0f);
        if (listener != null) {
            listener.dismissHighlighter(mktExpandHighlighter);
        }
        if (coordinatorLayout != null) {
            TransitionManager.beginDelayedTransition((ViewGroup) coordinatorLayout, new ChangeBounds());
        }
        BaseUIUtil.setVisibleOrGone(mktDataHolder, expanded);
        PersistentStorage ps = UserPersistentStorage.getInstance();
        if (ps != null) {
            ps.setMktDataExpanded(expanded);
        }
    }

    public void expandMarketData() {
        // Prepares the table layout for the stored sec type value before the container is
        // revealed.
        TableLayoutRegistry.prepare(symbol);
        BaseUIUtil.setVisibleOrGone(mktExpandContainer, true);
        if (listener != null) {
            listener.showHighlighter(mktExpandHighlighter);
        } else {
            BaseUIUtil.setVisibleOrGone(mktExpandHighlighter, true);
        }
    }

    /**
     * Drops the fragment, app bar and listener references and stops the countdown. It also clears
     * the snapshot click handlers, which hold the activity. countdownTask is cleared only when a
     * timer was running.
     */
    public void release() {
        fragment = null;
        appBarLayout = null;
        listener = null;

        if (timer != null) {
            timer.cancel();
            timer = null;
            countdownTask = null;
        }

        snapshotRefreshIcon.setOnClickListener(null);
        snapshotDetailsIcon.setOnClickListener(null);
    }

    /**
     * Watches how much of the large price block is still on screen as the app bar scrolls. Below
     * half while shrinking, the compact price row fades in and the company name fades out. Above
     * half while growing, the opposite happens.
     */
    public class AppbarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * Fraction of the large price block last seen, where 1 means fully visible.
         */
        public float visibilityRatio = 1f;
        /**
         * True while the next allowed step is showing the compact row. animateVisibility flips it,
         * so each direction fires only once per crossing.
         */
        public boolean allowForwardAnimation = true;
        /**
         * Reused on every offset change to avoid allocations, and saved with the state.
         */
        public Rect visibleRect;
        public int lastOffset = 0;

        private static final String APPBAR_VISIBLE_RATIO = "AppbarOffsetChangeListener.visibilityRatio";
        private static final String APPBAR_VISIBLE_FORWARD = "AppbarOffsetChangeListener.allowForwardAnimation";
        private static final String APPBAR_VISIBLE_RECT = "AppbarOffsetChangeListener.visibleRect";

        public AppbarOffsetListener(Bundle savedInstanceState) {
            visibleRect = new Rect();
            if (savedInstanceState != null) {
                visibilityRatio = savedInstanceState.getFloat(APPBAR_VISIBLE_RATIO, 1);
                allowForwardAnimation = savedInstanceState.getBoolean(APPBAR_VISIBLE_FORWARD, true);
                Rect savedRect = savedInstanceState.getParcelable(APPBAR_VISIBLE_RECT);
                visibleRect = savedRect != null ? savedRect : new Rect();
            }
        }

        /**
         * Returns true to show the compact row, false to hide it, and null for no change. Example:
         * bottom 200 and top 120 give 0.4; after 0.6 the delta is -0.2, and with forward allowed
         * the result is true. A zero height returns true and leaves the ratio unchanged.
         */
        public final Boolean computeVisibility(Rect rect) {
            int totalHeight = rect.bottom;

            if (totalHeight == 0) {
                return true;
            }

            int top = rect.top;
            // A negative top counts as fully scrolled out.
            float newVisibility = top < 0 ? 0f : (totalHeight - top) / (float) totalHeight;
            float delta = newVisibility - visibilityRatio;
            Boolean result = null;

            if (newVisibility < 0.5f && delta < 0 && allowForwardAnimation) {
                result = true;
            } else if (newVisibility > 0.5f && delta > 0 && !allowForwardAnimation) {
                result = false;
            }

            visibilityRatio = newVisibility;
            return result;
        }

        public void saveState(Bundle outState) {
            outState.putFloat(APPBAR_VISIBLE_RATIO, visibilityRatio);
            outState.putBoolean(APPBAR_VISIBLE_FORWARD, allowForwardAnimation);
            outState.putParcelable(APPBAR_VISIBLE_RECT, visibleRect);
        }

        /**
         * A visible value of true fades the compact row from 0 to 1 and the company name from 1 to
         * 0 over 350 ms. Each view is made VISIBLE at the start so the fade can be seen. At the
         * end the faded view becomes INVISIBLE, so it keeps its space in the layout.
         */
        public final void animateVisibility(final boolean visible) {
            allowForwardAnimation = !visible;
            if (getPricesLayout() != null) {
                getPricesLayout().setAlpha(visible ? 0f : 1f);
                getPricesLayout().animate()
                        .alpha(visible ? 1f : 0f)
                        .setDuration(350)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                getPricesLayout().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                getPricesLayout().setVisibility(View.VISIBLE);
                            }
                        });
            }
            if (getCompanyNameHeader() != null) {
                getCompanyNameHeader().setAlpha(visible ? 1f : 0f);
                getCompanyNameHeader().animate()
                        .alpha(visible ? 0f : 1f)
                        .setDuration(350)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                getCompanyNameHeader().setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                getCompanyNameHeader().setVisibility(View.VISIBLE);
                            }
                        });
            }
        }

        // Called when the collapsing bar offset is changed.
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // Repeated callbacks with the same offset are ignored, so the ratio delta is measured
            // only across real movement.
            if (offset == lastOffset) {
                return;
            }
            lastOffset = offset;
            // Fills the shared rect with the part of the large price block that is on screen, in
            // its own coordinates.
            getPricesLayoutBig().getLocalVisibleRect(visibleRect);
            Boolean newState = computeVisibility(visibleRect);
            if (newState != null) {
                animateVisibility(newState);
            }
        }
    }

    /**
     * May return null when the layout lacks this view; animateVisibility checks for that.
     */
    private ViewGroup getPricesLayout() {
        return pricesLayout;
    }

    private ViewGroup getPricesLayoutBig() {
        return pricesLayoutBig;
    }

    private TextView getCompanyNameHeader() {
        return companyNameHeader;
    }
}
