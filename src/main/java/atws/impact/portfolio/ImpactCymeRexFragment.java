/*
 * Shows a portfolio position list inside a fragment whose layout and base behaviour come from
 * BaseCymeRexFragment. Two listeners are created once in the constructor and tied to the
 * lifecycle: a logo callback is registered from attach to detach and redraws the whole list
 * whenever a logo arrives, and an accessibility listener is registered from create to destroy and
 * re-attaches the info-icon tooltip. View creation sets up the app bar, the list title and the
 * recycler view, and the title must exist before the tooltip setup on resume can run. A click on a
 * position opens the currency conversion sheet when conversion applies to it, and otherwise falls
 * back to the base click handling.
 */
package atws.impact.portfolio;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.zentator.ZentaTorLogoLoader;
import app.portfolio.rows.ListTitleHolder;
import app.portfolio.rows.TooltipHolder;
import app.root.UiHelper;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.partitions.BaseCymeRexFragment;
import atws.app.R;
import atws.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.FaqUtils;

import com.google.android.material.appbar.AppBarLayout;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import org.json.JSONException;

import portfolio.PositionRecord;

import remotefileloader.CompanyLogoLoaderCallbacks;

public class ImpactCymeRexFragment extends BaseCymeRexFragment {
    /**
     * Re-attached to the list title view on every resume and on every accessibility state change.
     */
    private final TooltipHolder m_tappableTooltipHolder = new TooltipHolder();
    /**
     * Created once so that the instance added in onCreateGuarded is the same one removed in
     * onDestroyGuarded.
     */
    private final AccessibilityManager.AccessibilityStateChangeListener m_accessibilityStateChangeListener;
    /**
     * Set in onViewCreatedGuarded, and setupTappableColumnTooltipForInfoIcon dereferences it, so
     * the tooltip setup has to run after the view exists.
     */
    private ListTitleHolder m_listTitle;
    private final CompanyLogoLoaderCallbacks.LogoLoadCallback m_imageLoadCallback;

    public ImpactCymeRexFragment() {
        m_accessibilityStateChangeListener = (enabled) -> {
            setupTappableColumnTooltipForInfoIcon();
        };
        // The key and URL are ignored, so every arriving logo redraws the whole list; the adapter
        // is null before the list has one.
        m_imageLoadCallback = (key, logoUrl) -> {
            RecyclerView.Adapter adapter = adapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Called from onResumeGuarded and from the accessibility listener; both rely on m_listTitle
     * having been created.
     */
    private void setupTappableColumnTooltipForInfoIcon() {
        m_tappableTooltipHolder.setup(m_listTitle.getView(), getBaseActivity());
    }

    @Override
    public String fxConvFAQTag() {
        return FaqUtils.getFxConvTag();
    }

    @Override
    public int inset() {
        // Twice the general gap dimension, so an 8 px gap gives a 16 px inset.
        return ResourceStrings.getDimensionPixelSize(R.dimen.general_gap) * 2;
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_partitioned_portfolio_no_chart;
    }

    @Override
    public String loggerName() {
        return "ImpactCymeRexFragment";
    }

    @Override
    public void onAttachGuarded(Context context) {
        // Paired with removeCallback in onDetach, so the shared loader holds this callback only
        // while the fragment is attached.
        ZentaTorLogoLoader.INSTANCE.addCallback(m_imageLoadCallback);
        super.onAttachGuarded(context);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Paired with removal in onDestroyGuarded, so state changes reach this fragment only
        // between create and destroy.
        AccessibilityHelper.addStateChangeListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        AccessibilityHelper.removeStateChangeListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onDetach() {
        ZentaTorLogoLoader.INSTANCE.removeCallback(m_imageLoadCallback);
        super.onDetach();
    }

    @Override
    public void onPositionClickAction(PositionRecord contract) {
        final ConnectionController ctrl = ConnectionController.getInstance();
        // All three must hold: conversion is enabled, the record has special status and the record
        // lacks tag T. Any other record goes to the base handler.
        if (ctrl.getSubscriptionManager().isConversionEnabled() && contract.isSpecialStatus() && !contract.hasTagT()) {
            // Show currency conversion options bottom sheet dialog
            final ImpactConversionOptionsBottomSheetDialog bsdf = ImpactConversionOptionsBottomSheetDialog.newInstance(contract.getTradingClass());
            bsdf.show(getChildFragmentManager(), "");
        } else {
            super.onPositionClickAction(contract);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Refresh the information when we return from the Background
        setupTappableColumnTooltipForInfoIcon();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // A missing app bar is logged and setup continues with the list.
        final AppBarLayout appBar = view.findViewById(R.id.appBarLayout);
        if (appBar != null) {
            UiHelper.disableAppBarDrag(appBar);
            // With a null outline provider the app bar casts no elevation shadow.
            appBar.setOutlineProvider(null);
        } else {
            logger().err("ImpactCymeRexFragment.onViewCreatedGuarded appBarLayout was not found");
        }
        // Must be created here, before onResumeGuarded runs the tooltip setup against its view.
        m_listTitle = new ListTitleHolder((ViewStub) view.findViewById(R.id.portfolio_list_title));

        final OneWayScrollPaceableRecyclerView rv = getRecyclerView();
        if (rv != null) {
            rv.allowHorizontalScroll(false);
            // Expects the list to already hold a decoration at index 0; RecyclerView throws when
            // that index is out of range.
            rv.removeItemDecorationAt(0);
            // Each scroll change lets a launchpad host shrink or expand its floating button; any
            // other host activity is ignored.
            rv.setOnScrollChangeListener((rv1, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(rv1);
                }
            });
            AccessibilityHelper.setDefaultAccessibilityDelegate(rv);
        } else {
            logger().warning(".onViewCreatedGuarded recyclerView is not initialized");
        }
    }
}
