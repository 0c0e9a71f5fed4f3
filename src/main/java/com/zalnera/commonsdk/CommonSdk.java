/*
 * Hands out one lazily created instance. The private constructor leaves getInstance as the only
 * way to get one.
 */
package com.zalnera.commonsdk;

public class CommonSdk {
    private static CommonSdk mInstance = null;

    private CommonSdk()
    {

    }

    public static CommonSdk getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new CommonSdk();
        }
        return mInstance;
    }
}
