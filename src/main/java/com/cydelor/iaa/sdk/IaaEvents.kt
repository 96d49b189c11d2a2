package com.cydelor.iaa.sdk

import com.cydelor.iaa.sdk.database.EventDao
import com.cydelor.iaa.sdk.database.IaaDataBase

/** The recorded events of the auto IAA rules. */
internal fun getEventDao(): EventDao = IaaDataBase.getDatabase().eventDao

/** Parsed event params by their raw JSON text (SecondaryCondition.toMap). */
internal val eventMapCache = HashMap<String, Any>()
