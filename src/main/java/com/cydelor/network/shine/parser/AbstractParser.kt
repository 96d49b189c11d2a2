/*
 * Base for parsers, sharing one lazily created Gson per instance.
 */
package com.cydelor.network.shine.parser

import com.google.gson.Gson

abstract class AbstractParser : IParser {
    protected val gson: Gson by lazy { Gson() }
}
