package atws.activity.lorvavia;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * A fragment whose pages a controller drives (welcome, authenticator screens): it holds the root
 * holder that the pages go in and hands back presses and results to the controller. M is the
 * model the controller shows.
 */
public abstract class LorvaViaHostFragment<C extends LorvaViaFragmentController, M> extends BaseFragment<BaseSubscription> {

    private C m_controller;

    public abstract C createController(Bundle savedInstanceState, int rootHolder);

    public C controller() {
        return m_controller;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(R.id.lorvavia_host_root);
        return root;
    }

    /**
     * The controller is made once the root holder is in place, so that it can add its first page.
     */
    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_controller = createController(savedInstanceState, R.id.lorvavia_host_root);
        m_controller.setupTitle();
    }

    /**
     * True when the controller handled the back press and the screen stays.
     */
    public boolean onBackPressed() {
        if (m_controller == null) {
            return false;
        }
        LorvaViaFragmentController.BackPressedResult result = m_controller.onBackPressed();
        return result.m_handled && !result.m_back;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (m_controller != null) {
            m_controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyGuarded() {
        if (m_controller != null) {
            m_controller.onDestroy();
        }
        super.onDestroyGuarded();
    }
}
