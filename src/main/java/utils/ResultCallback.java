package utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Receives the outcome of an asynchronous request. The success result arrives under one of the
 * names onSuccess, onResult or done, a failure text under onError, onFailure, fail or onFail: an
 * implementation overrides the name it uses, and a call under any other name of the same kind is
 * handed on to it. With nothing overridden the outcome is dropped.
 */
public interface ResultCallback<T> {

    default void onSuccess(T result) {
        Dispatch.deliver(this, Dispatch.SUCCESS, "onSuccess", Object.class, result);
    }

    default void onResult(T result) {
        Dispatch.deliver(this, Dispatch.SUCCESS, "onResult", Object.class, result);
    }

    default void done(T result) {
        Dispatch.deliver(this, Dispatch.SUCCESS, "done", Object.class, result);
    }

    default void onError(String error) {
        Dispatch.deliver(this, Dispatch.FAILURE, "onError", String.class, error);
    }

    default void onFailure(String error) {
        Dispatch.deliver(this, Dispatch.FAILURE, "onFailure", String.class, error);
    }

    default void fail(String error) {
        Dispatch.deliver(this, Dispatch.FAILURE, "fail", String.class, error);
    }

    default void onFail(String error) {
        Dispatch.deliver(this, Dispatch.FAILURE, "onFail", String.class, error);
    }

    /** Finds the name of the same kind that the callback's class overrides and calls it. */
    final class Dispatch {

        static final String[] SUCCESS = {"onSuccess", "onResult", "done"};
        static final String[] FAILURE = {"onError", "onFailure", "fail", "onFail"};

        private Dispatch() {
        }

        static void deliver(ResultCallback callback, String[] names, String called, Class<?> type, Object value) {
            for (String name : names) {
                if (name.equals(called)) {
                    continue;
                }
                try {
                    Method m = callback.getClass().getMethod(name, type);
                    if (m.getDeclaringClass() == ResultCallback.class) {
                        continue;
                    }
                    m.setAccessible(true);
                    m.invoke(callback, value);
                    return;
                } catch (NoSuchMethodException e) {
                    // not a name of this callback
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                }
            }
        }
    }
}
