// Stand-in for the media bridge SDK's face tracker type (not served).
package com.cydelor.mediabridgelib.detect;

public interface ITracker {
}
