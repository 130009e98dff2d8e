/*
 * Gives the probability model's code short aliases for six strategydata.StrategyField constants;
 * each is the very same constant, so == and map lookups match under either name.
 */
package pdfmodel;

/**
 * The strategy fields as the probability model names them; the same values as
 * strategydata.StrategyField.
 */
public final class StrategyField {
    public static final strategydata.StrategyField NAME = strategydata.StrategyField.NAME;
    public static final strategydata.StrategyField MIN_VALUE = strategydata.StrategyField.MIN_VALUE;
    public static final strategydata.StrategyField MAX_VALUE = strategydata.StrategyField.MAX_VALUE;
    public static final strategydata.StrategyField CATEGORY = strategydata.StrategyField.CATEGORY;
    public static final strategydata.StrategyField STRATEGY = strategydata.StrategyField.STRATEGY;
    public static final strategydata.StrategyField TYPE = strategydata.StrategyField.TYPE;

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private StrategyField() {
    }
}
