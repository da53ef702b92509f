/*
 * A terms-and-conditions block with two tappable check buttons, one for general terms and one for
 * personal-data terms. The init block first reads color, withTitle and withDescription from XML
 * attributes and only then inflates the layout, because setUpViews applies these values once, to
 * visibility and tints. Each check's click handler flips its field in terms between null and an
 * ISO 8601 timestamp of the tap, and swaps the icon to match. The terms object is public, so
 * acceptance can be read from outside this view.
 */
package cz.raldaria.eventmobile.view

import android.content.Context
import android.graphics.PorterDuff
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import cz.raldaria.eventmobile.apetitpiknik.R.styleable
import cz.raldaria.eventmobile.adapter.voucher.toggle
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.extension.toISO8601
import cz.raldaria.eventmobile.server.model.user.UserInfoModel
import java.util.Date

class TermsAndConditionsView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    var view: View? = null

    private val termsLegend: TextView? by lazy {
        view?.findViewById<View>(R.id.personalDataTextView) as? TextView
    }

    private val termsTitle: TextView? by lazy {
        view?.findViewById<View>(R.id.termsTitle) as? TextView
    }

    private val termsDescription: TextView? by lazy {
        view?.findViewById<View>(R.id.termsDescription) as? TextView
    }

    /**
     * A non-null general or personal field means that term was accepted at that timestamp. Only
     * the click handlers keep the icons in step with it, so assigning fields directly does not
     * update the check images.
     */
    val terms = UserInfoModel.UserInfoTerms()

    private val personalText: TextView? by lazy {
        view?.findViewById<View>(R.id.personalTermsTextView) as? TextView
    }
    val personalCheck: ImageButton? by lazy {
        view?.findViewById<View>(R.id.personalTermsCheck) as? ImageButton
    }

    private val generalText: TextView? by lazy {
        view?.findViewById<View>(R.id.generalTermsTextView) as? TextView
    }
    val generalCheck: ImageButton? by lazy {
        view?.findViewById<View>(R.id.generalTermsCheck) as? ImageButton
    }

    /**
     * Overwritten in init, defaulting to R.color.white when the attribute is absent; later changes
     * do not re-tint the views.
     */
    var color = 0

    var withTitle = true
    var withDescription = true

    init {
        // The TypedArray is recycled right after the three reads and must not be used afterwards.
        val attributes = context.theme.obtainStyledAttributes(attrs, styleable.TermsAndConditionsView, 0, 0)
        color = attributes.getColor(styleable.TermsAndConditionsView_color, ContextCompat.getColor(context, R.color.white))
        withTitle = attributes.getBoolean(styleable.TermsAndConditionsView_withTitle, true)
        withDescription = attributes.getBoolean(styleable.TermsAndConditionsView_withDescription, true)
        attributes.recycle()

        setUpViews(context)
    }

    private fun setUpViews(context: Context) {
        view = LayoutInflater.from(context).inflate(R.layout.terms_and_conditions, this)


        // Visibility is set once from the attributes; changing withTitle or withDescription later
        // has no effect.
        termsTitle?.toggle(withTitle, false)
        termsDescription?.toggle(withDescription, false)

        // Without a movement method, links in generalText render but do not respond to taps.
        generalText?.movementMethod = LinkMovementMethod.getInstance()

        // MULTIPLY scales each icon pixel by color, so the default white leaves the icon unchanged
        // and, for example, pure red keeps only the red channel.
        generalCheck?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        personalCheck?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)

        termsTitle?.setTextColor(color)
        termsDescription?.setTextColor(color)
        generalText?.setTextColor(color)
        generalText?.setLinkTextColor(color)

        personalText?.setTextColor(color)
        termsLegend?.setTextColor(color)


        // Accepted to unaccepted: the transparent icon is shown and the timestamp is cleared.
        // Otherwise the check icon is shown and the current time is stored.
        generalCheck?.setOnClickListener {
            val general = terms.general

            if (general != null) {
                generalCheck?.setImageResource(R.mipmap.check_transparent)
                terms.general = null
            } else {
                generalCheck?.setImageResource(R.mipmap.check)
                terms.general = Date().toISO8601()
            }
        }

        // Same toggle as the general check, applied to terms.personal.
        personalCheck?.setOnClickListener {
            val personal = terms.personal
            if (personal != null) {
                personalCheck?.setImageResource(R.mipmap.check_transparent)
                terms.personal = null
            } else {
                personalCheck?.setImageResource(R.mipmap.check)
                terms.personal = Date().toISO8601()
            }
        }
    }

}
