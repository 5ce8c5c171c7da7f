/*
 * Callback for an async result of type T, where onFailure may carry an exception, a payload, or
 * both.
 */
package com.jalretia.easecode.d4udriver.ClassHelper;

public interface OnEventListener<T>
{
    void onSuccess(T object);
    void onFailure(Exception e, T object);
}
