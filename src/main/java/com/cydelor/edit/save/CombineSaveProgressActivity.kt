package com.cydelor.edit.save

/**
 * Save progress page (/edit/combinesaveprogress): the save page of the video template editor under
 * its other route, exporting what the editor handed over and opening the share page.
 */
class CombineSaveProgressActivity : CombineSaveResActivity() {
    override fun getPagePath(): String = "/edit/combinesaveprogress"
}
