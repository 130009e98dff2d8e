/*
 * Base section fragment that reads its SectionConfig from the fragment arguments on attach. It
 * uses that config to build, size and title its view. onCreateViewGuarded wraps the section layout
 * in a shared wrapper when a parent exists, then applies the configured margins. onResumeGuarded
 * refreshes the header on every resume. The section view given through setContainer is dropped on
 * destroy.
 */
package atws.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import org.json.JSONException;

import app.contractdetails.sheet.SectionDescriptorHolder;

import contractdetails.SectionView;

import text.StringUtils;

/**
 * Base class to process section. The class contains base functionality to create header,
 * fetches fragment argument data, and populates section based on passed in data.
 */
public abstract class BaseContractDetailsFragment<T extends BaseSubscription> extends BaseFragment<T>
        implements ContractDetailsSection {

    /**
     * Created in onAttachGuarded; until then sectionData and sectionName return null.
     */
    private SectionDescriptorHolder m_fragLogic;
    private SectionView m_container;

    /**
     * Section header view.
     */
    protected ViewGroup m_sectionHeader;
    /**
     * Looked up in onViewCreatedGuarded, which runs before resume, so updateHeader can reach it.
     */
    protected TextView m_titleView;

    /**
     * Returns the shared NO_SUBSCRIPTION value cast to T; the legs section overrides this with a
     * LegsSubscription.
     */
    @Override
    public T createSubscription(final BaseSubscription.SubscriptionKey subscriptionKey, final Object... extraParams) {
        //noinspection unchecked
        return (T) BaseSubscription.NO_SUBSCRIPTION;
    }

    public SectionView getContainer() {
        return m_container;
    }

    public int getLayoutResId() {
        final SectionConfig section = sectionData();
        if (section != null) {
            return section.getLayoutResId();
        } else {
            logger().err(".getLayoutResId section data is null");
            // Integer.MIN_VALUE marks the missing config after it is logged.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Reads the section data from the fragment arguments.
     */
    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);

        // Reading the arguments here makes sectionData available before onCreateViewGuarded asks
        // for the layout.
        m_fragLogic = new SectionDescriptorHolder(getArguments());
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {

    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup defaultContainer = null;
        View wrapped = null;
        if (container != null) {
            wrapped = ContractDetailsSection.createWrapper(sectionData(), inflater, container);
            if (wrapped != null) {
                defaultContainer = (ViewGroup) wrapped.findViewById(R.id.cd_section);
            }
        } else {
            logger().err(".onCreateViewGuarded can't create wrapper container. Parent view group is null");
        }

        // Inflating with a parent but attachToRoot false gives the content that parent's layout
        // params without attaching it; it is added by hand below only when the wrapper slot
        // exists.
        final View contentView = inflater.inflate(getLayoutResId(),
                defaultContainer != null ? defaultContainer : container,
                false);

        if (defaultContainer != null) {
            defaultContainer.addView(contentView);
        }

        ContractDetailsSection.applyMargins(contentView, sectionData());

        // With a wrapper, the wrapper is what goes on screen; otherwise the bare content is
        // returned.
        return wrapped != null ? wrapped : contentView;
    }

    @Override
    public void onDestroy() {
        m_container = null;
        super.onDestroy();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        updateHeader();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_titleView = (TextView) view.findViewById(R.id.section_title);
    }

    /**
     * Shows / hides header view based on the section configuration.
     */
    public void updateHeader() {
        final SectionConfig section = sectionData();
        if (section == null) {
            logger().err(".updateHeader section sectionData is null");
            return;
        }

        // The header shows only when the config asks for it and has a non-empty custom title; e.g.
        // showHeader true with an empty title hides it.
        final boolean showHeader = section.isShowHeader()
                && StringUtils.isNotEmpty(section.getCustomTitle());

        BaseUIUtil.setVisibleOrGone(m_sectionHeader, showHeader);

        // Title text is set only while the header is shown, so a hidden header keeps its previous
        // text.
        if (m_titleView != null && showHeader) {
            m_titleView.setText(StringUtils.notNull(section.getCustomTitle()));
            BaseUIUtil.setVisibleOrGone(m_titleView, StringUtils.isNotEmpty(section.getCustomTitle()));
        }
    }

    @Override
    public SectionConfig sectionData() {
        return m_fragLogic != null ? m_fragLogic.getSectionDescriptor() : null;
    }

    @Override
    public String sectionName() {
        // The name comes from the holder's section title, not from the config code name.
        return m_fragLogic != null ? m_fragLogic.getSectionTitle() : null;
    }

    @Override
    public void setContainer(final SectionView container) {
        m_container = container;
    }
}
