// Stand-in for Digital Turbine (Fyber Marketplace): an ad spot; a request fills it with a
// placeholder ad that its first controller shows.
package com.fyber.inneractive.sdk.external;

import java.util.ArrayList;
import java.util.List;

public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);
        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    private final List<InneractiveUnitController> controllers = new ArrayList<>();
    private RequestListener listener;
    private boolean ready;
    private boolean destroyed;

    public void addUnitController(InneractiveUnitController controller) {
        controller.spot = this;
        controllers.add(controller);
    }

    public void setRequestListener(RequestListener l) {
        listener = l;
    }

    public void requestAd(InneractiveAdRequest request) {
        // This stub sends no network request. It posts the answer to the main thread and fails
        // with NO_FILL only when a test has set failLoads.
        InneractiveAdManager.post(() -> {
            if (destroyed || listener == null) return;
            if (InneractiveAdManager.failLoads) {
                listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
            } else {
                ready = true;
                listener.onInneractiveSuccessfulAdRequest(this);
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public InneractiveUnitController getSelectedUnitController() {
        return controllers.isEmpty() ? null : controllers.get(0);
    }

    void consume() {
        ready = false;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }
}
