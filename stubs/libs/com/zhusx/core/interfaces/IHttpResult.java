// Stand-in for zhusx core IHttpResult: a parsed server answer.
package com.zhusx.core.interfaces;

public interface IHttpResult<T> {
    T getData();

    String getMessage();

    boolean isSuccess();

    String getCode();
}
