package utils;

import java.util.function.Predicate;

/**
 * Tells which items of a list to keep.
 */
public interface ListPredicate extends Predicate<Object> {
}
