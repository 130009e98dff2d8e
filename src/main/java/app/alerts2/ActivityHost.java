/*
 * Declares what a host activity provides to alert screens: results, view lookup by id, dialogs by
 * id, and the launching intent.
 */
package app.alerts2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public interface ActivityHost {

    Activity getActivity();

    void setResult(int resultCode, Intent data);

    <T extends View> T findViewById(int viewId);

    void setResult(int result);

    void showTheDialog(int dialogId);

    Intent getIntent();
}
