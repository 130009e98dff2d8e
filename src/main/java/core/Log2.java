package core;

/**
 * The app log (text.Log2) under this package's name.
 */
public class Log2 extends text.Log2 {
}
