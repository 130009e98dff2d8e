package scanner;

/**
 * The screen that picks the instrument of a new scanner.
 */
public interface ScannerInstrumentHost {
}
