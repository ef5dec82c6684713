/*
 * Captures the parsed type at construction, and BaseService reads it to know what Gson should
 * build.
 */
package com.valrera.android.xsbusi.service;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Answer of a server request, called on the main thread. The body {code, msg, data} is parsed
 * into T; code 0 reaches onSuccess, any other code onError(tag, code as text, msg), and an HTTP
 * or I/O failure onFailure, which hands on to onError(tag, int, msg) unless overridden.
 */
public abstract class ResponseCallback<T> {
    final Type type;

    protected ResponseCallback() {
        // Only works for a subclass that names a concrete type, e.g. new
        // ResponseCallback<LuckDraw>() {} yields LuckDraw; a raw subclass fails the cast.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * Package-private: BaseService passes in a type it has resolved itself.
     */
    ResponseCallback(Type type) {
        this.type = type;
    }

    public abstract void onSuccess(String tag, T data, String msg);

    public void onFailure(String tag, int responseCode, String msg) {
        onError(tag, responseCode, msg);
    }

    /**
     * Empty by default, so failures are dropped unless one of the onError methods is overridden.
     */
    public void onError(String tag, int errorCode, String msg) {
    }

    public void onError(String tag, String errorCode, String msg) {
    }
}
