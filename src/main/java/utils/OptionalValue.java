/*
 * Immutable holder modeled on java.util.Optional, where a null value means empty. of rejects null,
 * and ofNullable and from return the shared EMPTY for null. map passes the mapper's result through
 * ofNullable, so a null result becomes empty. equals compares the held values, so all empty
 * instances are equal to each other.
 */
package utils;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public final class OptionalValue<T>
{
    public final T value;

    /**
     * Raw shared empty instance. The public no-arg constructor also makes empties that are not
     * this object, so test with isPresent or equals, not ==.
     */
    public static final OptionalValue EMPTY = new OptionalValue();

    public OptionalValue()
    {
        value = null;
    }

    public OptionalValue(T value)
    {
        // of(null) throws NullPointerException here.
        Objects.requireNonNull(value);

        this.value = value;
    }

    public static <T> OptionalValue<T> empty()
    {
        return EMPTY;
    }

    public static <T> OptionalValue<T> of(T value)
    {
        return new OptionalValue<>(value);
    }

    public static <T> OptionalValue<T> ofNullable(T value)
    {
        return (value == null) ? empty() : of(value);
    }

    public static <T> OptionalValue<T> from(T value)
    {
        return ofNullable(value);
    }

    public OptionalValue<T> filter(Predicate<? super T> predicate)
    {
        Objects.requireNonNull(predicate);

        // An empty holder is returned as is without calling the predicate, and a rejected value
        // becomes EMPTY.
        if (!isPresent()) {
            return this;
        }
        else {
            return predicate.test(value) ? this : empty();
        }
    }
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }


    public void ifPresent(Consumer<? super T> consumer)
    {
        if (value != null) {
            consumer.accept(value);
        }
    }

    /** @return true if a value is present, otherwise false. */
    public boolean isPresent() {
        return value != null;
    }

    public <U> OptionalValue<U> map(Function<? super T, ? extends U> mapper)
    {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return empty();
        }
        else {
            return OptionalValue.ofNullable(mapper.apply(value));
        }
    }

    public T orElse(T other) {

        return value != null ? value : other;
    }

    /**
     * Exactly one of the two runs, depending on whether a value is held.
     */
    public void ifPresentOrElse(Consumer<? super T> action, Runnable emptyAction) {

        if (value != null) {
            action.accept(value);
        } else {
            emptyAction.run();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof OptionalValue)) {
            return false;
        }

        OptionalValue other = (OptionalValue) obj;
        return Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // For example, a held 5 prints as "Optional[5]".
        return value != null
                ? String.format("Optional[%s]", value)
                : "Optional.empty";
    }
}
