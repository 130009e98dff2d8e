package model2;

/**
 * Base of the rows of the scanner-style tables (quotes, positions, tabs).
 */
public abstract class ScannerRowBase extends ColumnModelBase {
}
