/*
 * Declares an empty abstract base class that adds no members.
 */
package utils;

public abstract class AbstractHandle {
}
