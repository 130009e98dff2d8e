package lang;

/**
 * The platform's texts for AppStrings keys.
 */
public interface PlatformLang {

    String get(String key);

    String getString(String key);

    String formatString(String key, Object... args);

    String formatResource(String key, Object... args);
}
