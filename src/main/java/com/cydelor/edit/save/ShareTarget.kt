/*
 * Value holder for one share destination: priority, app name and package names.
 */
package com.cydelor.edit.save

class ShareTarget(val priority: Int, val appName: String, val packageName: List<String>)
