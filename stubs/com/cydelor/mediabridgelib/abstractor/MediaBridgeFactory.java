package com.cydelor.mediabridgelib.abstractor;

/** Stand-in for the MediaBridgeFactory class of an outside engine/SDK that is not served: only the members this app calls. */
public class MediaBridgeFactory {
}
