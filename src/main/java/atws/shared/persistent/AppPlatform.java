package atws.shared.persistent;

/**
 * The app's shared storage under the name some screens use: it is {@link SharedPersistentStorage}.
 */
public abstract class AppPlatform {

    private AppPlatform() {
    }

    public static SharedPersistentStorage getInstance() {
        return SharedPersistentStorage.getInstance();
    }

    public static SharedPersistentStorage instance() {
        return SharedPersistentStorage.getInstance();
    }
}
