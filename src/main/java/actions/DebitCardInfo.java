package actions;

/**
 * A debit card of the user, as the navigation menu lists it.
 */
public interface DebitCardInfo {

    String getCardId();
}
