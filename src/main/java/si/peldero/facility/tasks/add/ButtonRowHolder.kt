/*
 * Builds a horizontal row of equal-width buttons from BottomButton values and appends it to a
 * given parent view. Each call to addToView creates a fresh LinearLayout and inflates one item
 * view per button. Each item gets its id, optional icon, title and click callback, plus weight 1.
 * Nothing is cached, so calling addToView twice adds two rows.
 */
package si.peldero.facility.tasks.add

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import si.peldero.facility.R
import si.peldero.facility.util.dip

class ButtonRowHolder(private val context: Context, private val buttons: List<BottomButton>) {

    fun addToView(parentView: ViewGroup) {
        LinearLayout(context).apply {
            val margin = context.dip(5)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(margin, margin * 2, margin, margin * 2)
            }
            orientation = LinearLayout.HORIZONTAL
            buttons.forEach {
                val (id, title, iconRes, onClick) = it
                // The item is inflated without attaching, so it is only added once it is fully set
                // up; its inflated layout params are replaced next.
                val layout: View = LayoutInflater.from(context).inflate(R.layout.item_task_button, this, false).apply {
                    this.id = id
                    layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
                }
                val textView: TextView = layout.findViewById(R.id.button_text)
                val imageView: ImageView = layout.findViewById(R.id.button_image)
                // A value of -1 means no icon, and the image keeps its inflated content.
                if (iconRes != -1) imageView.setImageDrawable(ContextCompat.getDrawable(context, iconRes))
                imageView.layoutParams = LinearLayout.LayoutParams(context.dip(50), context.dip(50)).apply {
                    gravity = Gravity.CENTER
                }
                layout.setOnClickListener { onClick() }
                textView.text = title
                addView(layout)
            }
            // fill the free slots of a row of four with an empty spacer
            if (buttons.size < 4) {
                View(context).apply {
                    // With 2 buttons the spacer weight is 2 against 1 each, so every button still
                    // takes a quarter of the width.
                    layoutParams = LinearLayout.LayoutParams(0, context.dip(100), (4 - buttons.size).toFloat())
                    // Here this is the spacer, while addView resolves to the enclosing row.
                    addView(this)
                }
            }

            parentView.addView(this)
        }
    }

    companion object {

    }
}
