// Stand-in for Digital Turbine (Fyber Marketplace): why a request got no ad.
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode { NO_FILL, SERVER_INTERNAL_ERROR, UNSPECIFIED }
