package si.peldero.facility.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.airbnb.lottie.LottieAnimationView

import si.peldero.facility.R

import si.peldero.facility.common.BaseActivity

/**
 * Base class for dialog fragments supporting loading animation.
 * Automatically checks if loading was triggered in a parent BaseActivity and starts animating if necessary.
 *
 * Subclasses must provide a layout resource ID for the dialog view. The layout must include
 * a LottieAnimationView with id @+id/loading_indicator.
 */
abstract class LoadingDialog : DialogFragment() {

    // VIEWS
    private var loadingLayout: View? = null
    private var loadingIndicator: LottieAnimationView? = null

    // PROPERTIES
    abstract val layoutResId: Int

    //region INIT
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because DialogFragment adds the view to the dialog itself.
        return inflater.inflate(layoutResId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initialize views
        loadingLayout = view.findViewById(R.id.loading_layout)
        loadingIndicator = view.findViewById(R.id.loading_indicator)

        // start loading if triggered in parent activity
        if ((activity as? BaseActivity)?.isLoadingVisible() == true) {
            startLoading()
        }
    }

    /**
     * Loading is checked again here so a restored view still shows loading while the activity is
     * loading.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // start loading if triggered in parent activity
        if ((activity as? BaseActivity)?.isLoadingVisible() == true) {
            startLoading()
        }
    }

    override fun onDestroyView() {
        loadingLayout = null
        loadingIndicator = null
        super.onDestroyView()
    }
    //endregion

    //region UTILITY
    open fun onDismiss() { dismiss() }

    /**
     * Non-cancelable dialogs ignore dismiss(), including calls through onDismiss(). They stay open
     * until made cancelable.
     */
    override fun dismiss() {
        if (isCancelable) {
            super.dismiss()
        }
    }

    open fun startLoading() {
        // Both views are optional. Without them in the layout, these calls do nothing.
        loadingLayout?.visibility = View.VISIBLE
        loadingIndicator?.playAnimation()
    }

    open fun stopLoading() {
        loadingLayout?.visibility = View.GONE
        // This rewinds the animation to its first frame.
        loadingIndicator?.progress = 0f
    }
    //endregion
}
