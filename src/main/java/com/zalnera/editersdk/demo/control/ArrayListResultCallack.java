/*
 * Declares the callback through which an asynchronous request hands back an error code and a typed
 * list.
 */
package com.zalnera.editersdk.demo.control;

import java.util.ArrayList;

public interface ArrayListResultCallack<T>{
    public void result(int errcode, ArrayList<T> response);
}
