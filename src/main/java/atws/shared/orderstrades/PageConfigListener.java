package atws.shared.orderstrades;

import android.content.Intent;

/**
 * A screen that shows another page in place when it is handed the page's intent (instead of a new screen starting).
 */
public interface PageConfigListener {

    void onReconfigure(Intent intent);
}
