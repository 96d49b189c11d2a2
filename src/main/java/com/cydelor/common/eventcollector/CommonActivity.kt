package com.cydelor.common.eventcollector

import androidx.appcompat.app.AppCompatActivity

/** The base screen of the event collector's activities. */
open class CommonActivity : AppCompatActivity()
