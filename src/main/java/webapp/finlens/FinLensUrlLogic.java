/*
 * URL logic for the FIN_LENS web app type; it passes false and the "unsupported" init parameter on
 * to the lens base logic.
 */
package webapp.finlens;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensWebAppLogic;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppType;

public class FinLensUrlLogic extends LensWebAppLogic {

    public FinLensUrlLogic(RestWebAppUrlLogic.UrlLogicCallback callback, WebAppParams params) {
        super(callback, RestWebAppType.FIN_LENS, false, params.getParam("unsupported"));
    }
}
