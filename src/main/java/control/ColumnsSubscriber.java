package control;

/**
 * A record listener for the columns of a portfolio table; after resetColumns() it builds the
 * fields it asks for anew from the current layout.
 */
public interface ColumnsSubscriber extends RecordListener2 {

    void resetColumns();
}
