package contractdetails;

/**
 * Abstract base with no members. It appears here only as a constructor parameter type of
 * ContractDetailsSubscription.PromoFallbackState (the callers pass null).
 */
public abstract class TableModel {
}
