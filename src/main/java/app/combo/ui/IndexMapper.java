/*
 * Declares a single mapping from one int index to another.
 */
package app.combo.ui;

public interface IndexMapper {
    public int map(int index);
}
