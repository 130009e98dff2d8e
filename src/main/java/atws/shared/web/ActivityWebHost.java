/*
 * Gives web components their hosting Activity and the current error code; a null code means no
 * error.
 */
package atws.shared.web;

import android.app.Activity;

public interface ActivityWebHost {
    Activity getActivity();

    Integer getErrorCode();
}
