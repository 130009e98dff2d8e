package scanner;

import android.app.Activity;
import android.content.Intent;

/**
 * The screen that picks the type of a new scanner.
 */
public interface ScannerTypeHost {

    Activity getActivity();

    Intent getIntent();
}
