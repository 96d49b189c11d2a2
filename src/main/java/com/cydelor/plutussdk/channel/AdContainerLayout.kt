/*
 * A plain RelativeLayout subclass that adds nothing beyond its constructor.
 */
package com.cydelor.plutussdk.channel

import android.content.Context
import android.widget.RelativeLayout

class AdContainerLayout(
    context: Context
) : RelativeLayout(context)
