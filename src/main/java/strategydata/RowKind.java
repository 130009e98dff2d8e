package strategydata;

/**
 * What a row of the strategies list shows; its expanded part is asked by this kind.
 */
public enum RowKind {
    STRATEGY
}
