package com.cydelor.ai.image2video

/** Marks a parameter that holds the user level sent with a job (0 free, above 0 paid levels). */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class ImUserLevel
