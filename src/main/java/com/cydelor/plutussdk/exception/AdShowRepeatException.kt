package com.cydelor.plutussdk.exception

/**
 * repeat show ad exception
 */
class AdShowRepeatException : Exception()
