/*
 * Enum of the four HTTP request verbs: GET, POST, PUT and DELETE.
 */
package com.cydelor.network.shine.config

enum class RequestMethod {
    GET, POST, PUT, DELETE
}
