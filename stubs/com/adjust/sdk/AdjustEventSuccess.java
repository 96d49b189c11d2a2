// Stand-in for the Adjust SDK's AdjustEventSuccess (com.adjust.sdk, not served): the result handed to a
// tracking listener.
package com.adjust.sdk;

public class AdjustEventSuccess {
    public String message;

    @Override
    public String toString() {
        return "AdjustEventSuccess{message=" + message + "}";
    }
}
