package bulletins;

import db.FileSinkImpl;

/**
 * Hears of the bulletin the bulletins handler holds now.
 */
public interface BulletinListener {

    void updateFromBulletinHandler(FileSinkImpl current);
}
