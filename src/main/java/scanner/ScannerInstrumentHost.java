package scanner;

import android.app.Activity;
import android.content.Intent;

/**
 * The screen that picks the instrument of a new scanner.
 */
public interface ScannerInstrumentHost {

    Activity getActivity();

    Intent getIntent();
}
