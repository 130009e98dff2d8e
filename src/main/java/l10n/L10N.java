package l10n;

/**
 * The app's texts (lang.AppStrings) under this name.
 */
public class L10N extends lang.AppStrings {
}
