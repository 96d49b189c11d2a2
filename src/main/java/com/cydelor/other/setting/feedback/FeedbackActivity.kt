/*
 * Runs a feedback screen where the user types content, enters a contact e-mail and may attach
 * picked images. Text watchers and image results call updateSubmitButton to keep the submit
 * button's enabled state current. The pick button goes through the storage permission request to
 * the system picker, and onActivityResult adds the returned URI to photoSelector. A submit click
 * checks content and isValidEmail, then submitFeedback saves a FeedbackRecord through RecordStore
 * and shows a loading dialog that a delayed dismissSuccess closes. The view fields, photoSelector
 * and messageToaster are filled in onCreate and later read with !!, so the other methods depend on
 * onCreate having finished.
 */
package com.cydelor.other.setting.feedback

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import baseres.R as BaseR
import category.CategoryUtils
import com.airbnb.lottie.LottieAnimationView
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.FullscreenHelper
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.KeyboardUtils
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.common.utils.StoragePermissionHelper
import feedbackstore.RecordStore
import otherres.R
import toast.ToastUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

class FeedbackActivity : BaseEditActivity(), View.OnClickListener {

    /**
     * A named companion object, so callers write EmailValidator.isValidEmail. The pattern is
     * compiled again on every call.
     */
    companion object EmailValidator {

        // Checks whether the given text is a well-formed e-mail address
        fun isValidEmail(string: String?): Boolean {
            // A null contact counts as invalid rather than throwing.
            if (string == null) return false
            val regExpressionStr =
                "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"
            val pattern: Pattern = Pattern.compile(regExpressionStr)
            val matcher: Matcher = pattern.matcher(string)
            return matcher.matches()
        }
    }

    private val logTag = "FeedbackActivity"
    /**
     * Resolved once on first access and cached, including a null result. It must therefore first
     * be read after initViews has created loadingDialog.
     */
    private val lottieLazy by lazy {
        loadingDialog?.findViewById<LottieAnimationView>(BaseR.id.loading_animation)
    }

    private var backButton: ImageView? = null
    private var contentInput: EditText? = null
    private var clearButton: ImageView? = null
    private var contactInput: EditText? = null
    private var inputUnderline: View? = null
    private var pickImageButton: TextView? = null
    private var photoSelector: PhotoSelector? = null //图片选择器
    /**
     * Its enabled state is recomputed by updateSubmitButton after every text change and every
     * added image.
     */
    private var submitView: TextView? = null
    private var loadingDialog: Dialog? = null
    /**
     * Created the first time a submit is rejected, then reused for later rejections.
     */
    private var tipDialog: Dialog? = null
    private var privacyView: TextView? = null
    private var messageToaster: MessageToaster? = null //Toast
    /**
     * Stays null if the FeedbackRecord constructor throws in onCreate, and every use checks for
     * null first.
     */
    private var feedbackRecord: FeedbackRecord? = null //反馈存储

    private fun getLoadingAnimation(): LottieAnimationView? {
        return lottieLazy
    }

    /**
     * Builds the reject dialog at 78% of the display width; on a 1080 px display, 1080 × 0.78 =
     * 842.4 truncates to 842 px. The confirm button only closes the dialog.
     */
    private fun createTipDialog(activity: Activity): Dialog {
        val dialog = Dialog(activity, R.style.TransparentDialog)
        dialog.setContentView(R.layout.dialog_feedback_tip)
        val defaultDisplay = activity.windowManager.defaultDisplay
        val lpDialog = dialog.findViewById<View>(R.id.dialog_root).layoutParams
        lpDialog.width = (defaultDisplay.width * 0.78).toInt()
        val hintView = dialog.findViewById<TextView>(R.id.dialog_message)
        hintView.setText(R.string.feedback_tip_message)
        val okView = dialog.findViewById<TextView>(R.id.dialog_confirm)
        okView.setText(R.string.feedback_tip_ok)
        okView.setOnClickListener { v -> dismissDialog(dialog, v) }
        return dialog
    }

    /**
     * Dismisses only while the dialog is showing, and any exception from dismiss is printed and
     * swallowed.
     */
    private fun dismissDialog(dialog: Dialog, v: View) {
        if (dialog.isShowing) {
            try {
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Must run after setContentView, since every lookup here uses findViewById. The text watchers
     * call updateSubmitButton, which dereferences photoSelector, and onCreate assigns
     * photoSelector only after this method returns.
     */
    private fun initViews() {
        // Set the height of the title bar to cope with statusBar/notch
        val titleView = findViewById<View>(R.id.title_bar)
        val notchHeight = statusBarHeightNotch
        val cacheNotchHeight = CategoryUtils.cachedNotchHeight
        // The title bar height is overridden only when no notch height is cached or the cached
        // value differs from the current one. For example, cached 80 and current 96 sets the
        // height to 96.
        if (cacheNotchHeight == null || notchHeight != cacheNotchHeight.toInt()) {
            val lpTitle = titleView.layoutParams
            lpTitle.height = statusBarHeightNotch
        }
        backButton = findViewById(R.id.back_button)
        backButton!!.setOnClickListener(this)

        // Edit text: content input and clear the button state
        contentInput = findViewById(R.id.content_input)
        // Focuses the content field and asks for the keyboard to be shown as soon as the screen
        // opens.
        focusInput(contentInput)
        clearButton = findViewById(R.id.clear_button)
        inputUnderline = findViewById(R.id.input_underline)
        contentInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence, i: Int, i1: Int, i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence, i: Int, i1: Int, i2: Int
            ) {
                // An empty field leaves the clear button unselected with the normal underline
                // color. Any text selects it and switches the underline to the active color.
                val len = charSequence.length
                if (len == 0) {
                    clearButton!!.isSelected = false
                    inputUnderline!!.setBackgroundColor(
                        resources.getColor(R.color.feedback_underline_normal)
                    )
                } else {
                    clearButton!!.isSelected = true
                    inputUnderline!!.setBackgroundColor(
                        resources.getColor(R.color.feedback_underline_active)
                    )
                }
                updateSubmitButton()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        // Edit text - Contact input
        contactInput = findViewById(R.id.contact_input)
        contactInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence, i: Int, i1: Int, i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence, i: Int, i1: Int, i2: Int
            ) {
                // Contact edits affect only whether the submit button is enabled.
                updateSubmitButton()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        // Photo picker
        pickImageButton = findViewById(R.id.pick_image_button)
        pickImageButton!!.setOnClickListener(this)

        // Submit button
        submitView = findViewById(R.id.submit_button)
        submitView!!.setOnClickListener(this)

        // Submit loading dialog
        loadingDialog = Dialog(this, R.style.TransparentDialog)
        loadingDialog!!.setContentView(R.layout.dialog_feedback_loading)
        privacyView = findViewById(R.id.privacy_text)
        val fulltext = resources.getString(R.string.feedback_privacy_policy_redline)
        // Masking with 0xFFFFFF drops the alpha byte, so a color of 0xFF3366CC formats as
        // "#3366CC". Every "xxx" in the privacy text is then replaced with that value before the
        // HTML is rendered.
        val shinetext = String.format(
            "#%06X", 0xFFFFFF and resources.getColor(R.color.feedback_privacy_highlight)
        )
        val content = fulltext.replace("xxx", shinetext, false)
        privacyView!!.text = Html.fromHtml(content)
        privacyView!!.setOnClickListener(View.OnClickListener l@{ v ->
            // Prevent frequent clicks
            if (!ClickGuard.canClick()) {
                return@l
            }
            val title = resources.getString(R.string.about_privacy)
            // Opens the in-app web page route with the privacy title and the policy address as
            // extras.
            val call = RouterHelper.get()
                .route("/other/web")
                .withString("text", title)
                .withString(
                    "http",
                    "https://res.example/aboutus/src/privacy.html"
                )
            ARouterHelper.navigateOptional(call, this@FeedbackActivity, false, false)
        })
    }

    /**
     * Throws if editText is null. The soft-input mode set here keeps the keyboard visible when the
     * window gains focus.
     */
    fun focusInput(editText: EditText?) {
        editText!!.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
    }

    /**
     * On ACTION_DOWN outside the focused EditText's global visible rectangle, turning focusable
     * off drops the field's focus, and the keyboard is hidden. Touch-mode focus is then re-enabled
     * so a later tap can focus the field again. The event is always passed on to the default
     * dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v != null && v is EditText) {
                val outRect: Rect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.isFocusable = false
                    v.isFocusableInTouchMode = true
                    val imm =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Notch screens and deep status bars use the variant that accounts for the status bar; other
     * screens keep the base behaviour.
     */
    override fun fullscreenDefaultShowState() {
        if (FullscreenHelper.isNotchScreen() || FullscreenHelper.isDeepStatusBar()) {
            fullscreenImplyShowStateWithDeepStatus()
        } else {
            super.fullscreenDefaultShowState()
        }
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.back_button) {
            // Exit the page
            finish()
        } else if (id == R.id.pick_image_button) {
            // Without storage permission this asks for it (request code 10) instead of opening the
            // picker; onRequestPermissionsResult opens it once granted. A toast appears only when a
            // rationale should be shown.
            if (!StoragePermissionHelper.hasStoragePermission(this@FeedbackActivity)) {
                val hasPermissionDismiss =
                    StoragePermissionHelper.shouldShowRationale(this@FeedbackActivity)
                if (hasPermissionDismiss) {
                    ToastUtils.show(this, this.getString(R.string.storage_permission_denied))
                }
                StoragePermissionHelper.requestPermission(this@FeedbackActivity, 10)
                return
            }

            // Select photo button
            openImagePicker()
        } else if (id == R.id.submit_button) {
            val contentValue = contentInput!!.text.toString()
            // Submission needs non-empty content and a contact that passes isValidEmail. Otherwise
            // the tip dialog is shown, created once and reused.
            val emailBoolean = EmailValidator.isValidEmail(contactInput!!.text.toString())
            // Submit feedback
            if (!TextUtils.isEmpty(contentValue) && emailBoolean) {
                submitFeedback()
            } else {
                // Open the tip dialog
                if (tipDialog == null) {
                    tipDialog = createTipDialog(this)
                }
                tipDialog!!.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards the lifecycle to the record only when it was created, so the record pauses and
        // resumes with the activity.
        if (feedbackRecord != null) {
            feedbackRecord?.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (feedbackRecord != null) {
            feedbackRecord?.pause()
        }
    }

    /**
     * The soft-input mode is changed first. Without a network only a toast is shown and nothing is
     * saved. A contact that is empty, or empty after trimming characters up to the space character
     * (for example "   "), shows a message and stops before anything is saved.
     */
    private fun submitFeedback() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION)
        if (NetworkUtils.isNetworkAvailable(
                applicationContext
            )
        ) {
            if (TextUtils.isEmpty(contactInput!!.text)
                || TextUtils.isEmpty(contactInput!!.text.toString().trim { it <= ' ' })
            ) {
                messageToaster!!.show(resources.getString(R.string.feedback_content_empty))
                return
            }

            // Update locally saved data
            if (feedbackRecord != null) {
                // Content, contact and the selected images are copied into the record before
                // RecordStore writes it.
                feedbackRecord?.setContent(contentInput!!.text.toString())
                feedbackRecord?.setContact(contactInput!!.text.toString())
                feedbackRecord?.setImages(photoSelector!!.selectedImages())
                RecordStore.save(applicationContext, feedbackRecord)
            }
            loadingDialog!!.show()
            // Throws if the loading layout has no animation view, because lottieLazy would be
            // null.
            getLoadingAnimation()!!.playAnimation()

            // Dismiss the loading dialog and show the result after 3 seconds
            getMHandler()?.postDelayed({ dismissSuccess(this) }, 3000)
        } else {
            ToastUtils.show(this, this.getString(R.string.network_unavailable))
        }
    }

    /**
     * The delayed call can run after the activity starts finishing. In that case the dialog and
     * message are left alone, and onDestroy handles the dialog.
     */
    private fun dismissSuccess(activity: FeedbackActivity) {
        if (!activity.isFinishing) {
            activity.loadingDialog!!.dismiss()
            activity.getLoadingAnimation()!!.cancelAnimation()
            activity.messageToaster!!.show(activity.resources.getString(R.string.feedback_submit_success))
        }
    }

    /**
     * Request code 100 must match the check in onActivityResult. When no app handles ACTION_PICK,
     * the exception is printed and nothing opens. An unavailable selector shows a message instead.
     */
    private fun openImagePicker() {
        if (photoSelector!!.isAvailable) {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            try {
                startActivityForResult(intent, 100)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        } else {
            messageToaster!!.show(resources.getString(R.string.feedback_image_unavailable))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only picker results are handled. A result without data or without a URI adds nothing,
        // and a new image can enable the submit button.
        if (requestCode == 100) {
            if (data != null) {
                val selectedImage = data.data
                if (selectedImage != null) {
                    photoSelector!!.addImage(selectedImage)
                    updateSubmitButton()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The picker opens only when the first result is granted. An empty grantResults array, as
        // when the request is interrupted, does nothing.
        if (requestCode == 10 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openImagePicker()
        }
    }

    /**
     * Enabled when any of the three holds: at least one image, any content text, or any contact
     * text. For example, an empty content field with contact "a" still enables it, and the onClick
     * checks then decide whether to submit.
     */
    private fun updateSubmitButton() {
        val enabled =
            photoSelector!!.images().size > 0 || !TextUtils.isEmpty(contentInput!!.text) || !TextUtils.isEmpty(
                contactInput!!.text
            )
        submitView!!.isEnabled = enabled
    }

    /**
     * Closes a still-showing loading dialog and stops its animation before the window goes away,
     * covering a finish within the 3-second delay.
     */
    override fun onDestroy() {
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
                getLoadingAnimation()!!.cancelAnimation()
            }
        }
        super.onDestroy()
    }

    /**
     * A showing toaster message is closed on the first back press instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (messageToaster!!.dismissIfShowing()) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_feedback)
        initViews()
        // Both helpers share the activity's handler, which submitFeedback also uses for its
        // delayed dismissal.
        photoSelector = PhotoSelector(this, getMHandler())
        messageToaster = MessageToaster(this, getMHandler())
        try {
            // A failure here is printed and leaves feedbackRecord null, so feedback is then
            // submitted without being saved locally.
            feedbackRecord = FeedbackRecord(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Only below API 23, the immersive status bar is reapplied each time the keyboard appears.
        if (Build.VERSION.SDK_INT < 23) {
            KeyboardUtils.addListener(this, object : KeyboardUtils.KeyboardListener {
                override fun onKeyboardShown(height: Int) {
                    setImmersionStatusBar()
                }

                override fun onKeyboardHidden(height: Int) {}
            })
        }
    }
}
