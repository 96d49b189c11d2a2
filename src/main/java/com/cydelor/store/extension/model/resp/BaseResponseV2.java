package com.cydelor.store.extension.model.resp;

import java.io.Serializable;

/** The envelope of the store's list answers: status 0 is success. */
public class BaseResponseV2 implements Serializable {
    int status = -1;
    String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isConnectSuccessful() {
        return status == 0;
    }

    @Override
    public String toString() {
        return "status = " + status + ", msg = " + msg;
    }
}
