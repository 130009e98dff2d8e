/*
 * Empty abstract type, usable only as a shared supertype for subclasses.
 */
package control;

public abstract class MarkerBase {
}
