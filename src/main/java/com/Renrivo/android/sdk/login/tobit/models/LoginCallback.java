/*
 * A generic callback that receives one result of type T.
 */
package com.Renrivo.android.sdk.login.tobit.models;

public interface LoginCallback<T> {

    void onResult(T result);
}
