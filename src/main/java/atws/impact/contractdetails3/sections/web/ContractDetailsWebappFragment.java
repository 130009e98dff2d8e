/*
 * Base fragment for contract-details sections backed by a REST web app. The
 * SectionDescriptorHolder built from the arguments in onAttachGuarded supplies the section config.
 * That config provides the layout, margins, header text, show-more link and the parameters for new
 * subscriptions, so createSubscription fails if it is missing. The web view may be placed inside
 * an optional wrapper with a divider. Header views are looked up in onViewCreatedGuarded and
 * filled on every resume. updateUiFromRecord stores the latest record, which canBeVisible and
 * openInNewContainer read.
 */
package atws.impact.contractdetails3.sections.web;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contractdetails.sheet.SectionDescriptorHolder;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.impact.contractdetails3.sections.ContractDetailsSection;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import contractdetails.SectionView;

import control.Record;

import text.StringUtils;

import org.json.JSONException;

import melneno.WebAppType;

public class ContractDetailsWebappFragment<SubsT extends ContractDetailsWebappSubscription>
        extends RestWebAppFragment<SubsT>
        implements ContractDetailsSection
{
    /**
     * Null until onAttachGuarded runs; sectionData, sectionName and createSubscription all depend
     * on it.
     */
    private SectionDescriptorHolder m_fragLogic;
    private Record m_record;
    private SectionView m_container;
    private TextView m_titleView;
    private TextView m_linkView;
    private ViewGroup m_sectionHeader;
    /**
     * Kept across view re-creation because the instance is retained, so onCreateViewGuarded can
     * return the same wrapper.
     */
    ViewGroup m_wrapperContainer;

    @Override
    public SubsT newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        // Unchecked cast to SubsT; subclasses override this to return their own subscription type.
        return (SubsT) new ContractDetailsWebappSubscription(key, params);
    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Throws if the fragment has not been attached yet or its arguments hold no descriptor,
        // since the subscription's parameters come from createHeaderInfo.
        SectionConfig data = m_fragLogic != null ? m_fragLogic.getSectionDescriptor() : null;

        if (data == null) {
            throw new IllegalStateException("Section data was not found");
        }

        return newSubscriptionInstance(key, data.createHeaderInfo());
    }

    /**
         There are two possible changes
         * Header visibility
         * "Show more" parameter
    */
    private void updateHeader() {
        // Run from onResumeGuarded, so header text and visibility follow the current config each
        // time the section resumes.
        SectionConfig sectionData = sectionData();

        if (sectionData == null) {
            logger().err(".updateHeader section descriptor is null");
            return;
        }

        String customTitle = sectionData.getCustomTitle();

        // The header is shown only when the config asks for it and a custom title is present;
        // otherwise the whole header group is hidden.
        if (sectionData.isShowHeader() && StringUtils.isNotEmpty(customTitle)) {
            if (m_titleView != null) {
                m_titleView.setText(customTitle);
                BaseUIUtil.setVisibleOrGone(m_titleView, true);
            }

            String showMoreTitle = sectionData.getShowMoreLinkTitle();
            // The link is set up only when a show-more title exists and the link view was found.
            boolean infoVisible = StringUtils.isNotEmpty(showMoreTitle);

            if (m_linkView != null && infoVisible) {
                m_linkView.setText(showMoreTitle);
                BaseUIUtil.setVisibleOrGone(m_linkView, true);
                m_linkView.setOnClickListener(v -> {
                        // Reads m_container when clicked, not when the listener is set, so a
                        // container assigned later is still used; with none, an empty title is
                        // passed.
                        SectionView view = m_container;
                        getOrCreateSubscription().openInNewContainer(view != null ? view.title() : "");
                    }
                );
            }

            BaseUIUtil.setVisibleOrGone(m_sectionHeader, true);
        } else {
            BaseUIUtil.setVisibleOrGone(m_sectionHeader, false);
        }
    }

    public SectionView container() {
        return m_container;
    }

    @Override
    public int getWebDrivenLayout() {
        SectionConfig sectionData = sectionData();

        if (sectionData != null) {
            int layoutId = sectionData.getLayoutResId();

            // Integer.MIN_VALUE is treated as "no layout configured", which falls back to the
            // default section layout.
            if (layoutId != Integer.MIN_VALUE) {
                return layoutId;
            }
        }

        return R.layout.web_driven_layout_cd_section;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // Built once and cached; later calls return the same key.
        if (m_subscriptionKey == null) {
            Bundle arguments = getArguments();
            int counter = -1;
            if (arguments != null) {
                // The counter is looked up first in the fragment arguments and then in the
                // activity's intent; if neither has it, it stays -1.
                counter = arguments.getInt("atws.intent.counter", -1);
            }

            Activity activity = getActivityEarly();
            // A missing activity is logged but does not stop key creation; the counter then can
            // come only from the arguments.
            if (null == activity) {
                logger().err(new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
            }

            if (counter == -1 && activity != null) {
                counter = activity.getIntent().getIntExtra("atws.intent.counter",  -1);
            }

            // Combines the class name with the section name so two sections of the same class get
            // distinct keys; a null section name is concatenated as the text "null".
            String keyString = getClass().getName() + "_" + sectionName();

            BaseSubscription.SubscriptionKey key = createActivitySubscriptionKey();

            // A counter of -1 selects the key constructor without a counter.
            m_subscriptionKey = counter == -1 ? new BaseSubscription.SubscriptionKey(keyString, key) : new BaseSubscription.SubscriptionKey(keyString, key, counter);
        }

        return m_subscriptionKey;
    }

    @Override
    public boolean isWebViewHScrollVisible() {
        return false;
    }

    @Override
    public boolean isWebViewVScrollVisible() {
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsWebappFragment";
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        // Created after super so the arguments are available; everything that reads the section
        // config needs this step to have run.
        m_fragLogic = new SectionDescriptorHolder(getArguments());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Retaining the instance keeps fields such as m_wrapperContainer and the cached key alive
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On re-creation, the existing wrapper or content view is returned instead of inflating a
        // new one; this is done only when one exists.
        if (savedInstanceState != null) {
            View view = m_wrapperContainer != null ? m_wrapperContainer : contentView();

            if (view != null) {
                return view;
            }
        }

        m_wrapperContainer = ContractDetailsSection.createWrapper(sectionData(), inflater, container);

        ViewGroup wrapperContainer = m_wrapperContainer;

        ViewGroup sectionContainer  = wrapperContainer != null ? (ViewGroup) wrapperContainer.findViewById(R.id.cd_section) : null;

        // When a wrapper exists, the web view is inflated against its cd_section container instead
        // of the parent container passed in.
        View view = super.onCreateViewGuarded(inflater, sectionContainer != null ? sectionContainer : container, savedInstanceState);

        if (sectionContainer != null) {
            // The web view is then added into the wrapper's section container here.
            sectionContainer.addView(view);
        }

        updateMargins(view, sectionData(), R.id.web_app_container);

        wrapperContainer = m_wrapperContainer;

        // Returns the wrapper when one was created, so the divider and the web view are placed
        // together.
        return wrapperContainer != null ? wrapperContainer : view;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        updateHeader();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The view searched is whatever onCreateViewGuarded returned, the wrapper or the bare web
        // view, so any of these lookups can yield null.
        m_titleView = (TextView) view.findViewById(R.id.section_title);
        m_linkView = (TextView) view.findViewById(R.id.section_link);
        m_sectionHeader = (ViewGroup) view.findViewById(R.id.cd_section_header);
    }

    @Override
    public Record record() {
        return m_record;
    }

    @Override
    public SectionConfig sectionData() {
        SectionDescriptorHolder fragLogic = m_fragLogic;
        return fragLogic != null ? fragLogic.getSectionDescriptor() : null;
    }

    @Override
    public String sectionName() {
        SectionConfig data = sectionData();
        return data != null ? data.getCodeName() : null;
    }

    @Override
    public void sendMessageToWebApp(String message) {
        sendToWebApp(message);
    }

    @Override
    public void setContainer(SectionView container) {
        m_container = container;
    }

    public void updateMargins(View view, SectionConfig data, int containerId) {
        if (data != null) {
            View wvc = view.findViewById(containerId);
            if (wvc instanceof ViewGroup) {
                // Margins are applied only when the found container is a ViewGroup; a missing id
                // or another view type is skipped.
                ContractDetailsSection.applyMargins(wvc, data);
            }
        }
    }

    @Override
    public void updateUiFromRecord(Record rec) {
        // Only stores the record; subclasses call super and then add their own handling.
        m_record = rec;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }
}
