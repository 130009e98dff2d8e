package screens;

/**
 * The table listener of the book trader: it is told which rows of the ladder changed.
 */
public interface BookTraderListener {

    void onIndicesChanged(int[] indices);
}
