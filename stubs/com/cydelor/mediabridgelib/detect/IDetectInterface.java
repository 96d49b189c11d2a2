// Stand-in for the media bridge SDK's face detector type (not served).
package com.cydelor.mediabridgelib.detect;

public interface IDetectInterface {
}
