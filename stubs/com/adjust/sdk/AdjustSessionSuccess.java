// Stand-in for the Adjust SDK's AdjustSessionSuccess (com.adjust.sdk, not served): the result handed to a
// tracking listener.
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String message;

    @Override
    public String toString() {
        return "AdjustSessionSuccess{message=" + message + "}";
    }
}
