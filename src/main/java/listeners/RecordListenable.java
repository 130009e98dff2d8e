package listeners;

/**
 * The record listener (listenable.RecordListenable) under this package's name.
 */
public interface RecordListenable extends listenable.RecordListenable {
}
