package com.cydelor.base.view

import android.app.Dialog
import android.content.Context
import com.cydelor.base.StyleRes

/** A dialog of the app's full-screen transparent theme that shows its content centred. */
open class PopupDialog(context: Context) : Dialog(context, StyleRes.dialogTheme)
