package com.lorlara.nim.emoji

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.TypedValue
import android.widget.TextView
import org.json.JSONArray
import java.util.regex.Pattern

/**
 * Emoji in text: a tag such as "[微笑]" from the table in assets/emoji/emoji.json is shown as its
 * image; a tag not in the table stays text.
 */
object MoonUtil {
    private const val DIR = "emoji/"

    /** At this scale an emoji is as tall as the text. */
    private const val DEF_SCALE = 0.6f

    /** Emoji size in the input box, which gives no text size of its own. */
    private const val EDIT_SIZE_SP = 20f
    private val TAG = Pattern.compile("\\[[^\\[\\]]+]")

    /** Tag to image file, in the table's order. */
    private var table: Map<String, String>? = null
    private val bitmaps = HashMap<String, Bitmap?>()

    /** The tags of the table, in its order. */
    fun tags(context: Context): List<String> = table(context).keys.toList()

    /** The emoji's image, size px square, or null when the tag is not in the table. */
    fun drawable(context: Context, tag: String, size: Int): Drawable? {
        val file = table(context)[tag] ?: return null
        val bitmap = bitmaps.getOrPut(file) {
            context.assets.open(DIR + file).use { BitmapFactory.decodeStream(it) }
        } ?: return null
        return BitmapDrawable(context.resources, bitmap).apply { setBounds(0, 0, size, size) }
    }

    /** Shows value in textView with its emoji as images as tall as the text. */
    fun identifyFaceExpression(context: Context, textView: TextView, value: String?, align: Int) =
        identifyRecentVHFaceExpressionAndTags(context, textView, value, align, DEF_SCALE)

    /**
     * Shows value in textView with its emoji as images, scale against DEF_SCALE; align is
     * ImageSpan.ALIGN_BASELINE, any other value aligns at the bottom.
     */
    fun identifyRecentVHFaceExpressionAndTags(
        context: Context, textView: TextView, value: String?, align: Int, scale: Float
    ) {
        val text = SpannableString(value ?: "")
        setSpans(context, text, 0, text.length, (textView.textSize * scale / DEF_SCALE).toInt(), align)
        textView.text = text
    }

    /** Shows the emoji tags among the count characters from start as images. */
    fun replaceEmoticons(context: Context, editable: Editable?, start: Int, count: Int) {
        if (editable == null || count <= 0) {
            return
        }
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, EDIT_SIZE_SP, context.resources.displayMetrics
        ).toInt()
        setSpans(context, editable, start, minOf(start + count, editable.length), size, ImageSpan.ALIGN_BOTTOM)
    }

    private fun setSpans(context: Context, text: Spannable, start: Int, end: Int, size: Int, align: Int) {
        val matcher = TAG.matcher(text).region(start, end)
        while (matcher.find()) {
            val image = drawable(context, matcher.group(), size) ?: continue
            val alignment = if (align == ImageSpan.ALIGN_BASELINE) align else ImageSpan.ALIGN_BOTTOM
            text.setSpan(ImageSpan(image, alignment), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun table(context: Context): Map<String, String> = table ?: LinkedHashMap<String, String>().also {
        val json = JSONArray(context.assets.open(DIR + "emoji.json").bufferedReader().use { reader -> reader.readText() })
        for (i in 0 until json.length()) {
            val emoji = json.getJSONObject(i)
            it[emoji.getString("tag")] = emoji.getString("file")
        }
        table = it
    }
}
