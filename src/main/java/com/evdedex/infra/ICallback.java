package com.evdedex.infra;

/**
 * Result of an asynchronous call: either onSuccess or onError runs.
 */
public interface ICallback<T, E> {

    void onSuccess(T value);

    void onError(E error);
}
