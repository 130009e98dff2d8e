package atws.activity.login

import android.app.Activity

/**
 * The login error sheet shown when a login fails in the paper or live mode chosen: it offers to
 * reset the password or to continue an application.
 */
class PaperLoginErrorDialog(activity: Activity) : LoginErrorBottomSheetDialog(activity)
