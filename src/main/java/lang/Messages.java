package lang;

/**
 * The app's texts (lang.AppStrings) under this name.
 */
public class Messages extends lang.AppStrings {
}
