/*
 * Lists the saved login accounts for the current API realm and lets the user pick one to go on to
 * password entry, start with another account, or switch into a delete mode to remove saved
 * accounts. ChooseAccountAdapter gets this fragment as its ChooseAccountListener. Clicks come back
 * here, where shared preferences are edited and then the fragment either navigates or refreshes
 * the adapter. Delete mode is held in the adapter's isDeleteMode flag, and setCorrectTitle keeps
 * the header views in step with it.
 */
package si.peldero.facility.login

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import si.peldero.common.models.common.LoginAccount
import si.peldero.common.preferences.getApiRealm
import si.peldero.common.preferences.getLoginAccounts
import si.peldero.common.preferences.removeAccount
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.ui.TranslationTextView

class LoginChooseUserFragment : BaseFragment(), ChooseAccountListener,
    LoginActivity.ChangeRealmListener {

    /**
     * This runs on every resume as well as in initUI, so the change-realm icon is shown again with
     * this fragment as its listener when the screen returns.
     */
    override fun onResume() {
        super.onResume()
        (activity as? LoginActivity)?.showChangeRealmIcon(
            true, listener = this
        )
    }


    /**
     * The callback is enabled from the start and registered with the fragment as lifecycle owner.
     * It only consumes back presses while this fragment is started.
     */
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back presses are swallowed on this screen
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_choose_user_login
    }

    /**
     * Each view is looked up again on every access through requireView(), which throws before the
     * view exists or after it is destroyed.
     */
    private val recyclerView get() = requireView().findViewById<RecyclerView>(R.id.recyclerView)
    private val btn_done get() = requireView().findViewById<View>(R.id.btn_done)
    private val remove_account_text get() = requireView().findViewById<View>(R.id.remove_account_text)
    private val choose_user_title get() = requireView().findViewById<TextView>(R.id.choose_user_title)
    private val subtitle get() = requireView().findViewById<View>(R.id.subtitle)

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        FacilityApplication.netComponent.inject(this)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Only accounts in the current realm are listed, and at most four reach the adapter: with
        // six matching accounts, the last two are not shown.
        val accounts = sharedPreferences.getLoginAccounts()
            .filter { it.realm == getApiRealm(sharedPreferences) }
        recyclerView.adapter = ChooseAccountAdapter(accounts.take(4), this)
        (activity as? LoginActivity)?.showChangeRealmIcon(true, this)


        // Both views flip the same flag, and setCorrectTitle shows only one of them at a time.
        btn_done.setOnClickListener {
            switchVisibilityOfDelete()
        }

        remove_account_text.setOnClickListener {
            switchVisibilityOfDelete()
        }

        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            callback
        )
    }


    override fun onAccountDeleteClicked(account: LoginAccount?) {
        sharedPreferences.removeAccount(getApiRealm(sharedPreferences), account?.username ?: "")
        val adapter = recyclerView.adapter as ChooseAccountAdapter
        // After removal, the list is reread from preferences with the same realm filter and every
        // row is redrawn.
        adapter.accounts =
            sharedPreferences.getLoginAccounts()
                .filter { it.realm == getApiRealm(sharedPreferences) }
        (recyclerView.adapter as ChooseAccountAdapter).notifyDataSetChanged()
    }

    override fun onChangeRealm() {
        Navigation.findNavController(requireActivity(), 2131362858).navigate(2131361865)
    }

    override fun onAccountClicked(account: LoginAccount?, anotherAccount: Boolean) {
        // in case of another account
        if (anotherAccount) {
            // commit() writes synchronously, so the cleared username is stored before navigating
            // away.
            val editor = sharedPreferences.edit()
            editor.remove("login_username")
            editor.commit()
            Navigation.findNavController(requireActivity(), 2131362858).navigate(2131361866)
        }
        else {
            val loginUsername = account?.username ?: ""
            // The chosen username is tagged on crash reports, stored under login_username and
            // passed as the password screen's argument.
            FirebaseCrashlytics.getInstance().setCustomKey("user name", loginUsername)
            val editor = sharedPreferences.edit()
            editor.putString("login_username", loginUsername)
            editor.commit()

            Navigation.findNavController(requireActivity(), 2131362858)
                .navigate(LoginChooseUserFragmentDirections.actionNavigationFromChooseUserToInputPassword(loginUsername))
        }
    }

    /**
     * Flips delete mode, redraws every row, then updates the header to match.
     */
    fun switchVisibilityOfDelete() {
        (recyclerView.adapter as ChooseAccountAdapter).isDeleteMode =
            !((recyclerView.adapter as ChooseAccountAdapter).isDeleteMode)
        (recyclerView.adapter as ChooseAccountAdapter).notifyDataSetChanged()
        setCorrectTitle()
    }


    fun setCorrectTitle() {
        // Nothing happens if the fragment is detached. Delete mode shows the remove title,
        // subtitle and done button and hides the remove-account text; otherwise it is the reverse.
        activity?.let {
            if ((recyclerView.adapter as ChooseAccountAdapter).isDeleteMode) {
                choose_user_title.text = TranslationUtil.getString(it, R.string.Remove_an_account)
                subtitle.visibility = View.VISIBLE
                btn_done.visibility = View.VISIBLE
                remove_account_text.visibility = View.GONE
            } else {
                choose_user_title.text = TranslationUtil.getString(it, R.string.Choose_an_account)
                subtitle.visibility = View.GONE
                btn_done.visibility = View.GONE
                remove_account_text.visibility = View.VISIBLE
            }

        }
    }

}
