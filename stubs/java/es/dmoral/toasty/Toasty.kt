// Stand-in for the Toasty library (not served on Maven Central): each call returns a plain Toast with the text.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

/** Styled-toast helpers; here every kind is a plain [Toast], and [withIcon] draws no icon. */
object Toasty {
    const val LENGTH_SHORT = Toast.LENGTH_SHORT
    const val LENGTH_LONG = Toast.LENGTH_LONG

    /** A toast for an operation that succeeded. */
    fun success(context: Context, message: CharSequence, duration: Int = LENGTH_SHORT, withIcon: Boolean = true): Toast =
        Toast.makeText(context, message, duration)

    /** A toast for a failure. */
    fun error(context: Context, message: CharSequence, duration: Int = LENGTH_SHORT, withIcon: Boolean = true): Toast =
        Toast.makeText(context, message, duration)

    /** A neutral notice. */
    fun info(context: Context, message: CharSequence, duration: Int = LENGTH_SHORT, withIcon: Boolean = true): Toast =
        Toast.makeText(context, message, duration)

    /** A warning. */
    fun warning(context: Context, message: CharSequence, duration: Int = LENGTH_SHORT, withIcon: Boolean = true): Toast =
        Toast.makeText(context, message, duration)
}
