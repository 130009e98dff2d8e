/*
 * Variant of the injecting client whose scripts also define nativeHttpRequest beside
 * sendToNativeApp.
 */
package atws.shared.web;

import java.util.List;

public class NativeHttpWebChromeClient extends InjectingWebChromeClient {

    @Override
    public List<String> getInjections(){
        return JSInjector.getNativeBridgeScripts();
    }

    public NativeHttpWebChromeClient(ActivityWebHost activityWebHost) {
        super(activityWebHost);
    }
}
