package app.ads

import android.app.Activity

object AdDialogHolder {
    var dialog: ShadowAdDialog? = null
        private set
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
