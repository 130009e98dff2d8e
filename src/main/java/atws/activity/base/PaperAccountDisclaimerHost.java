/*
 * Interface for hosts that may show a paper account disclaimer dialog and expose a TwsPlatformImpl
 * service.
 */
package atws.activity.base;

import app.bridge.TwsPlatformImpl;

public interface PaperAccountDisclaimerHost {

    void showPaperAccountDisclaimerDialogIfNeeded();

    TwsPlatformImpl service();

}
