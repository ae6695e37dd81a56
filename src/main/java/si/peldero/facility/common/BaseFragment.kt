/*
 * Base for fragments that inflates the layout from getLayoutId, optionally adds a menu, and
 * injects dependencies in onCreate. When the host is a FirestoreActivity, initUI waits until
 * fragmentSubscribe fires; other hosts get initUI straight away. That subscription is disposed in
 * onDestroyView. Message dialog results whose request key has the form
 * "dialog-<tag>-result_request" are decoded and passed to onMessageDialogResult. Logout and error
 * reports go on to a hosting BaseActivity, and lifecycle steps are logged through
 * logFragmentState.
 */
package si.peldero.facility.common

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener

import io.reactivex.disposables.Disposable

import si.peldero.facility.FacilityApplication
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.util.hideKeyboard
import si.peldero.network.mvp.MvpView

import timber.log.Timber

/**
 * Base class for all fragments
 */
abstract class BaseFragment : Fragment(), MvpView,
        FragmentResultListener {

    private var initDisposable: Disposable? = null
    /**
     * Read from the arguments on each access; with no arguments or no tag it yields null, because
     * the default is null.
     */
    val fragmentTag: String?
        get() = arguments?.getString(ARGS_FRAGMENT_TAG) ?: FRAGMENT_TAG_DEFAULT

    open var title: String? = null
    var toolbarSubtitle: String? = null
    protected abstract fun getLayoutId(): Int
    /**
     * Zero means no menu, since onCreateOptionsMenu inflates only positive ids.
     */
    open val menuLayoutResId: Int = 0
    /**
     * Passed to setHasOptionsMenu in onCreate, so onCreateOptionsMenu is called only when this is
     * true.
     */
    open val hasMenuItems = false

    lateinit var sharedPreferences: SharedPreferences
        protected set

    open fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
    }

    /**
     * For example, "dialog-delete-result_request" matches and yields tag "delete". A key that does
     * not match, or a result without a FlexMessageDialog.Option under "result_option", is ignored
     * silently.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        "(dialog-.*-result_request)".toRegex().apply {
            if (!matches(requestKey)) return
            val option = result.getSerializable("result_option") as? FlexMessageDialog.Option ?: return
            val tag = requestKey.removePrefix("dialog-").removeSuffix("-result_request")
            val additionalArgs = result.getBundle("additional_args")
            onMessageDialogResult(tag, option, additionalArgs, result)
        }
    }

    /**
     * Invoked after [FlexMessageDialog] is closed with [tag], [result]. Additional args stored in
     * the result bundle under "additional_args" are passed through [additionalArgs].
     * [raw] bundle is result bundle
     */
    open fun onMessageDialogResult(tag: String, result: FlexMessageDialog.Option, additionalArgs: Bundle?, raw: Bundle) {

    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getInt(ARGS_INSTANCE)
        logFragmentState("onCreate")
        setHasOptionsMenu(hasMenuItems)
        // Runs in onCreate, before any view exists, so injected members are ready by the time
        // onCreateView and initUI run.
        injectDependencies()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (menuLayoutResId > 0) {
            inflater.inflate(menuLayoutResId, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // attaching here would add it twice.
        return inflater.inflate(getLayoutId(), container, false)
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logFragmentState("onViewCreated")

        // Defer UI initialisation until the hosting Firestore activity is ready
        val activity = activity
        // The Disposable is kept so that onDestroyView can cancel a pending initUI if the view is
        // torn down before the activity reports ready.
        if (activity is FirestoreActivity) {
            initDisposable = activity.fragmentSubscribe { initUI(view.context, savedInstanceState) }
        } else {
            initUI(view.context, savedInstanceState)
        }
    }

    open fun invalidateToolbarTitle() {

    }

    abstract fun initUI(context: Context, savedInstanceState: Bundle?)

    /**
     * @return boolean value denoting if fragment handled the back press
     */
    open fun handleBackPress(activity: BaseActivity, params: Bundle): Boolean = false

    @CallSuper
    override fun onDestroyView() {
        logFragmentState("onDestroyView")
        // Disposing with the view, not in onDestroy, stops a late readiness signal from calling
        // initUI for a view that no longer exists.
        initDisposable?.dispose()
        initDisposable = null
        super.onDestroyView()
    }

    @CallSuper
    override fun onDestroy() {
        hideKeyboard()
        logFragmentState("onDestroy")
        super.onDestroy()
    }

    open fun showBottomNavigation(): Boolean {
        return true
    }

    /**
     * These calls are forwarded only when the host is a BaseActivity; when it is another type, or
     * the fragment is detached, they do nothing.
     */
    override fun showLogoutError(cause: Throwable) {
        (activity as? BaseActivity)?.showLogoutError(cause)
    }

    override fun onLogout(e: Throwable?, forced: Boolean) {
        (activity as? BaseActivity)?.onLogout(e, forced)
    }

    override fun recordNonFatalException(cause: Throwable) {
        (activity as? BaseActivity)?.recordNonFatalException(cause)
    }

    open fun logFragmentState(message: String, params: Bundle? = null) {
        // The class name and identity hash in hex tell apart instances of one class, for example
        // "[HomeFragment{1a2b3c}] onCreate - args: null". Params are appended only when non-null
        // and non-empty.
        Timber.i("flexkeeping log [${javaClass.simpleName}{${Integer.toHexString(System.identityHashCode(this))}}] $message" +
                " - args: $arguments${if (params != null && !params.isEmpty) "; params: $params" else ""}")
    }

    companion object {
        const val ARGS_INSTANCE = "facility.argsInstance"
        const val ARGS_FRAGMENT_TAG = "facility.argFragmentTag"
        const val ARG_BACK_PRESS_PARAMS = "back_press_params"
        private val FRAGMENT_TAG_DEFAULT = null
    }
}
