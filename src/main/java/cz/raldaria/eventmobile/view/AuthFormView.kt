/*
 * Login form view that inflates its layout into itself and restyles the email and password fields
 * as they change text or gain and lose focus. The constructor reads the colored attribute before
 * setUpViews runs, because the field colors and logo tint depend on it. Each RxBinding stream is
 * bound to the view's lifecycle and handled on the main thread. Hosts read the fields through
 * getData, prefill the email with setEmail, and call validateFields, which shows inline errors.
 * After disablePassword, the password check is skipped.
 */
package cz.raldaria.eventmobile.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.jakewharton.rxbinding3.view.focusChanges
import com.jakewharton.rxbinding3.widget.textChanges
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import cz.raldaria.eventmobile.adapter.voucher.hide
import cz.raldaria.eventmobile.adapter.voucher.isDnyMarianne
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.server.model.user.UserInfoModel

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.regex.Pattern


import kotlinx.android.synthetic.main.auth_form.view.*

class AuthFormView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    // Holds the inflated layout. Because inflate attaches to this view as root, it returns this
    // view itself, so the synthetic lookups below resolve against the form.
    var wrapper: View? = null

    // When false, validateFields skips the empty-password check. Only disablePassword sets it to
    // false.
    var passwordEnabled: Boolean = true

    val terms: UserInfoModel.UserInfoTerms = UserInfoModel.UserInfoTerms()

    // Picks the color scheme: white fields with inactive-main hints when true, primary color
    // otherwise. It also gates the white logo tint.
    private var colored: Boolean = false

    init {
        context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.AuthFormView,
                0, 0
        ).apply {
            // It defaults to true when the attribute is absent from the XML.
            colored = getBoolean(R.styleable.AuthFormView_colored, true)
            // A TypedArray must be recycled once its values are read.
            recycle()
        }

        setUpViews(context)
    }

    private fun setUpViews(context: Context) {
        wrapper = LayoutInflater.from(context).inflate(R.layout.auth_form, this)

        // The logo is tinted only when both the isDnyMarianne check and the colored flag hold.
        if (isDnyMarianne() && colored) {
            val color = ContextCompat.getColor(context, R.color.white)
            wrapper!!.logo.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }

        // The hint is cleared as soon as the field has text and restored when it is emptied again.
        wrapper!!.emailEditText.textChanges()
                .bindToLifecycle(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    wrapper!!.emailLayout.hint = if (it.isEmpty()) context.getString(R.string.prompt_email) else ""
                }, { it.printStackTrace() })

        wrapper!!.passwordEditText.textChanges()
                .bindToLifecycle(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    wrapper!!.passwordLayout.hint = if (it.isEmpty()) context.getString(R.string.prompt_password_login) else ""
                }, { it.printStackTrace() })

        // Example: when colored is true, a focused field is white and an unfocused one uses
        // colorInactiveMain. When colored is false, both states use colorPrimary, so focus does
        // not change the color.
        val fieldColor = if (!colored) R.color.colorPrimary else R.color.white
        val hintColor = if (colored) R.color.colorInactiveMain else R.color.colorPrimary

        val selectedFieldColor = resources.getColor(fieldColor)
        val inactiveFieldColor = resources.getColor(hintColor)

        wrapper!!.emailEditText.focusChanges()
                .bindToLifecycle(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    if (wrapper != null) {
                        val color = if (it) selectedFieldColor else inactiveFieldColor
                        wrapper!!.emailEditText.setTextColor(color)
                        wrapper!!.emailIcon.setColorFilter(color)
                        // A focused field shows no hint. An unfocused field shows the hint only if
                        // it is still empty.
                        wrapper!!.emailLayout.hint =
                                if (it) "" else if (wrapper!!.emailEditText.text.isNullOrEmpty()) context.getString(R.string.prompt_email) else ""
                    }
                }, { it.printStackTrace() })

        wrapper!!.passwordEditText.focusChanges()
                .bindToLifecycle(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    if (wrapper != null) {
                        val color = if (it) selectedFieldColor else inactiveFieldColor
                        wrapper!!.passwordEditText.setTextColor(color)
                        wrapper!!.passwordIcon.setColorFilter(color)
                        wrapper!!.passwordLayout.hint =
                                if (it) "" else if (wrapper!!.passwordEditText.text.isNullOrEmpty()) context.getString(R.string.prompt_password_login) else ""
                        // The visibility toggle icon follows the same focus color as the text and
                        // icon.
                        wrapper!!.passwordLayout.setPasswordVisibilityToggleTintList(ColorStateList.valueOf(color))
                    }
                }, { it.printStackTrace() })

        if (isDnyMarianne()) {
            // The logo resource is chosen by AppData.isCzech.
            wrapper!!.logo.setImageResource(if (AppData.isCzech()) R.drawable.ic_logo else R.drawable.ic_logo_sk)
        }
    }

    // getData still returns the password field's text after this call, which may be empty.
    fun disablePassword() {
        // Remove password view
        passwordEnabled = false
        wrapper!!.passwordWrapper.hide(false)
    }

    // The first value of the pair is the email and the second is the password, both as currently
    // typed.
    fun getData() = Pair<String, String>(
            wrapper!!.emailEditText.text.toString(),
            wrapper!!.passwordEditText.text.toString()
    )

    fun setEmail(email: String) {
        wrapper!!.emailEditText.setText(email)
        // The hint is cleared here because the field now holds text.
        wrapper!!.emailLayout.hint = ""
    }

    // Returns true when any check failed, meaning the attempt should be cancelled. Callers should
    // proceed only on false.
    fun validateFields(): Boolean {
        // Reset errors.
        var focusView: View? = null

        wrapper!!.emailEditText.error = null
        wrapper!!.passwordEditText.error = null
        wrapper!!.emailLayout.isErrorEnabled = false
        wrapper!!.passwordLayout.isErrorEnabled = false
        // Icon margins are reset before validation so that offsets from an earlier failed
        // attempt are cleared.
        wrapper!!.emailIcon.layoutParams = (wrapper!!.emailIcon.layoutParams as LayoutParams).also {
            it.topMargin = 0
            it.bottomMargin = 0
        }
        wrapper!!.passwordIcon.layoutParams = (wrapper!!.passwordIcon.layoutParams as LayoutParams).also {
            it.bottomMargin = 0
        }


        // Store values at the time of the login attempt.
        val email = wrapper!!.emailEditText.text.toString()
        val password = wrapper!!.passwordEditText.text.toString()

        var cancel = false

        // Check for a valid email address.
        val pattern = Pattern.compile("^(.+)@(.+)$")
        if (!pattern.matcher(email).matches() || email.isEmpty()) {
            wrapper!!.emailLayout.isErrorEnabled = true
            if (email.isEmpty()) {
                wrapper!!.emailLayout.error = context.getString(R.string.error_field_required)
            } else {
                wrapper!!.emailLayout.error = context.getString(R.string.error_validation_email)
            }
            wrapper!!.emailIcon.layoutParams = (wrapper!!.emailIcon.layoutParams as LayoutParams).also {
                // The negative top margin lifts the email icon by the correction dimension while
                // the error text is shown.
                it.topMargin = -context.resources.getDimensionPixelSize(R.dimen.auth_form_icon2_error_correction)
            }
            focusView = wrapper!!.emailEditText
            cancel = true
        }

        // remove password check if password is hidden
        if (passwordEnabled && password.isEmpty()) {
            // This assignment comes after the email check, so when both fields fail the password
            // field takes focus.
            focusView = wrapper!!.passwordEditText
            wrapper!!.passwordLayout.isErrorEnabled = false
            wrapper!!.passwordLayout.error = context.getString(R.string.error_field_required)
            wrapper!!.passwordIcon.layoutParams = (wrapper!!.passwordIcon.layoutParams as LayoutParams).also {
                // The password icon gets a bottom margin of the same correction dimension while
                // its error is shown.
                it.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.auth_form_icon2_error_correction)
            }
            cancel = true
        }

        // focusView is set in every branch that sets cancel, so it is non-null here.
        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView!!.requestFocus()
        }

        return cancel
    }
}
