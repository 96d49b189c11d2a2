package com.cydelor.plutussdk.scene

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdUnit

/**
 * The loaded ads of one slot, best price first. An ad counts as ready while it is valid and not
 * yet shown; the pool holds up to cacheSize ready ads. current() is the ad handed out last.
 * autoUpdate tells banner slots whether to refresh (paused while the host page is paused).
 */
class UnitPool(private val context: AdContext, private var autoUpdate: Boolean) {
    private val units = ArrayList<AdUnit>()
    private var cacheSize = 1
    private var current: AdUnit? = null
    var lastRevenue = 0.0
        private set

    @Synchronized
    fun add(unit: AdUnit) {
        if (units.contains(unit)) return
        units.add(unit)
        units.sortByDescending { it.price }
        // the cheapest ready ads beyond the cache size are let go
        while (ready().size > cacheSize) {
            val worst = ready().last()
            units.remove(worst)
            worst.destroy()
        }
    }

    private fun ready() = units.filter { it.isValid() && it.status == AdUnit.Status.Idle }

    @Synchronized fun size(): Int = ready().size

    /** The best ready ad of the slot, without taking it out. */
    @Synchronized
    fun peek(slotId: Int): AdUnit? = ready().firstOrNull()

    /**
     * The ad with this unit id: the current ad while it is on screen, else the best ready one; it
     * becomes the current ad.
     */
    @Synchronized
    fun getUnit(unitId: String): AdUnit? {
        current?.takeIf { it.unitId == unitId && it.isShowing }?.let { return it }
        val unit = ready().firstOrNull { it.unitId == unitId }
        if (unit != null) current = unit
        return unit
    }

    @Synchronized fun current(): AdUnit? = current

    /** True when no ready ad is left; withClear first destroys the ads that are no longer valid. */
    @Synchronized
    fun isEmpty(withClear: Boolean): Boolean {
        if (withClear) {
            units.filter { !it.isValid() }.forEach { remove(it); destroy(it) }
        }
        return ready().isEmpty()
    }

    @Synchronized
    fun remove(unit: AdUnit) {
        units.remove(unit)
        if (current === unit) current = null
    }

    fun destroy(unit: AdUnit) = unit.destroy()

    fun setCacheSize(value: Int) {
        cacheSize = value.coerceAtLeast(1)
    }

    fun setAutoUpdate(value: Boolean) {
        autoUpdate = value
    }

    fun isAutoUpdate() = autoUpdate

    fun setLastRevenue(value: Double) {
        lastRevenue = value
    }

    /** Destroys every ad of the pool. */
    @Synchronized
    fun clear() {
        units.toList().forEach { it.destroy() }
        units.clear()
        current = null
    }
}
