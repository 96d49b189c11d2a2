// Stand-in for Digital Turbine (Fyber Marketplace): the video part of a full-screen ad.
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
}
