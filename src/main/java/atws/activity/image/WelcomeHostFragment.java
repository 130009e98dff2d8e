/*
 * Hosts the welcome screen by creating a WelcomeController with this fragment's arguments, and
 * hands dialog creation and updates to DemoLoginLogic.
 */
package atws.activity.image;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.shared.activity.login.DemoLoginLogic;

import models.ImpactWelcomeModel;

public class WelcomeHostFragment extends LorvaViaHostFragment<WelcomeController, ImpactWelcomeModel> {

    @Override
    public WelcomeController createController(Bundle savedInstanceState, int modelId) {
        return new WelcomeController(savedInstanceState, this, modelId, getArguments());
    }

    /**
     * Returns a bundle holding the button mask computed by WelcomeController.computeButtonFlags.
     */
    public static Bundle createBundle() {
        return WelcomeController.createArguments();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        return DemoLoginLogic.createDialog(requireContext(), id, args);
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return DemoLoginLogic.updateDialog(id, dialog, args);
    }
}
