/*
 * Empty open AndroidViewModel that is also a LifecycleObserver; MagicStyleResViewModel extends it.
 */
package com.lanbetec.magic

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver

open class MagicBaseViewModel(application: Application) : AndroidViewModel(application),LifecycleObserver {
}
