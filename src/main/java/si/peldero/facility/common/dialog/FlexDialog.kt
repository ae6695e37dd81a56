/*
 * Base dialog that nests a subclass layout (layoutResId) inside a shared frame with a header, a
 * close button and a content holder, and hides that holder while loading. onCreateDialog makes the
 * window transparent and titleless. onCreateView nests the layout into dialogContent.
 * onViewCreated sets the title, wires both close targets to onDismiss and defers initUI to the
 * host FirestoreActivity's fragmentSubscribe. onDestroyView disposes that subscription and clears
 * the listeners, so initUI cannot fire after the view is gone.
 */
package si.peldero.facility.common.dialog

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import io.reactivex.disposables.Disposable
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.FirestoreActivity

abstract class FlexDialog : LoadingDialog() {
    @get:StringRes
    abstract val titleResId: Int

    /**
     * Fallback header text, used only when titleResId is Resources.ID_NULL (0).
     */
    open val titleText: String? = null

    private var contentHolder: View? = null
    private var btnCancel: View? = null
    private var initDisposable: Disposable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.run {
                // requestFeature must come before the window gets its content, which is why it
                // runs here rather than in onViewCreated.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                requestFeature(Window.FEATURE_NO_TITLE)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_dialog_layout, container, false).apply {
            // If the base layout has no dialogContent, the subclass layout is silently not added.
            findViewById<LinearLayout?>(R.id.dialogContent)?.let { layout ->
                layout.addView(inflater.inflate(layoutResId, layout, false))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.header).apply {
            text = if (titleResId != Resources.ID_NULL) TranslationUtil.getString(context, titleResId) else titleText
        }
        btnCancel = view.findViewById<View>(R.id.btnClose).apply {
            setOnClickListener { onDismiss() }
        }
        contentHolder = view.findViewById<View>(R.id.contentHolder).apply {
            setOnClickListener { onDismiss() }
        }
        // initUI only runs when the host is a FirestoreActivity; otherwise the disposable stays
        // null and initUI is never called.
        initDisposable = (activity as? FirestoreActivity)?.fragmentSubscribe { initUI(savedInstanceState) }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        initDisposable?.dispose()
        initDisposable = null
        btnCancel?.setOnClickListener(null)
        btnCancel = null

        contentHolder?.setOnClickListener(null)
        contentHolder = null

        super.onDestroyView()
    }

    open fun initUI(savedInstanceState: Bundle?) {}

    /**
     * While loading, the content is hidden, the background dim removed and outside taps ignored;
     * stopLoading restores these in reverse order.
     */
    override fun startLoading() {
        contentHolder?.visibility = View.GONE

        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun stopLoading() {
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        contentHolder?.visibility = View.VISIBLE
    }
}
