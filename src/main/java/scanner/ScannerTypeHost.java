package scanner;

/**
 * The screen that picks the type of a new scanner.
 */
public interface ScannerTypeHost {
}
