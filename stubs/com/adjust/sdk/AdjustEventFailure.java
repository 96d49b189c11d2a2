// Stand-in for the Adjust SDK's AdjustEventFailure (com.adjust.sdk, not served): the result handed to a
// tracking listener.
package com.adjust.sdk;

public class AdjustEventFailure {
    public String message;

    @Override
    public String toString() {
        return "AdjustEventFailure{message=" + message + "}";
    }
}
