/*
 * Declares a concrete subclass of LogTarget that adds no members.
 */
package utils;

public class LogTargetImpl extends LogTarget {
}
