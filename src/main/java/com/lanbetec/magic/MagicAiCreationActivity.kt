/*
 * Lets the user pick a gender and a skin value, then opens the style screen with both choices.
 * Both choices are saved in KeyValueStore so the screen reopens with them. onCreate restores the
 * saved gender and the saved skin adapter index, maps that index through skinOrder, then wires the
 * gender views, the horizontal skin list and the buttons. Each gender click goes through
 * updateGenderSelection, which moves the selected state and saves the gender, and then sets
 * whether the skin list is editable. onContinueClicked logs both choices and routes to
 * /gallery/magicstyle with them as int extras.
 */
package com.lanbetec.magic

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.KeyValueStore
import com.cydelor.base.RouterHelper
import com.cydelor.base.manager.AppState
import com.cydelor.base.util.navigationOptional
import ads.AdManager
import immersion.ImmersionCallback
import category.CategoryUtils
import analytics.Analytics
import databinding.MagicAiCreationBinding

class MagicAiCreationActivity : BaseEditActivity(), ImmersionCallback {
    private val binding by lazy {
        MagicAiCreationBinding.inflate(layoutInflater)
    }

    /**
     * The gender view now marked as selected; it is cleared before the next one is marked, so only
     * one of the three shows as selected.
     */
    private var selectedView: ConstraintLayout? = null
    /**
     * Gender code: 0 female, 1 male, 2 other; it stays -1 until onCreate loads the saved value.
     */
    private var selectedGender = -1
    /**
     * Holds a value taken from skinOrder, not an adapter index; -1 blocks Continue until a value
     * is set.
     */
    private var selectedSkin = -1
    private val skinAdapter = SkinAdapter()

    // Skin values in display order; the saved adapter index maps into this list.
    private val skinOrder = listOf(0, 1, 2, 4, 5, 3)

    private fun onFemaleClicked(view: View) {
        selectedGender = 0
        updateGenderSelection()
        // Only male (1) leaves the skin list editable; female and other make it not editable.
        skinAdapter.setEditable(selectedGender == 1)
    }

    private fun onMaleClicked(view: View) {
        selectedGender = 1
        updateGenderSelection()
        skinAdapter.setEditable(selectedGender == 1)
    }

    private fun onOtherGenderClicked(view: View) {
        selectedGender = 2
        updateGenderSelection()
        skinAdapter.setEditable(selectedGender == 1)
    }

    private fun onContinueClicked(view: View) {
        // Continue does nothing until both a skin and a gender are set.
        if (selectedSkin < 0 || selectedGender < 0) {
            return
        }
        Analytics.track(
            "roop_gender_continue",
            mapOf(
                "gender" to when (selectedGender) {
                    0 -> "female"
                    1 -> "male"
                    else -> "other"
                },
                "color" to when (selectedSkin) {
                    1 -> "black"
                    2 -> "yellow"
                    3 -> "white"
                    4 -> "latin"
                    5 -> "indian"
                    else -> "default"
                }
            )
        )

        RouterHelper.getInstance()
            .build("/gallery/magicstyle")
            .withInt("intent_magic_style_skin", selectedSkin)
            .withInt("intent_magic_style_gender", selectedGender)
            .navigationOptional(this)
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    private fun updateGenderSelection() {
        selectedView?.isSelected = false
        // An unknown gender keeps the previous view, so that view is simply marked selected again.
        selectedView = when (selectedGender) {
            0 -> binding.genderFemale
            1 -> binding.genderMale
            2 -> binding.genderOther
            else -> selectedView
        }
        selectedView?.isSelected = true
        // Runs on every call, including the restore in onCreate, so the stored gender always
        // matches the current one.
        KeyValueStore.getInstance()
            .putInt(this, "key_save_roop_gender", selectedGender)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AppState.lastIndex = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        val notchHeight = statusBarHeightNotch
        // The layout height is set only when no status bar height is cached or the cached one
        // differs from this screen's.
        if (CategoryUtils.cachedStatusBarHeight == null
            || notchHeight != CategoryUtils.cachedStatusBarHeight
        ) {
            binding.statusBar.layoutParams.height = statusBarHeightNotch
        }
        // Falls back to 0 (female) when nothing is stored.
        selectedGender = KeyValueStore.getInstance()
            .getInt(this, "key_save_roop_gender", 0)
        updateGenderSelection()
        val savedSkin = KeyValueStore.getInstance()
            .getInt(this, "key_save_roop_skin", 0)
        // The stored value is an adapter index; for example, index 3 gives skin 4 and index 5
        // gives skin 3.
        selectedSkin = skinOrder[savedSkin]
        binding.genderFemale.setOnClickListener { onFemaleClicked(it) }
        binding.genderMale.setOnClickListener { onMaleClicked(it) }
        binding.genderOther.setOnClickListener { onOtherGenderClicked(it) }

        binding.skinList.apply {
            layoutManager = LinearLayoutManager(context)
                .apply {
                    orientation = LinearLayoutManager.HORIZONTAL
                }
            // Keeps the skin value in selectedSkin but saves the adapter's selectedIndex, which
            // the next onCreate maps back through skinOrder.
            skinAdapter.onSkinSelected = {
                selectedSkin = it
                KeyValueStore.getInstance()
                    .putInt(
                        this@MagicAiCreationActivity,
                        "key_save_roop_skin",
                        skinAdapter.selectedIndex
                    )
            }
            skinAdapter.submitList(skinOrder)
            skinAdapter.createItemDecoration()?.let {
                addItemDecoration(it)
            }
            adapter = skinAdapter
            // Scrolls the list so the restored selection is in view.
            scrollToPosition(skinAdapter.selectedIndex)
        }

        // Applies the editable rule to the restored gender, because updateGenderSelection does
        // not.
        skinAdapter.setEditable(selectedGender == 1)

        binding.btnContinue.setOnClickListener { onContinueClicked(it) }

        binding.btnBack.setOnClickListener { onBackClicked(it) }

        // Starts loading the ad with id "17" only when the config flag check returns false and
        // that ad is not ready yet.
        if (!AppConfigCache.checkFlag(false)
            && !AdManager.isReady("17")
        ) {
            AdManager.load("17", null)
        }
    }

    override fun onPause() {
        // Sets AppState.premium before the base class pauses.
        AppState.premium = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Both show events are logged on every resume.
        Analytics.track("roop_gender_show")
        Analytics.track("roop_style_show")
    }

    override fun getRoute(): String {
        return "/gallery/magiccreation"
    }
}
