/*
 * A generic one-method callback that receives a single result.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Receives the result of a background job.
 */
public interface UpdateCallback<T> {
    void invoke(T result);
}
