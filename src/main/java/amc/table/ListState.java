package amc.table;

/** What a list shows: its rows, the spinner while they load, an empty text or an error. */
public enum ListState {
    LOADING,
    LOADED,
    EMPTY,
    ERROR
}
