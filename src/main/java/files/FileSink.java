package files;

import java.io.File;

/**
 * Where downloaded files are kept.
 */
public interface FileSink {

    /** The file under which the download of that name is kept. */
    File fileFor(String name);

    /** Keeps a file under that name: the file is there afterwards (an empty one if nothing was stored yet). */
    default void saveFile(String name) {
        File file = fileFor(name);
        try {
            file.createNewFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot keep " + file, e);
        }
    }
}
