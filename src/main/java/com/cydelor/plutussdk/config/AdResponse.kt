package com.cydelor.plutussdk.config

/**
 * One read of the ad config from a source: code 200 and the document, or the failure code
 * (-200 when the request did not get through, the HTTP status otherwise, 404 for a missing file).
 */
class AdResponse(private val code: Int, private val content: String) {
    fun getCode() = code
    fun getContent() = content
    fun getRawData() = content
    fun isValid() = code == 200 && content.isNotBlank()
}
