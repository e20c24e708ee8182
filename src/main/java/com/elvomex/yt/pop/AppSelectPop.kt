/*
 * Shows a full-screen popup, inflated from pop_app with a transparent background, and turns a tap
 * on one of its five text views into a number. The PopupWindow is built once in init, so show,
 * dismiss and isShowing all act on the same window. show needs the context to be an Activity,
 * because it anchors the popup to that activity's decor view. An item tap dismisses the popup and
 * then reports its fixed position to the listener.
 */
package com.elvomex.yt.pop

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.PopupWindow
import android.widget.PopupWindow.OnDismissListener
import android.widget.TextView

import com.ralrinor.cameraapi.R

class AppSelectPop(private val context: Context) : OnDismissListener {
    /**
     * Declared above init so it is inflated before init wraps it in the PopupWindow and looks up
     * the item views inside it.
     */
    private val contentView: View = View.inflate(context, R.layout.pop_app, null)
    private var popwindow: PopupWindow? = null
    private var tvDouyin: TextView? = null
    private var tvWuta: TextView? = null
    private var tvKuaishou: TextView? = null
    private var tvMeitu: TextView? = null
    private var tvTiktok: TextView? = null
    private var onItemSelectListener: OnItemSelectListener? = null
    val isShowing: Boolean
        get() = popwindow!!.isShowing

    fun dismiss() {
        popwindow?.dismiss()
    }

    fun show() {
        if (popwindow != null) {
            popwindow!!.showAsDropDown((context as Activity).window.decorView, 0, 0, Gravity.BOTTOM)
        }
    }

    interface OnItemSelectListener {
        fun onItemSelect(position: Int)
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener
    }

    /**
     * Left empty, so closing the popup by any route reports nothing to the listener.
     */
    override fun onDismiss() {}

    init {
        popwindow = PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        popwindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popwindow!!.animationStyle = R.style.pop_animation
        popwindow!!.isOutsideTouchable = true
        popwindow!!.setOnDismissListener(this)
        popwindow!!.isTouchable = true
        // The content fills the screen, so a tap anywhere that no item view catches only closes
        // the popup.
        contentView.setOnClickListener { popwindow?.dismiss() }
        tvDouyin = contentView.findViewById(R.id.tv_douyin)
        tvWuta = contentView.findViewById(R.id.tv_wufa)
        tvKuaishou = contentView.findViewById(R.id.tv_kuaishou)
        tvMeitu = contentView.findViewById(R.id.tv_meitu)
        tvTiktok = contentView.findViewById(R.id.tv_tiktok)
        // Positions do not follow field order: tvDouyin 0, tvKuaishou 1, tvWuta 2, tvMeitu 3,
        // tvTiktok 4. With no listener set, a tap only dismisses.
        tvTiktok!!.setOnClickListener {
            dismiss()
            onItemSelectListener?.onItemSelect(4)
        }
        tvDouyin?.setOnClickListener {
            dismiss()
            onItemSelectListener?.onItemSelect(0)
        }
        tvWuta?.setOnClickListener {
            dismiss()
            onItemSelectListener?.onItemSelect(2)
        }
        tvKuaishou?.setOnClickListener {
            dismiss()
            onItemSelectListener?.onItemSelect(1)
        }
        tvMeitu?.setOnClickListener {
            dismiss()
            onItemSelectListener?.onItemSelect(3)
        }
    }
}
