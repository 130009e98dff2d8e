package atws.activity.debug.lorvavia;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import lorvavia.LorvaViaState;

/**
 * Host for the debug error list. All navigation lives in LorvaViaErrorsController.
 */
public class LorvaViaErrorsHostFragment extends LorvaViaHostFragment<LorvaViaErrorsController, LorvaViaState> {

    @Override
    public LorvaViaErrorsController createController(Bundle savedInstanceState, int rootHolder) {
        return new LorvaViaErrorsController(savedInstanceState, this, rootHolder);
    }
}
