/*
 * Plain view factories for the text pages. Each returns a new, unattached view that the caller
 * adds to a parent: a vertical root, a Toolbar header, and a padded vertical column for bodyText
 * and linkText rows.
 */
package com.zalroria.songsdav

import android.content.Context
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

// The views of the plain pages (Information, Help): a root, a header, cards of texts and links.

fun pageRoot(context: Context): LinearLayout =
    LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

fun pageHeader(context: Context, title: String, onBack: () -> Unit): View =
    Toolbar(context).apply {
        this.title = title
        setNavigationIcon(R.drawable.outline_back)
        // Gives the back arrow a spoken label for accessibility services.
        navigationContentDescription = context.getString(R.string.back)
        setNavigationOnClickListener { onBack() }
    }

fun cardColumn(context: Context): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // 16 dp in pixels, truncated by toInt; at density 2.0 this is 32 px on every side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

fun bodyText(context: Context, text: String, size: Int? = null): TextView =
    TextView(context).apply {
        this.text = text
        // With no size the TextView keeps its theme's default. A given size is read as scaled
        // pixels, so it follows the user's font scale.
        if (size != null) setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }

fun linkText(context: Context, text: String, onClick: () -> Unit): TextView =
    bodyText(context, text).apply {
        // The OR keeps the paint flags already set and only adds the underline.
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        setOnClickListener { onClick() }
    }
