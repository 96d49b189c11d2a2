/*
 * Base for responses carrying a result code rc and a message. rc starts at -1, so a payload that
 * never sets it does not count as successful. isConnectSuccessful accepts only 0.
 */
package com.cydelor.store.extension.model.resp;

import java.io.Serializable;

public class BaseResponseV1 implements Serializable {

    private static final long serialVersionUID = 3494552458259600996L;
    int rc = -1;
    String message;

    public String getMessage() {
        return message;
    }

    public int getRc() {
        return rc;
    }

    public boolean isConnectSuccessful() {
        return rc == 0;
    }

    @Override
    public String toString() {
        return "rc = " + rc + ", message = " + message;
    }
}
