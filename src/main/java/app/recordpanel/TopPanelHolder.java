/*
 * Manages the top part of a record panel. The constructor inflates a layout chosen by whether the
 * security type is single, looks up the header, label, icon and badge views, and wires the back
 * and expand buttons. bindRecord stores the record and then refreshes the name, title, bid/ask,
 * type icon, subtitle, rank and date. The stored record feeds showTooltip, which anchors a
 * RecordTooltipController to the expand button inside the container. Rank and date updates compare
 * against the last parsed rank or the current visibility, so unchanged values skip view work.
 */
package app.recordpanel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.contractdetails.ContractDetailsTextStyle;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.shared.activity.login.LanguageManager;
import atws.shared.ui.CheckableImageView;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FeatureUtils;

import control.Record;

import app.resources2.ResourceStrings;

import app.contracts.ContractDetails;
import app.contracts.SecType;
import app.contracts.SymbolInfo;

import resources.DimenIds;
import resources.DimenRes;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.DateUtils2;
import utils.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * RecordPanel Top portion view manager (controller)
 */
public class TopPanelHolder extends ContractDetailsTextStyle {
    public final ViewGroup root;
    public final ImageView photo;

    /**
     * Each header, label and title has an Alt twin that gets the same text; some may be absent
     * from the inflated layout, which is why several updates check them for null.
     */
    public final TextView primaryHeader, primaryHeaderAlt;
    public final TextView symbolLabel, symbolLabelAlt;
    public final TextView titleView, titleViewAlt;

    public final TextView bidLabel, askLabel, volumeLabel;
    public final View flagView;
    public final ImageView typeIcon;
    public final TextView subtitle, subtitleAlt;
    /**
     * Raw lists holding left_icon_1 then left_icon_2, and checkable_icon_1 then checkable_icon_2;
     * exposed through the getters.
     */
    public final List leftIcons;
    public final List checkableIcons;
    public final TextView rankBadge;
    public final ViewGroup container;
    public final Activity activity;
    public final TextView dateLabel;
    public final View hitTarget;
    public Record record;
    /**
     * Set by showTooltip and cleared by hideTooltip.
     */
    public RecordTooltipController tooltipHolder;
    /**
     * Last rank drawn; -1 means none yet, so the first parsed rank other than -1 redraws the
     * badge.
     */
    public int lastParsedValue = -1;


    public TopPanelHolder(final Activity activity, final ViewGroup root, ViewGroup container, SecType secType) {
        super(activity);
        this.activity = activity;
        this.root = root;
        this.container = container;
        // Runs before the lookups below, so views from the inflated layout can be found; single
        // types get top_panel_single, others top_panel_default.
        inflateStub(root, secType);

        // The expand button serves both as the tooltip anchor and as the hit target whose
        // visibility updateType toggles.
        hitTarget = setupExpandButton(root);

        ImageView backButton = (ImageView) root.findViewById(ViewIds.back_button);
        backButton.setOnClickListener(this::onBackClicked);
        // Use Automirrored arrow drawables
        backButton.getDrawable().setAutoMirrored(true);
        BaseUIUtil.setupAccessibility(backButton, StringIds.back, "BACK");

        photo = (ImageView) root.findViewById(ViewIds.photo);

        primaryHeader = (TextView) root.findViewById(ViewIds.primary_header);
        primaryHeaderAlt = (TextView) root.findViewById(ViewIds.primary_header_alt);

        symbolLabel = (TextView) root.findViewById(ViewIds.symbol_label);
        symbolLabelAlt = (TextView) root.findViewById(ViewIds.symbol_label_alt);

        titleView = (TextView) root.findViewById(ViewIds.title);
        titleViewAlt = (TextView) root.findViewById(ViewIds.title_alt);

        bidLabel = (TextView) root.findViewById(ViewIds.bid_label);
        askLabel = (TextView) root.findViewById(ViewIds.ask_label);
        volumeLabel = (TextView) root.findViewById(ViewIds.volume_label);

        typeIcon = (ImageView) root.findViewById(ViewIds.type_icon);
        flagView = root.findViewById(ViewIds.flag);

        subtitle = (TextView) root.findViewById(ViewIds.subtitle);
        subtitleAlt = (TextView) root.findViewById(ViewIds.subtitle_alt);

        leftIcons = new ArrayList();
        leftIcons.add(root.findViewById(ViewIds.left_icon_1));
        leftIcons.add(root.findViewById(ViewIds.left_icon_2));

        checkableIcons = new ArrayList<>();
        checkableIcons.add((CheckableImageView) root.findViewById(ViewIds.checkable_icon_1));
        checkableIcons.add((CheckableImageView) root.findViewById(ViewIds.checkable_icon_2));

        rankBadge = (TextView) root.findViewById(ViewIds.rank_badge);
        dateLabel = (TextView) root.findViewById(ViewIds.date_label);

        AccessibilityHelper.setPausedMarketDataAccessibilityDelegate(root.findViewById(ViewIds.paused_market_data));
    }

    public static void enlargeTouchTarget(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Rect r = new Rect();
        view.getHitRect(r);
        View parent = (View) view.getParent();
        // Negated because Rect.inset with a negative value grows the rectangle on every side; e.g.
        // an extension of 8px turns a 40x40 hit rect into 56x56.
        int delta = view.getResources().getDimensionPixelSize(DimenRes.touch_target_extension) * -1;
        r.inset(delta, delta);
        // A view holds only one touch delegate, so this replaces any delegate already set on the
        // parent.
        parent.setTouchDelegate(new TouchDelegate(r, view));
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    public final void updateTitle(Record event) {
        final CharSequence title = BaseUIUtil.buildTitle(event.getTypeCode(), event.getDescription());
        // Both title views are hidden when the built title is empty, but they still receive the
        // text and content description.
        BaseUIUtil.setVisible(titleView, StringUtils.isNotEmpty(title));
        BaseUIUtil.setVisible(titleViewAlt, StringUtils.isNotEmpty(title));
        titleView.setText(BaseUIUtil.bidiWrap(title));
        titleViewAlt.setText(BaseUIUtil.bidiWrap(title));
        titleView.setContentDescription(ResourceStrings.formatString(StringIds.title_description, title));
        titleViewAlt.setContentDescription(ResourceStrings.formatString(StringIds.title_description, title));
    }

    public void updateDescription(Record event, SecType secType, String sym, CharSequence name) {
        if (SecType.isSingle(secType)) {
            ContractDetails cd = event.contractDetails();
            updateSymbol(cd.getSymbol(), cd.getDescription(), name);
        } else {
            // Non-single types get a built description; the record's local symbol is preferred
            // over the passed symbol when it has text.
            CharSequence title = SymbolInfo.buildDescription(event.underlying(), secType.getCode(),
                    StringUtils.hasText(event.localSymbol()) ? event.localSymbol() : sym,
                    event.expiry(), event.strike(), event.right(), event.exchange());

            if (primaryHeader != null) {
                // Null checks cover layouts that lack these headers.
                primaryHeader.setText(title.toString());
            }
            if (primaryHeaderAlt != null) {
                primaryHeaderAlt.setText(title.toString());
            }
        }
    }

    public List getLeftIcons() {
        return leftIcons;
    }

    public void hideTooltip() {
        if (tooltipHolder != null) {
            tooltipHolder.dismiss();
            tooltipHolder = null;
        }
    }

    public final void inflateStub(View root, SecType secType) {
        boolean single = SecType.isSingle(secType);
        ViewStub stub = (ViewStub) root.findViewById(ViewIds.top_panel_stub);
        stub.setLayoutResource(single ? LayoutIds.top_panel_single : LayoutIds.top_panel_default);
        stub.inflate();
    }

    public final View setupExpandButton(ViewGroup root) {
        final View expand = root.findViewById(ViewIds.expand_button);
        expand.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> enlargeTouchTarget(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // With a screen reader on, no click listener is set, so tapping does not open the tooltip.
        if (!AccessibilityHelper.isScreenReaderEnabled(root.getContext())) {
            expand.setOnClickListener(this::onExpandClicked);
        }
        return expand;
    }

    public final void onExpandClicked(View view) {
        showTooltip();
    }

    /**
     * @return true if something was hidden; false otherwise
     */
    public boolean hideTooltipIfShowing() {
        return tooltipHolder != null && tooltipHolder.hideIfShowing();
    }

    public List getCheckableIcons() {
        return checkableIcons;
    }

    /**
     * Display new image for a Photo View
     */
    public void setPhoto(final Bitmap imageBitmap) {
        // The bitmap is scaled to fit the photo view, and the view is made visible; requestLayout
        // lets the root adjust to the new content.
        photo.setImageBitmap(BaseUIUtil.fitBitmap(imageBitmap, photo));
        BaseUIUtil.setVisible(photo, true);
        root.requestLayout();
    }

    /**
     * Show tooltip
     */
    public void showTooltip() {
        // Does nothing until bindRecord has stored a record.
        if (record != null) {
            tooltipHolder = new RecordTooltipController(container, hitTarget);
            tooltipHolder.show(record);
        }
    }

    public final void updateBidAsk(Record event) {
        // Single types hide all three labels. Other types fill bid and ask via applyRecordText and
        // show volume only when it has text.
        if (SecType.isSingle(SecType.fromCode(event.secTypeCode()))) {
            bidLabel.setVisibility(View.GONE);
            askLabel.setVisibility(View.GONE);
            volumeLabel.setVisibility(View.GONE);
        } else {
            applyRecordText(bidLabel, event);
            applyRecordText(askLabel, event);
            BaseUIUtil.setVisible(volumeLabel, StringUtils.hasText(event.volume()));
        }
    }

    public final void updateName(Record event, String name) {
        // Only non-single types change the labels here, and the contract description wins over the
        // passed name when it has text; single types get their symbol labels through updateSymbol.
        if (!SecType.isSingle(event.secType())) {
            String contractName = event.contractDetails().getDescription();
            if (StringUtils.hasText(contractName)) {
                name = contractName;
            }
            if (symbolLabel != null) {
                symbolLabel.setText(name);
            }
            if (symbolLabelAlt != null) {
                symbolLabelAlt.setText(name);
            }
        }
    }

    public final void updateRank(Record event) {
        String rankStringValue = event.rank();
        boolean hasRank = event.hasRank();
        boolean rankOk = false;

        // The badge shows only when a rank is flagged, non-blank, parses as an int and is not
        // below 0. In every other case rankOk stays false, including when the badge view is
        // absent.
        if (hasRank && StringUtils.hasText(rankStringValue)) {
            if (rankBadge != null) {
                try {
                    int parsedValue = Integer.parseInt(rankStringValue);
                    // Restyling is skipped when the rank equals the last one drawn, yet rankOk is
                    // still recomputed below.
                    if (parsedValue != lastParsedValue) {
                        lastParsedValue = parsedValue;
                        String rankValueString = Integer.toString(parsedValue);

                        // 0 uses a dedicated string; other values use the alternate format for
                        // Chinese or Japanese and the default format otherwise.
                        CharSequence rankText = parsedValue == 0 ? ResourceStrings.getString(StringIds.rank_zero) : LanguageManager.isChineseOrJapanese() ? ResourceStrings.formatString(StringIds.rank_format_alt, BaseUIUtil.bidiWrap(rankValueString)) : ResourceStrings.formatString(StringIds.rank_format, BaseUIUtil.bidiWrap(rankValueString));

                        // Ranks above 5 get the high badge and text color, and 5 or below get the
                        // low ones; e.g. rank 6 is high, rank 5 is low.
                        int d = parsedValue > 5 ? DrawableIds.rank_badge_high : DrawableIds.rank_badge_low;
                        int rankTextColor = BaseUIUtil.resolveColor(rankBadge.getContext(), parsedValue > 5 ? DimenIds.rank_high_text : DimenIds.rank_low_text);

                        rankBadge.setText(rankText);
                        rankBadge.setBackgroundResource(d);
                        rankBadge.setTextColor(rankTextColor);
                    }
                    rankOk = parsedValue > -1;
                } catch (NumberFormatException e) {
                    Logger2.warn("TopPanelHolder.updateUiFromRecord. Can't parse string '" + rankStringValue + "' to int");
                }
            }
        }

        // Visibility is only touched when it differs from rankOk.
        if (BaseUIUtil.visibilityDiffers(rankBadge, rankOk)) {
            BaseUIUtil.setVisible(rankBadge, rankOk);
        }
    }

    public void updateSubtitle(Record event) {
        BaseUIUtil.setTextOrHide(subtitle, event.getSubtitle());
        BaseUIUtil.setTextOrHide(subtitleAlt, event.getSubtitle());
    }

    public void update(Record event) {
        // Falls back to the record's own symbol as the name.
        bindRecord(event, event.symbol());
    }

    public void bindRecord(Record event, String sym) {
        // Stored first, so showTooltip always uses the latest bound record.
        this.record = event;
        updateName(event, sym);
        updateTitle(event);
        updateBidAsk(event);
        updateType(event);
        updateSubtitle(event);
        updateRank(event);
        updateDate(event);
    }

    public final void updateDate(Record event) {
        String dateString = event.date();
        String sT = event.getTypeCode();
        // A date appears only for derivative types whose type code starts with C and whose date
        // has text.
        boolean hasDate = StringUtils.hasText(dateString) && SecType.isDerivative(event.secTypeObj()) && StringUtils.isNotEmpty(sT) && sT.startsWith("C");
        // The text is set only when visibility changes; while the label stays visible, its text is
        // kept as is.
        if (BaseUIUtil.visibilityDiffers(dateLabel, hasDate)) {
            if (hasDate) {
                try {
                    // Parses the compact date, reformats it in medium form, inserts it into
                    // date_text and renders it as HTML. Any failure is swallowed, and the label is
                    // still shown with its previous text.
                    String dateStr = ResourceStrings.formatString(StringIds.date_text, DateUtils2.getMediumDateFormat().format(Objects.requireNonNull(DateUtils2.compactDateFormat.parse(Objects.requireNonNull(dateString)))));
                    Spanned date = Html.fromHtml(dateStr, Html.FROM_HTML_MODE_LEGACY);
                    dateLabel.setText(BaseUIUtil.bidiWrap(date));
                } catch (Exception ex) { // ignore
                }
            }
            BaseUIUtil.setVisible(dateLabel, hasDate);
        }
    }

    /**
     * Set up instrument symbol and name
     */
    public void updateSymbol(String symbol, String changeNetString, CharSequence changeRatioString) {
        // The symbol labels are set only when both exist and combine the symbol with the third
        // argument; the second argument goes to primaryHeader.
        if (symbolLabel != null && symbolLabelAlt != null) {
            CharSequence sizedText = BaseUIUtil.bidiWrap(FeatureUtils.buildSizedText(symbolLabel.getContext(), symbol, changeRatioString));
            symbolLabel.setText(sizedText);
            symbolLabelAlt.setText(sizedText);
        }

        if (primaryHeader != null) {
            primaryHeader.setText(changeNetString);
        }
    }

    public final void updateType(Record event) {
        String secType = event.eventType();
        int descTitleResId = BaseUIUtil.getEventType(event, secType, true);
        int drawableId = BaseUIUtil.getEventTypeIcon(descTitleResId);
        typeIcon.setImageResource(drawableId);
        int titleId = BaseUIUtil.getEventTypeTitle(descTitleResId);

        typeIcon.setContentDescription(ResourceStrings.getString(titleId));

        // A drawable id of 0 counts as no event type and hides the icon.
        boolean hasEventType = drawableId != 0;
        boolean hasPermission = TradingPermissionUtils.hasTradingPermission(event);

        BaseUIUtil.setVisible(typeIcon, hasEventType);
        BaseUIUtil.setVisible(flagView, hasPermission);

        // The hit target stays visible if either the type icon or the permission flag shows, and
        // its visibility is changed only when that result flips; e.g. a record with no event type
        // but with permissions keeps the tooltip reachable.
        boolean wasClickable = hitTarget.getVisibility() == View.VISIBLE;
        if (wasClickable != (hasEventType || hasPermission)) {
            BaseUIUtil.setVisible(hitTarget, hasEventType || hasPermission);
        }
    }
}
