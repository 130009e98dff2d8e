/*
 * Declares a type that reports an integer code.
 */
package app.root;

public interface Identifiable {
  int getCode();
}
