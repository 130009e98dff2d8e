/*
 * Android file helpers. They delete files from the app's private files directory that pass a
 * filter, and open a file in another app through a FileProvider content URI, showing a toast when
 * that fails.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import atws.shared.ui.table.ObjectFilter;
import app.resources2.ResourceStrings;
import resources.StringIds;
import utils.Logger2;

public abstract class TempFileUtils {

  public static void deleteFiles(Context context, ObjectFilter filter) {
    String[] files = new String[0];
    try {
      // If listing fails, the error is logged and files stays empty, so the method returns without
      // deleting anything.
      files = context.fileList();
    } catch (Throwable t) {
      Logger2.err("Failed to delete temp files !", t);
    }
    if (files == null || files.length == 0) {
      return;
    }
    final int len = files.length;
    for (int i = 0; i < len; i++) {
      String file = files[i];
      // A failed delete is logged and the loop goes on with the next name.
      if (filter.accept(file) && !context.deleteFile(file)) {
        Logger2.err("Failed to delete file '" + file + "'");
      }
    }
  }

  public static void deleteNewsTempFiles(Context context) {
    deleteFiles(context, new ObjectFilter() {
      @Override
      public boolean accept(Object obj) {
        return isNewsFile((String) obj);
      }

      public boolean isNewsFile(String file) {
        return file.startsWith("atws_news_");
      }
    });
  }

  public static void openFile(File file, Context context, String fileMimeType) {
    if (file.exists()) {
      try {
        // Any exception from resolving the URI or starting the activity, such as no app handling
        // the MIME type, is logged and reported in a toast.
        context.startActivity(createOpenFileIntent(context, file, fileMimeType));
      } catch (Exception e) {
        Logger2.err("Failed to open file '" + file + "'", e);
        Toast.makeText(context, ResourceStrings.getFormatted(StringIds.openFileFailed, fileMimeType), Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(context, ResourceStrings.getFormatted(StringIds.fileNotFound, file.toString()), Toast.LENGTH_LONG).show();
    }
  }

  public static Intent createOpenFileIntent(Context context, File file, String fileMimeType) {
    // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the paths
    // configured for that authority.
    Uri uri = FileProvider.getUriForFile(context, "atws.fileprovider", file);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.setDataAndType(uri, fileMimeType);
    // Lets the receiving app read the content URI; setFlags replaces any flags set before.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intent;
  }

}
