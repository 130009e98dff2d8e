package localization;

/**
 * The app's texts (lang.AppStrings) under this name.
 */
public class Localization extends lang.AppStrings {
}
