/*
 * A reusable title bar built as a FrameLayout holding a left text/icon button, a centred bold
 * title, a right text/icon button and a thin bottom divider. The init block first reads every
 * styled attribute into the private fields, then configures and adds the four child views in a
 * fixed order. The public setters update a field and its child view together, and most return the
 * bar itself so calls can be chained. By default a left click finishes the hosting Activity, and a
 * 25.px top padding is applied that setFragmentStatusBar and setNormalPadding later replace.
 */
package com.lorlara.common.widget

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.text.InputFilter
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorlara.common.extension.px
import com.lorlara.common.util.ScreenUtil
import com.lorlara.fallinlove.R

/**
 * 组合控件
 */
class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {

    /**
     * Used only as the title view's height; the left view takes the bar's full height instead.
     */
    private val defaultHeight = ScreenUtil.dip(context, 48)

    /**
     * Used only as the gap between the left icon and the left text.
     */
    private val defaultPadding = ScreenUtil.dip(context, 10)

    /**
     * Serves as both side margins and, in setFragmentStatusBar, as the top padding.
     */
    private val defaultMargin = ScreenUtil.dip(context, 10)

    private val leftTextView: TextView = TextView(context).apply {
        // The safe cast means a context that is not an Activity makes this default click do
        // nothing; setLeftClickListener replaces this listener entirely.
        setOnClickListener { (context as? Activity)?.finish() }
    }

    private val titleTextView: TextView = TextView(context)

    private val rightTextView: TextView = TextView(context)

    /**
     * Starts invisible; init then applies the show_divider attribute.
     */
    private val bottomDivider: View = View(context).apply {
        setBackgroundColor(ContextCompat.getColor(context, R.color.BEE))
        visibility = View.INVISIBLE
    }

    //左边显示
    private var showLeft = false

    //左边字体颜色
    private var leftTextColor: ColorStateList? = null

    //左边字体大小
    private var leftTextSize: Float = 0f

    //左边字体内容
    private var leftTextContent: String? = null

    //左边icon
    private var leftDrawableResId: Int = 0

    //中间字体内容
    private var titleTextContent: String? = null

    //中间字体大小
    private var titleTextSize: Float = 0f

    //中间字体颜色
    private var titleTextColor: ColorStateList? = null

    //右边显示
    private var showRight = false

    //右边字体颜色
    private var rightTextColor: ColorStateList? = null

    //右边字体大小
    private var rightTextSize: Float = 0f

    //右边字体内容
    private var rightTextContent: String? = null

    //右边icon
    private var rightDrawableResId: Int = 0

    /**
     * A non-zero id here also swaps the right view's 5.px padding for a wider one in init.
     */
    private var rightBackgroundResId: Int = 0

    //分割线
    private var showDivider = false

    init {
        // All attributes must be read before recycle() at the end of this block, because the
        // TypedArray cannot be used after that.
        val array = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
        showLeft = array.getBoolean(R.styleable.TitleBar_show_left, false)
        leftTextColor = array.getColorStateList(R.styleable.TitleBar_left_text_color)
        // getDimension returns pixels, so every size field is in pixels and is applied with
        // COMPLEX_UNIT_PX. The fallback is ScreenUtil.sp(context, 12), or 17 for the title.
        leftTextSize = array.getDimension(R.styleable.TitleBar_left_text_size, ScreenUtil.sp(context, 12).toFloat())
        leftTextContent = array.getString(R.styleable.TitleBar_left_text_content)
        leftDrawableResId = array.getResourceId(R.styleable.TitleBar_left_icon, 0)
        titleTextContent = array.getString(R.styleable.TitleBar_title_text_content)
        titleTextSize = array.getDimension(R.styleable.TitleBar_title_text_size, ScreenUtil.sp(context, 17).toFloat())
        titleTextColor = array.getColorStateList(R.styleable.TitleBar_title_text_color)
        showRight = array.getBoolean(R.styleable.TitleBar_show_right, false)
        rightTextColor = array.getColorStateList(R.styleable.TitleBar_right_text_color)
        rightTextSize = array.getDimension(R.styleable.TitleBar_right_text_size, ScreenUtil.sp(context, 12).toFloat())
        rightTextContent = array.getString(R.styleable.TitleBar_right_text_content)
        rightDrawableResId = array.getResourceId(R.styleable.TitleBar_right_icon, 0)
        rightBackgroundResId = array.getResourceId(R.styleable.TitleBar_right_background, 0)
        showDivider = array.getBoolean(R.styleable.TitleBar_show_divider, false)
        array.recycle()

        with(leftTextView) {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize)
            compoundDrawablePadding = defaultPadding
            // A null colour falls back to R.color.B0A; the colour setters below follow the same
            // rule.
            if (leftTextColor == null) setTextColor(ContextCompat.getColor(context, R.color.B0A))
            else setTextColor(leftTextColor)
            // Only positive ids are applied, so the default 0 means no icon.
            if (leftDrawableResId > 0) {
                setComponentDrawable(leftDrawableResId, this)
            }
            text = leftTextContent
            setPadding(5.px, 5.px, 5.px, 5.px)
            // INVISIBLE rather than GONE, so a hidden side still occupies its layout space.
            visibility = if (showLeft) View.VISIBLE else View.INVISIBLE
            // Fills the bar's height and is pinned to the start edge with defaultMargin.
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL or Gravity.START).apply {
                leftMargin = defaultMargin
            })
        }

        with(rightTextView) {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize)
            if (rightTextColor == null) setTextColor(ContextCompat.getColor(context, R.color.B0A))
            else setTextColor(rightTextColor)
            if (rightDrawableResId > 0) {
                setComponentDrawable(rightDrawableResId, this)
            }
            setPadding(5.px, 5.px, 5.px, 5.px)
            text = rightTextContent
            // This runs after the 5.px padding at 132 and overrides it, so these two steps must
            // stay in this order.
            if (rightBackgroundResId > 0) {
                setBackgroundResource(rightBackgroundResId)
                setPadding(ScreenUtil.sp(context, 10), ScreenUtil.sp(context, 3), ScreenUtil.sp(context, 10), ScreenUtil.sp(context, 3))
            }
            visibility = if (showRight) View.VISIBLE else View.INVISIBLE
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END).apply {
                rightMargin = defaultMargin
            })
        }

        // Added after both side views, so when texts overlap, FrameLayout draws the title on top.
        with(titleTextView) {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
            //文字加粗
            paint.isFakeBoldText = true
            if (titleTextColor == null) setTextColor(ContextCompat.getColor(context, R.color.B0A))
            else setTextColor(titleTextColor)
            text = titleTextContent
            // The filter is set after the attribute text at 151, so it caps only text passed
            // later, through setTitleTextContent, at 20 characters.
            filters = arrayOf(InputFilter.LengthFilter(20))
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, defaultHeight, Gravity.CENTER))
        }

        with(bottomDivider) {
            visibility = if (showDivider) View.VISIBLE else View.INVISIBLE
            // Two raw pixels tall and pinned to the bottom edge across the full width.
            addView(bottomDivider, LayoutParams(LayoutParams.MATCH_PARENT, 2, Gravity.BOTTOM))
        }

        // Pushes every child down by 25.px. setFragmentStatusBar changes this to defaultMargin,
        // and setNormalPadding changes it to 0.
        setPadding(0, 25.px, 0, 0)
    }

    /**
     * 通过resId设置图片
     */
    private fun setComponentDrawable(resId: Int?, target: TextView) {
        // setCompoundDrawables draws nothing unless bounds are set, so the intrinsic size is
        // applied first. The drawable always goes in the left slot, even for the right view. If
        // the resource cannot be loaded, the view is left unchanged.
        resId?.also {
            ContextCompat.getDrawable(context, it)?.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }?.let {
                target.setCompoundDrawables(it, null, null, null)
            }
        }
    }

    /**
     * left
     */
    fun showLeft(showLeft: Boolean): TitleBar = this.apply {
        // Keeps the field in step with the view; hiding uses INVISIBLE, as in init.
        this.showLeft = showLeft
        leftTextView.visibility = if (showLeft) View.VISIBLE else View.INVISIBLE
    }

    fun setLeftTextSize(textSize: Float): TitleBar = this.apply {
        this.leftTextSize = textSize
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    fun setLeftTextColor(color: ColorStateList?): TitleBar = this.apply {
        this.leftTextColor = color
        if (leftTextColor == null) leftTextView.setTextColor(ContextCompat.getColor(context, R.color.B0A))
        else leftTextView.setTextColor(leftTextColor)
    }

    fun setLeftTextContent(content: String?): TitleBar = this.apply {
        this.leftTextContent = content
        // Not passed through any filter, unlike title text, so left text has no length cap.
        leftTextView.text = content
    }

    fun setLeftIcon(resId: Int?): TitleBar = this.apply {
        // A null id is ignored, so the previous icon stays in place.
        if (resId != null) {
            this.leftDrawableResId = resId
            setComponentDrawable(resId, leftTextView)
        }
    }

    /**
     * title
     */
    fun setTitleTextColor(color: ColorStateList?): TitleBar = this.apply {
        this.titleTextColor = color
        if (titleTextColor == null) titleTextView.setTextColor(ContextCompat.getColor(context, R.color.B0A))
        else titleTextView.setTextColor(titleTextColor)
    }

    fun setTitleTextSize(textSize: Float): TitleBar = this.apply {
        this.titleTextSize = textSize
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    fun setTitleTextContent(content: String?): TitleBar = this.apply {
        this.titleTextContent = content
        titleTextView.text = content
    }

    /**
     * right
     */
    fun showRight(showRight: Boolean): TitleBar = this.apply {
        this.showRight = showRight
        rightTextView.visibility = if (showRight) View.VISIBLE else View.INVISIBLE
    }

    fun setRightTextSize(textSize: Float): TitleBar = this.apply {
        this.rightTextSize = textSize
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    fun setRightTextColor(color: ColorStateList?): TitleBar = this.apply {
        this.rightTextColor = color
        if (rightTextColor == null) rightTextView.setTextColor(ContextCompat.getColor(context, R.color.B0A))
        else rightTextView.setTextColor(rightTextColor)
    }

    fun setRightTextContent(content: String?): TitleBar = this.apply {
        this.rightTextContent = content
        rightTextView.text = content
    }

    fun setRightIcon(resId: Int): TitleBar = this.apply {
        this.rightDrawableResId = resId
        // Like the init path, this places the icon on the left of the right view's text.
        setComponentDrawable(resId, rightTextView)
    }

    /**
     * Right Button的背景设置
     */
    fun setRightButtonBackground(resId: Int) = rightTextView.setBackgroundResource(resId)

    /**
     * 右Button显示控制
     */
    fun setRightButtonShow(showRight: Boolean) {
        // Uses GONE, not INVISIBLE, and does not touch the showRight field that showRight()
        // maintains.
        rightTextView.apply {
            if (showRight) visibility = VISIBLE else visibility = GONE
        }
    }

    /**
     *OnClickListener
     */
    fun setLeftClickListener(onClickListener: OnClickListener): TitleBar = this.apply {
        // Replaces the default finish() behaviour set on leftTextView.
        leftTextView.setOnClickListener(onClickListener)
    }

    fun performLeftClick(){
        // Runs whichever listener is currently attached, which by default is finish().
        leftTextView.performClick()
    }

    fun setRightClickListener(onClickListener: OnClickListener): TitleBar = this.apply {
        rightTextView.setOnClickListener(onClickListener)
    }

    /**
     * 底部横线
     */
    fun setDividerVisible(dividerVisible: Boolean): TitleBar = this.apply {
        // Changes only the view; the showDivider field keeps its value from init.
        bottomDivider.visibility = if (dividerVisible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * 在FragmentActivity中的UI适配
     */
    fun setFragmentStatusBar() = setPadding(0, defaultMargin, 0, 0)

    fun setRightButtonEnable(enable: Boolean) {
        // Disabled and selected states take effect through state-aware text colours or backgrounds
        // set on this view.
        rightTextView.isEnabled = enable
    }

    fun setRightButtonSelected(selected: Boolean) {
        rightTextView.isSelected = selected
    }

    /**
     * Removes the 25.px top padding applied at the end of init.
     */
    fun setNormalPadding() = setPadding(0, 0, 0, 0)
}
