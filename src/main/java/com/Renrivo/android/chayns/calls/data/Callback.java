/*
 * A generic one-method callback that receives a single value.
 */
package com.Renrivo.android.chayns.calls.data;

public interface Callback<T> {
    void callback(T value);
}
