// Stand-in for the Adjust SDK's AdjustSessionFailure (com.adjust.sdk, not served): the result handed to a
// tracking listener.
package com.adjust.sdk;

public class AdjustSessionFailure {
    public String message;

    @Override
    public String toString() {
        return "AdjustSessionFailure{message=" + message + "}";
    }
}
