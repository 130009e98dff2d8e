package atws.shared.util;

/**
 * The direct debit messages to the web app under the name the transactions pages use: they are those of
 * {@link DirectDebitUtils}.
 */
public abstract class DigestBuilder extends DirectDebitUtils {
}
