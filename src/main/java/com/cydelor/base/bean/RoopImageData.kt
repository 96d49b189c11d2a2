package com.cydelor.base.bean

/** The face photos the magic AI style screens remember (newest first), stored as JSON. */
data class RoopImageData(var imagePaths: ArrayList<String>? = null)
