/*
 * Tracks the app's root activity class, both in the static current field and in AppSettings under
 * ROOT_ACTIVITY as its class name. The root is rebuilt from that name with Class.forName. An
 * activity implementing ConditionsCallbacks sets the root from its description, and NONE clears
 * it; for other activities, the root that was loaded is saved again. None of the static entry
 * points do anything unless TwsPlatformImpl is initialized. trackActivity also records the last
 * navigable activity class in the user's persistent storage.
 */
package app.root;

import android.app.Activity;

import app.bridge.TwsPlatformImpl;

import atws.activity.base.ConditionsCallbacks;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavigationMenuHandler;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import text.StringUtils;

import utils.Logger2;

import vb.Encodable;
import vb.PersistentItem;

public class RootActivity implements PersistentItem, Encodable {
  /**
   * NONE has a null class and encodes as an empty string; applyRoot compares by reference, so only
   * this exact instance clears the root.
   */
  public static RootActivity NONE = new RootActivity((Class) null);
  public static RootActivity current;
  public Class activityClass;

  public RootActivity(Class cls) {
    this.activityClass = cls;
  }

  /**
   * If the text is empty or no class has that name, activityClass stays null; the missing class is
   * logged as an error.
   */
  public RootActivity(String str) {
    setFromString(str);
  }

  public static boolean isEnabled() {
    return TwsPlatformImpl.isInitialized();
  }

  public static void clearRoot() {
    current = null;
    AppSettings.AppMode.putString("ROOT_ACTIVITY", "");
    log("cleared");
  }

  public static void log(String str) {
    if (Logger2.isDebugEnabled()) {
      Logger2.debug("RootActivity: " + str);
    }
  }

  /**
   * Always returns true, whether the platform is off or the root was recorded.
   */
  public static boolean handleBack(Activity activity) {
    if (!isEnabled()) {
      return true;
    }
    if (activity instanceof ConditionsCallbacks) {
      applyRoot(activity);
    } else {
      RootActivity root = loadRoot();
      if (root != null) {
        saveRoot(root);
      }
    }
    return true;
  }

  /**
   * Settings are read only while the cache is null; a stored empty string leaves current null, so
   * the next call reads settings again.
   */
  public static RootActivity loadRoot() {
    if (current == null) {
      String string = AppSettings.AppMode.getString("ROOT_ACTIVITY");
      current = StringUtils.isNotEmpty(string) ? new RootActivity(string) : null;
    }
    return current;
  }

  public static void saveRoot(RootActivity rootActivity) {
    current = rootActivity;
    // A null root is stored as an empty string, which loadRoot reads back as no root.
    AppSettings.AppMode.putString("ROOT_ACTIVITY", rootActivity != null ? rootActivity.getClassName() : "");
  }

  /**
   * Loads the root and writes it back; if the stored class could not be found, the loaded root has
   * a null class and is written back as an empty string, which clears it.
   */
  public static void restoreRoot() {
    if (isEnabled()) {
      RootActivity loadRoot = loadRoot();
      if (loadRoot != null) {
        saveRoot(loadRoot);
      }
    }
  }

  public static void trackActivity(Activity activity) {
    if (isEnabled()) {
      if (activity instanceof ConditionsCallbacks) {
        applyRoot(activity);
      }
      PersistentStorage instance = UserPersistentStorage.getInstance();
      // Skipped when there is no user storage, when the activity is not navigable, or when it is
      // the blank navigation-menu activity.
      if (instance != null && NavigationMenuHandler.isNavigable(activity) && !(activity instanceof NavMenuBlankActivity)) {
        instance.setLastActivityClass(activity.getClass());
      }
    }
  }

  // An activity describing NONE clears the stored root; any other description replaces it.
  public static void applyRoot(Activity activity) {
    // Casts without checking; handleBack and trackActivity check instanceof ConditionsCallbacks
    // first, but any other caller must make sure of it.
    RootActivity description = ((ConditionsCallbacks) activity).description();
    if (description == NONE) {
      clearRoot();
    } else {
      saveRoot(description);
    }
  }

  /**
   * The same load and re-save as restoreRoot, with the same clearing when the class cannot be
   * found.
   */
  public static void reopenRoot() {
    if (isEnabled()) {
      RootActivity loadRoot = loadRoot();
      if (loadRoot != null) {
        saveRoot(loadRoot);
      }
    }
  }

  @Override
  public String getClassName() {
    String str;
    Class cls = this.activityClass;
    if (cls != null) {
      str = cls.getName();
    } else {
      str = "";
    }
    // Logs at debug level on every encode.
    log("encoded:" + str);
    return str;
  }

  @Override
  public void setFromString(String str) {
    try {
      if (StringUtils.isNotEmpty(str)) {
        this.activityClass = Class.forName(str);
      }
    } catch (ClassNotFoundException e) {
      Logger2.error("Unable to locate root activity class:" + str);
    }
  }

  /** Whether the activity may open as it is created; it records the activity's root as handleBack does. */
  public static boolean canOpenScreen(Activity activity) {
    return handleBack(activity);
  }

  /** The stored text of the root: the name of its activity class. */
  @Override
  public String encode() {
    return getClassName();
  }

  /**
   * Empty text leaves the current class unchanged.
   */
  @Override
  public void decode(String encoded) {
    setFromString(encoded);
  }
}
