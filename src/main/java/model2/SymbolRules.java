package model2;

/**
 * Rules on symbols (those of ModelItemBase).
 */
public class SymbolRules {

    /** Security types whose rows show no description (ModelItemBase.isSpecialSymbol). */
    public static boolean isSpecialSymbol(String secType) {
        return ModelItemBase.isSpecialSymbol(secType);
    }
}
