package files;

import java.io.File;

/**
 * Where downloaded files are kept.
 */
public interface FileSink {

    /** The file under which the download of that name is kept. */
    File fileFor(String name);
}
