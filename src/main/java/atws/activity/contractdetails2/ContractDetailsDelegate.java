/*
 * Keeps the related positions table model (melroViaPresenter) alive across activity and section
 * lifecycles, so a recreated section adapter can reuse it. On attach it binds that model to the
 * current section's adapter and reloads it. Record updates, connection status changes and refresh
 * cancels are forwarded to the model only when one is set. The field stays null until setPresenter
 * stores a model, as MelroViaSection.onDataReady does, so every path checks it first. On detach
 * the activity's table adapter pauses its updates.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.AppSettings;
import atws.shared.ui.table.FixedColumnTableModelAdapter;

/**
 * Subscription of the related positions section.
 */
public class ContractDetailsDelegate extends SectionSubscription {
    public ContractDetailsDelegate(Activity activity) {
        super(activity, AppSettings.RELATED_POSITIONS.getKey());
    }

    /**
     * Held here so the table model outlives the section's adapter. MelroViaSection passes
     * it into each new adapter and stores the result back.
     */
    public MelroViaTableModel melroViaPresenter;

    /**
     * True only when a section wrapper exists and reports itself ready. It gates the reload in
     * requestRecordUpdate.
     */
    private boolean isRelatedSectionReady() {
        BaseCdSectionWrapper section = getSectionWrapper();
        return section != null && section.isReady();
    }

    @Override
    public void attachActivity(Activity activity) {
        attachSection((ContractDetailsActivity2) activity);
    }

    @Override
    public void attachSection(ContractDetailsActivity2 act) {
        super.attachSection(act);
        // The cast assumes the subscription's wrapper is a MelroViaSection; any other wrapper type
        // throws ClassCastException here.
        MelroViaSection section = (MelroViaSection) getSectionWrapper();
        FixedColumnTableModelAdapter adapter = section != null ? section.getAdapter() : null;
        // On the first attach no model may exist yet, so the binding and reload are skipped until
        // a later attach finds both.
        if (adapter != null && melroViaPresenter != null) {
            melroViaPresenter.setListener(adapter);
            adapter.reload();
        }
    }

    @Override
    public void onSectionUpdated(BaseCdSectionWrapper section) {
        // The field is read once, so the null check and the call use the same reference.
        MelroViaTableModel presenter = melroViaPresenter;
        if (presenter != null) {
            presenter.refreshIfNeeded();
        }
    }

    @Override
    public void onStatusChanged(boolean connected) {
        MelroViaTableModel presenter = melroViaPresenter;
        if (presenter != null) {
            presenter.setActive(connected);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        attachSection((ContractDetailsActivity2) activity);
    }

    /**
     * Update all the sections.
     */
    @Override
    public void requestRecordUpdate(boolean force) {
        // The other sections update through super first; related positions reload afterwards.
        super.requestRecordUpdate(force);

        // update related positions
        if (isRelatedSectionReady() && melroViaPresenter != null) {
            melroViaPresenter.reload();
        }
    }

    @Override
    public void onDetach(ContractDetailsActivity2 act) {
        super.onDetach(act);

        // The activity's adapter is paused here, not the one held by the section wrapper.
        FixedColumnTableModelAdapter adapter = act.getMelroViaTableModelAdapter();
        if (adapter != null) {
            adapter.pauseUpdates();
        }
    }

    @Override
    public void requestCancelRefresh(boolean restart) {
        super.requestCancelRefresh(restart);

        MelroViaTableModel presenter = melroViaPresenter;
        if (presenter != null) {
            // scheduleUpdate receives the inverse of restart: a cancel without restart passes
            // true.
            presenter.scheduleUpdate(!restart);
        }
    }

    public MelroViaTableModel getPresenter() {
        return melroViaPresenter;
    }

    public void setPresenter(MelroViaTableModel presenter) {
        melroViaPresenter = presenter;
    }
}
