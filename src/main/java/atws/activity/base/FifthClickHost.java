/*
 * Interface for hosts that may install a fifth-click handler on a view and react to it.
 */
package atws.activity.base;

import android.view.View;

public interface FifthClickHost {

    boolean installFifthClick();

    View fifthClickView();

    void onFifthClick();
}
