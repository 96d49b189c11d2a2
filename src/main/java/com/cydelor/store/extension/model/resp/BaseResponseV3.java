/*
 * Base for responses whose code, message and timestamp are held in c, m and t. getCode and
 * getErrorCode both return c, and isConnectSuccessful accepts only 200.
 */
package com.cydelor.store.extension.model.resp;

import java.io.Serializable;

public class BaseResponseV3 implements Serializable {
    private static final long serialVersionUID = -7145961880875777757L;
    int c;
    String m;
    int t;

    public int getCode() {
        return c;
    }

    public int getErrorCode() {
        return c;
    }

    public String getMessage() {
        return m;
    }

    public int getTimeStamp() {
        return t;
    }

    public boolean isConnectSuccessful() {
        return c == 200;
    }

    @Override
    public String toString() {
        return "c = " + c + ", m = " + m + ", t = " + t;
    }
}
