package com.cydelor.ai.photo

/** One result url of an AI photo job; detect marks a detection image; savePath is set once it is downloaded. */
data class UrlData(val url: String, val detect: Boolean, var savePath: String)
