package app.ads

import android.app.Activity

object AdDialogHolder {
    /** The shadow ad dialog last shown; ShadowAdDialog sets it on show and clears it on dismiss. */
    var dialog: ShadowAdDialog? = null
        internal set
    private var activity: Activity? = null

    /**
     * Also drops the Activity reference, so none is kept after dismissal.
     */
    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
        activity = null
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }
}
