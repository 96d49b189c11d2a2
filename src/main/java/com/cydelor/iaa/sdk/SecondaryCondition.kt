/*
 * Decides whether one secondary condition of a configuration holds, either by aggregating stored
 * event records or by checking a single record. The no-argument isSatisfied runs calculate, which
 * takes the event name from parent and queries the event DAO for records of that name. It then
 * counts, sums or averages a parameter pulled from each record's JSON params, and compares the
 * result with conditionValue using GT, EQ or LT. The overload taking an EventRecord applies the
 * same parameter checks to that one record without querying. Which branch runs depends on whether
 * eventNameParams and eventNameParamsValue are empty, and parent must be set before the aggregate
 * check or it yields a zero result.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep
import com.cydelor.common.utils.Logger
import com.cydelor.iaa.sdk.database.EventRecord
import org.json.JSONObject

/**
 * Configuration: secondary calc condition
 *
 */
@Keep
data class SecondaryCondition(
    val eventNameParams: String,
    val eventNameParamsValue: List<String>,
    val calculationMode: String,
    val condition: String,
    val conditionValue: Double,
    val paramFormat: String
) {
    /**
     * Supplies selectEventName to calculate; while it is null the aggregate path returns a zero
     * value without touching the DAO.
     */
    var parent: Condition? = null

    /**
     * Lower-cased copy of eventNameParamsValue, filled on first use by getLowerCaseParamsValue and
     * then reused.
     */
    private var lowerCaseParamsValue: List<String>? = null

    fun isSatisfied(): Boolean {
        val calculatedValue = calculate()
        Logger.d("AutoIaaV2Configuration", "The calculated result is: ${calculatedValue.sum}")
        // The operator is matched after upper-casing, so "gt" and "Gt" both select GT; any other
        // text logs a warning and gives false whatever the calculated value.
        return when (condition.uppercase()) {
            "GT" -> {
                Logger.d("AutoIaaV2Configuration", "GT, condition value: $conditionValue")
                calculatedValue.isGreaterThan(conditionValue)
            }
            "EQ" -> {
                Logger.d("AutoIaaV2Configuration", "EQ, condition value: $conditionValue")
                calculatedValue.isEqualTo(conditionValue)
            }
            "LT" -> {
                Logger.d("AutoIaaV2Configuration", "LT, condition value: $conditionValue")
                calculatedValue.isLessThan(conditionValue)
            }
            else -> {
                Logger.w("AutoIaaV2Configuration", "${condition.uppercase()}, unexpected!!!")
                false
            }
        }
    }

    /**
     * For normal secondary conditions
     */
    private fun calculate(): CalculatedValue {
        val selectEventName = parent?.selectEventName
        Logger.w("AutoIaaV2Configuration", "To calc! selected event=$selectEventName")

        //内置时机触发，没有有效的值非法。
        if (selectEventName.isNullOrEmpty()) {
            // A null parent or an empty event name ends the calculation here with a value built
            // from 0, so the comparison in isSatisfied runs against that instead of stored data.
            return CalculatedValue.of(0)
        }

        var count = 0
        // The mode is upper-cased before matching; an unknown mode, or a parameter layout that
        // none of the three checks accepts inside a known mode, drops out of this when to the
        // final 0.0F result.
        when (calculationMode.uppercase()) {
            "COUNT" -> {
                when {
                    onlyEventNameExists()
                    // handle count
                    -> {
                        // With no parameter filter, every stored record of the selected name
                        // counts, and the DAO does the counting.
                        count = getEventDao().countEvents(selectEventName)
                        Logger.d("AutoIaaV2Configuration", "COUNT, only name field exists! count = $count")
                        return CalculatedValue.of(count)
                    }
                    eventNameAndParamsExists()
                    // handle name/params
                    -> {
                        val events = getEventDao().queryEvents(selectEventName)
                        if (events.isNotEmpty()) {
                            for (event in events) {
                                event.matchParamValue(eventNameParams) {
                                    // This checks the parsed keys, so the event counts only if
                                    // its params hold the name as a key.
                                    count++
                                }
                            }
                        }
                        Logger.d("AutoIaaV2Configuration", "COUNT, name and params field exists! count = $count")
                        return CalculatedValue.of(count)
                    }
                    allParamsExists()
                    // handle name/param/value
                    -> {
                        val events = getEventDao().queryEvents(selectEventName)
                        if (events.isNotEmpty()) {
                            for (event in events) {
                                event.matchParamValue(eventNameParams) {
                                    // Value matching here ignores case, so a configured value
                                    // "Gold" counts an event whose param holds "gold".
                                    if (getLowerCaseParamsValue().contains(
                                            it.lowercase()
                                        )
                                    ) {
                                        count++
                                    }
                                }
                            }
                        }
                        Logger.d("AutoIaaV2Configuration", "COUNT, all field exists! count = $count")
                        return CalculatedValue.of(count)
                    }
                    else -> {}
                }
            }
            "SUM" -> {
                when {
                    onlyEventNameExists()
                    -> {
                        // SUM needs a parameter to add up, so a name-only configuration yields 0.
                        Logger.w("AutoIaaV2Configuration", "SUM, only name field exists! should NOT exists!")
                        return CalculatedValue.of(0)
                    }
                    eventNameAndParamsExists()
                    // handle name/params
                    -> {
                        // The accumulator starts from paramFormat, and each matching param string
                        // is passed to add, which decides how the text is read.
                        val calculatedValue = CalculatedValue.of(paramFormat)
                        val events = getEventDao().queryEvents(selectEventName)
                        if (events.isNotEmpty()) {
                            for (event in events) {
                                event.matchParamValue(eventNameParams) {
                                    calculatedValue.add(it)
                                }
                            }
                        }
                        Logger.d(
                            "AutoIaaV2Configuration",
                            "SUM, name and params field exists! sum = ${calculatedValue.sum}"
                        )
                        return calculatedValue
                    }
                    allParamsExists()
                    // handle name/param/value
                    -> {
                        val calculatedValue = CalculatedValue.of(paramFormat)
                        val events = getEventDao().queryEvents(selectEventName)
                        if (events.isNotEmpty()) {
                            for (event in events) {
                                event.matchParamValue(eventNameParams) {
                                    // Unlike the COUNT and TOUCH value checks, this contains is
                                    // case-sensitive, so only exact matches of the configured
                                    // strings are added.
                                    if (eventNameParamsValue.contains(it)) {
                                        calculatedValue.add(it)
                                    }
                                }
                            }
                        }
                        Logger.d("AutoIaaV2Configuration", "SUM, all field exists! sum = ${calculatedValue.sum}")
                        return calculatedValue
                    }
                    else -> {}
                }
            }
            "AVG" -> {
                when {
                    onlyEventNameExists()
                    -> {
                        Logger.w("AutoIaaV2Configuration", "AVG, only name field exists! should NOT exists!")
                        // A name-only AVG returns 1.0F rather than the 0 used by SUM.
                        return CalculatedValue.of(1.0F)
                    }
                    eventNameAndParamsExists()
                    // handle name/params
                    -> {
                        val calculatedValue = CalculatedValue.of(paramFormat)
                        val events = getEventDao().queryEvents(selectEventName)
                        if (events.isNotEmpty()) {
                            for (event in events) {
                                count++ //所有事件参与平均值计算
                                event.matchParamValue(eventNameParams) {
                                    calculatedValue.add(it)
                                }
                            }
                        }
                        Logger.d(
                            "AutoIaaV2Configuration",
                            "AVG, name and params field exists! sum = ${calculatedValue.sum}, count = $count"
                        )
                        // count stays 0 only when the query returned no records, and this guard
                        // keeps divide from receiving zero.
                        return if (count == 0) {
                            CalculatedValue.of(0.0F)
                        } else {
                            // count includes every queried record, even those without the param,
                            // so 4 records of which two carry 3 and 5 give a sum of 8 divided by
                            // 4.
                            calculatedValue.divide(count)
                        }
                    }
                    allParamsExists()
                    // handle name/param/value
                    -> {
                        val calculatedValue = CalculatedValue.of(paramFormat)
                        val events = getEventDao().queryEvents(selectEventName)
                        if (events.isNotEmpty()) {
                            for (event in events) {
                                // Records whose value is not in the list still raise count here,
                                // so filtering lowers the average instead of narrowing the
                                // divisor.
                                count++ //所有事件参与平均值计算
                                event.matchParamValue(eventNameParams) {
                                    if (eventNameParamsValue.contains(it)) {
                                        calculatedValue.add(it)
                                    }
                                }
                            }
                        }
                        Logger.d(
                            "AutoIaaV2Configuration",
                            "AVG, all field exists! sum = ${calculatedValue.sum}, count = $count"
                        )
                        return if (count == 0) {
                            CalculatedValue.of(0.0F)
                        } else {
                            calculatedValue.divide(count)
                        }
                    }
                    else -> {}
                }
            }
        }
        // Reached for an unrecognised calculationMode, or when eventNameParams is empty while
        // eventNameParamsValue is not, since none of the three layout checks accepts that pair.
        return CalculatedValue.of(0.0F)
    }

    /**
     * For TOUCH secondary condition only
     */
    fun isSatisfied(event: EventRecord): Boolean {
        // Judges a single record: a name-only configuration accepts it outright, a
        // params-without-values configuration compares that record's param value, and a values
        // list requires its param to equal one of the values, ignoring case.
        when {
            onlyEventNameExists() -> {
                Logger.w("AutoIaaV2Configuration", "TOUCH, only name field exists! Satisfied directly!")
                return true
            }
            eventNameAndParamsExists()
            // handle name/params
            -> {
                val calculatedValue = CalculatedValue.of(paramFormat)
                // setValue replaces rather than adds; if the record lacks the param or its JSON
                // does not parse, the callback never fires and the comparison uses the value as
                // created from paramFormat.
                event.matchParamValue(eventNameParams) {
                    calculatedValue.setValue(it)
                }
                return when (condition.uppercase()) {
                    "GT" -> {
                        Logger.d("AutoIaaV2Configuration", "TOUCH, GT, condition value: $conditionValue")
                        calculatedValue.isGreaterThan(conditionValue)
                    }
                    "EQ" -> {
                        Logger.d("AutoIaaV2Configuration", "TOUCH, EQ, condition value: $conditionValue")
                        calculatedValue.isEqualTo(conditionValue)
                    }
                    "LT" -> {
                        Logger.d("AutoIaaV2Configuration", "TOUCH, LT, condition value: $conditionValue")
                        calculatedValue.isLessThan(conditionValue)
                    }
                    else -> {
                        Logger.w("AutoIaaV2Configuration", "TOUCH, ${condition.uppercase()}, unexpected!!!")
                        false
                    }
                }
            }
            allParamsExists()
            // handle name/param/value
            -> {
                var satisfied = false
                // satisfied only becomes true when the param exists and its lower-cased text is in
                // the lower-cased list.
                event.matchParamValue(eventNameParams) {
                    if (getLowerCaseParamsValue().contains(it.lowercase())) {
                        satisfied = true
                    }
                }
                Logger.d("AutoIaaV2Configuration", "TOUCH, all field exists! satisfied = $satisfied")
                return satisfied
            }
            else -> return false
        }
    }

    /**
     * 没有设置任何参数
     */
    private fun onlyEventNameExists() =
        eventNameParams.isEmpty() && eventNameParamsValue.isEmpty()

    /**
     * 设置了param名称 但是未设置param值
     */
    private fun eventNameAndParamsExists() =
        eventNameParams.isNotEmpty() && eventNameParamsValue.isEmpty()

    /**
     * 设置了name 设置了param名称 且设置param值
     */
    private fun allParamsExists() =
        eventNameParams.isNotEmpty() && eventNameParamsValue.isNotEmpty()

    /**
     * Builds the list once; because eventNameParamsValue is a read-only val, the cached copy is
     * reused for every later call on this instance.
     */
    private fun getLowerCaseParamsValue(): List<String> {
        lowerCaseParamsValue?.let {
            return it
        }

        val list = arrayListOf<String>()
        eventNameParamsValue.forEach {
            list.add(it.lowercase())
        }
        lowerCaseParamsValue = list
        return list
    }

    /**
     * Hands the param's value to matchCallback at most once per record, and not at all when params
     * is null or empty, fails to parse, or has no such key.
     */
    private fun EventRecord.matchParamValue(eventParam: String, matchCallback: ((String) -> Unit)) {
        val paramString = this.params ?: return
        if (paramString.isEmpty()) {
            return
        }
        //提取params
        val paramMap = toMap(paramString)
        if (paramMap.isEmpty()) {
            //可能解析异常，忽略
            return
        }
        // The lookup key is lower-cased but the parsed keys are kept as written, so eventParam
        // "Level" finds only a JSON key spelled "level".
        val value = paramMap[eventParam.lowercase()]
        value?.let(matchCallback)
    }

    //数据量大的话，全局Cache map可能导致 内存问题。
    private fun toMap(paramList: String): Map<String, String> {
        // eventMapCache is keyed by the raw params string, so records with identical JSON text
        // share one parsed map.
        if (eventMapCache.containsKey(paramList)) {
            Logger.w("AutoIaaV2Configuration", "Event map cache take effect!")
            return eventMapCache[paramList] as Map<String, String>
        }

        val map: MutableMap<String, String> = LinkedHashMap()
        try {
            // JSONObject throws on malformed text before any key is read, so a failure leaves the
            // map empty and uncached, and matchParamValue treats the empty map as no match.
            val jsonObject = JSONObject(paramList)
            val keys = jsonObject.keys()
            var key: String
            while (keys.hasNext()) {
                key = keys.next()
                // optString gives every value as text, so numbers and nested objects reach the
                // callbacks in their string form.
                val value = jsonObject.optString(key)
                map[key] = value
            }
            // Only successful parses are stored, so malformed params are parsed again on each
            // lookup.
            eventMapCache[paramList] = map
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }
}
