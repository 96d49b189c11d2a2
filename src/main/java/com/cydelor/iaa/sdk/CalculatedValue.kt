package com.cydelor.iaa.sdk

/**
 * A number summed from event parameters for a secondary condition: integral when the condition's
 * paramFormat is "int" (or "integer", "long"), decimal otherwise. Texts that are no number are
 * skipped.
 */
class CalculatedValue private constructor(private val integral: Boolean, var sum: Double) {

    fun add(value: String) {
        value.trim().toDoubleOrNull()?.let { sum += if (integral) it.toLong().toDouble() else it }
    }

    fun setValue(value: String) {
        value.trim().toDoubleOrNull()?.let { sum = if (integral) it.toLong().toDouble() else it }
    }

    fun divide(count: Int) = CalculatedValue(false, sum / count)

    fun isGreaterThan(value: Double) = sum > value
    fun isLessThan(value: Double) = sum < value
    fun isEqualTo(value: Double) = Math.abs(sum - value) < 1e-9

    override fun toString() = sum.toString()

    companion object {
        @JvmStatic fun of(count: Int) = CalculatedValue(true, count.toDouble())
        @JvmStatic fun of(value: Float) = CalculatedValue(false, value.toDouble())
        @JvmStatic fun of(paramFormat: String) =
            CalculatedValue(paramFormat.lowercase() in listOf("int", "integer", "long"), 0.0)
    }
}
