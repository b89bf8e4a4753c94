/*
 * Stand-in for com.firebase.ui.auth.data.model.Resource (FirebaseUI is served only as AARs): the
 * state of an operation (loading, success with a value, failure with an exception).
 */
package com.firebase.ui.auth.data.model;

public final class Resource<T> {
    private final State state;
    private final T value;
    private final Exception exception;

    private Resource(State state, T value, Exception exception) {
        this.state = state;
        this.value = value;
        this.exception = exception;
    }

    public static <T> Resource<T> forSuccess(T output) {
        return new Resource<>(State.SUCCESS, output, null);
    }

    public static <T> Resource<T> forFailure(Exception e) {
        return new Resource<>(State.FAILURE, null, e);
    }

    public static <T> Resource<T> forLoading() {
        return new Resource<>(State.LOADING, null, null);
    }

    public State getState() {
        return state;
    }

    public T getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }
}
