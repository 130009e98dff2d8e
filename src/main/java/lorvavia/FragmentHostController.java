package lorvavia;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;

import functions.IndexMapper;

import utils.Logger;

/**
 * A controller that shows one page (F) for a model (M) in its host's root holder. On first
 * creation it shows the page; when the host is recreated the fragment manager restores the page
 * and the controller binds it again. The model is kept in the {@link ModelStorage} under the
 * controller's id until the host finishes for good.
 */
public abstract class FragmentHostController<M, F extends Fragment> extends LorvaViaFragmentController {

    public final Logger logger = new Logger(getClass().getSimpleName());

    private final int m_modelId;
    private M m_model;
    private boolean m_modelCreated;
    private Boolean m_readyState;

    public FragmentHostController(Bundle savedInstanceState, LorvaViaHostFragment<?, ?> hostFragment, int modelId) {
        this(savedInstanceState, hostFragment, modelId, null);
    }

    public FragmentHostController(Bundle savedInstanceState, LorvaViaHostFragment<?, ?> hostFragment, int modelId, Bundle extras) {
        super(savedInstanceState, hostFragment, modelId, extras);
        m_modelId = modelId;
        Fragment page = getFragment();
        if (savedInstanceState == null || page == null) {
            F fragment = createFragment();
            if (getExtras() != null && fragment.getArguments() == null) {
                fragment.setArguments(getExtras());
            }
            showFragment(fragment, getScreenName());
            onFragmentCreated(fragment, savedInstanceState);
        } else {
            onFragmentCreated(page, savedInstanceState);
        }
    }

    /** The page shown in the root holder. */
    public abstract F createFragment();

    /** The model of the screen (may come from {@link #modelStorage()}). */
    public abstract M createModel();

    /** The name of the screen, also the tag of its page. */
    public abstract String getScreenName();

    /** The screen has become ready (see {@link #setReadyState}). */
    public abstract void onReady();

    /** The page was created or restored; binds its listeners. */
    public abstract void onFragmentCreated(Fragment fragment, Bundle savedInstanceState);

    public int modelId() {
        return m_modelId;
    }

    public ModelStorage modelStorage() {
        return ModelStorage.instance();
    }

    /** The model, made once by {@link #createModel()} and kept under {@link #modelId()}. */
    public M model() {
        if (!m_modelCreated) {
            m_modelCreated = true;
            m_model = createModel();
            if (m_model != null) {
                modelStorage().putModel(m_modelId, m_model);
            }
        }
        return m_model;
    }

    /** Maps the model to the ready state. */
    public Boolean mapModel(M model, IndexMapper<M, Boolean> mapper) {
        return mapper.map(model);
    }

    /** Sets the ready state; becoming ready calls {@link #onReady()} once. */
    public void setReadyState(Boolean ready) {
        boolean wasReady = Boolean.TRUE.equals(m_readyState);
        m_readyState = ready;
        if (!wasReady && Boolean.TRUE.equals(ready)) {
            onReady();
        }
    }

    public boolean isReady() {
        return Boolean.TRUE.equals(m_readyState);
    }

    /** Drops the kept model when the host goes away for good (not for a configuration change). */
    @Override
    public void onDestroy() {
        Activity activity = getHostFragment().getActivity();
        if (activity == null || (activity.isFinishing() && !activity.isChangingConfigurations())) {
            modelStorage().removeModel(m_modelId);
        }
        super.onDestroy();
    }
}
