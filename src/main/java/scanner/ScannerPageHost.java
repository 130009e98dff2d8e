package scanner;

import atws.activity.base.ActivityHost;
import atws.shared.activity.configmenu.ConfigMenuHost;

import app.scanner.ScannersListHandler;

/**
 * The page that shows the user's scanners list (ScannersListFragment): the list controller
 * (app.scanner.ScannerController) reaches its fragment, its subscription and its dialogs through it.
 */
public interface ScannerPageHost extends ConfigMenuHost {

    ActivityHost fragment();

    ScannersListHandler subscription();

    void showDialog(int id);
}
