/*
 * List-based dialog whose body is a RecyclerView bound to the subclass's FlexListAdapter, inside a
 * card that stays hidden until the adapter reports its first data. onCreate applies the Flex
 * dialog theme. When the arguments carry a result request key, it also forwards fragment results
 * for that key to the parent fragment or activity. onViewCreated injects dependencies, sets the
 * title, configures the list through overridable hooks and connects the adapter callbacks. Logout
 * and error reporting are handed to the activity when it is an MvpView.
 */
package si.peldero.facility.common.dialog

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.network.mvp.MvpView

abstract class FlexDialogNew : LoadingDialog(), MvpView {
    companion object {
        const val ARGS_RESULT_REQUEST_KEY = "result_request_key"
    }

    protected fun getResultRequestKey(): String? {
        return arguments?.getString(ARGS_RESULT_REQUEST_KEY)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Flex_Theme_Dialog)

        // The listener is registered on parentFragmentManager, the same manager a child's
        // setFragmentResult posts to, and is tied to the parent's lifecycle so it outlives this
        // dialog's dismissal. A listener already set for the same key is replaced. When a parent
        // fragment exists only it is tried; the activity receives results only when there is no
        // parent fragment. In either case the receiver must implement FragmentResultListener or
        // the result is dropped.
        getResultRequestKey()?.let { requestKey ->
            (parentFragment ?: activity as? LifecycleOwner)?.let { lifecycleOwner ->
                parentFragmentManager.setFragmentResultListener(
                    requestKey,
                    lifecycleOwner,
                ) { resultKey, bundle ->
                    (
                        parentFragment ?: activity
                    )?.let { listener ->
                        (listener as? FragmentResultListener)?.onFragmentResult(resultKey, bundle)
                    }
                }
            }
        }
    }

    @get:StringRes
    abstract val titleResId: Int

    open val titleText: String? = null

    private var dialogHolder: View? = null
    private var cardHolder: CardView? = null
    private var headerView: TextView? = null

    abstract val adapter: FlexListAdapter<out FlexListAdapter.DataItem, *>

    override
    val layoutResId: Int
        get() = R.layout.flex_dialog_layout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        injectDependencies()

        dialogHolder = view.findViewById<View?>(R.id.flex_dialog_holder).apply {
            this?.setOnClickListener { onDismiss() }
        }

        // The card starts hidden and is shown by onInitDataListener; marking it clickable makes it
        // consume taps, so only taps on the surrounding holder reach onDismiss.
        cardHolder = view.findViewById<CardView?>(R.id.flex_dialog_card_holder).apply {
            this?.visibility = View.GONE
            this?.isClickable = true
        }

        headerView = view.findViewById<TextView>(R.id.flex_dialog_header)
        // A non-zero titleResId wins over titleText; subclasses can change the header later
        // through onUpdateTitle.
        onUpdateTitle(
            if (titleResId != Resources.ID_NULL) TranslationUtil.getString(view.context, titleResId) else titleText
        )

        onRecyclerViewCreated(view.findViewById(R.id.flex_dialog_content_list))
        adapter.onInitDataListener = {
            cardHolder?.visibility = View.VISIBLE
        }
        adapter.onDataChangeListener = { position, itemList ->
            onAdapterDataChanged(position, itemList)
        }
    }

    /**
     * Each MvpView callback is forwarded to the activity, and dropped when the activity is not an
     * MvpView.
     */
    override fun onLogout(error: Throwable?, silent: Boolean) {
        (activity as? MvpView)?.onLogout(error, silent)
    }

    override fun showLogoutError(cause: Throwable) {
        (activity as? MvpView)?.showLogoutError(cause)
    }

    override fun recordNonFatalException(throwable: Throwable) {
        (activity as? MvpView)?.recordNonFatalException(throwable)
    }

    override fun onDestroyView() {
        dialogHolder = null
        cardHolder = null
        headerView?.text = null
        headerView = null
        super.onDestroyView()
    }

    /**
     * Loading hides the whole holder rather than just the card, removes the dim and blocks outside
     * cancel; stopLoading undoes each step.
     */
    override fun startLoading() {
        dialogHolder?.visibility = View.GONE

        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun stopLoading() {
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        dialogHolder?.visibility = View.VISIBLE
    }

    open fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
    }

    open fun onUpdateTitle(title: String?) {
        headerView?.text = title
    }

    open fun onRecyclerViewCreated(recyclerView: RecyclerView) {
        recyclerView.adapter = adapter
        recyclerView.overScrollMode = getOverScrollMode()
        recyclerView.layoutManager = getLayoutManager(recyclerView.context)
    }

    open fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    open fun getOverScrollMode(): Int = View.OVER_SCROLL_NEVER

    open fun onAdapterDataChanged(position: Int, itemList: List<FlexListAdapter.DataItem>) {}
}
