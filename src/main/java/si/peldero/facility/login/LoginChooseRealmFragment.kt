/*
 * Shows the realms saved in preferences as a searchable list, and logs the user into the one they
 * pick. Lifecycle callbacks attach and detach the search watcher, and picking a row records the
 * realm. The confirm button sends the stored access token, device id and chosen realm to the
 * presenter. The presenter answers through success or showError. On success, a Firebase sign-in
 * runs first if the token carries credentials, and then MainActivity opens. Back clears the stored
 * session keys and returns to password input.
 */
package si.peldero.facility.login

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import si.peldero.common.models.AccessToken
import si.peldero.common.models.RealmModel
import si.peldero.common.preferences.getApiUrl
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.preferences.getLoginUsername
import si.peldero.common.throwable.FlexAPIException
import si.peldero.common.throwable.FlexAPIUnauthorizedEnterpriseVersionException
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.list.SearchUtil
import si.peldero.facility.main.MainActivity
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setActionDoneListener
import si.peldero.network.FacilityInterceptor

import timber.log.Timber

class LoginChooseRealmFragment : BaseFragment(), ChooseRealmListener, ChooseRealmContract.View {

    /**
     * Assigned by the netComponent injection at the start of initUI, so neither lateinit field can
     * be read before that call.
     */
    lateinit var facilityInterceptor: FacilityInterceptor
    lateinit var chooseRealmPresenter: ChooseRealmPresenter

    /**
     * Stays null until a row is chosen; the confirm button checks it and shows a toast instead of
     * logging in while it is null.
     */
    private var realm: RealmModel? = null
    /**
     * Full unfiltered list kept for the whole session; filter always starts from it, so matches
     * never narrow cumulatively.
     */
    private lateinit var realms: List<RealmModel>
    private lateinit var adapter: ChooseRealmListAdapter
    /**
     * Held so the same instance can be removed in onPause.
     */
    private var textWatcher: TextWatcher? = null

    override fun getLayoutId(): Int = R.layout.login_choose_realm_fragment

    /**
     * These two use requireView and throw when there is no view; the next two return null instead,
     * so their callers use safe calls. Each access runs a fresh findViewById.
     */
    private val recycler_view get() = requireView().findViewById<RecyclerView>(R.id.recycler_view)
    private val login_input_password_confirm get() = requireView().findViewById<View>(R.id.login_input_password_confirm)
    private val search_realm get() = view?.findViewById<EditText>(R.id.search_realm)
    private val current_realm get() = view?.findViewById<TextView>(R.id.current_realm)

    override fun initUI(context: Context, arguments: Bundle?) {
        FacilityApplication.netComponent.inject(this)
        chooseRealmPresenter.attachView(this)

        val prefs = sharedPreferences
        val json = prefs.getString("pref_all_realms", "") ?: ""

        val type = object : TypeToken<ArrayList<RealmModel>>() {}.type
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // RealmModel objects rather than generic maps.
        realms = Gson().fromJson<Any>(json, type) as List<RealmModel>

        adapter = ChooseRealmListAdapter(this, realms)
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter

        (activity as? LoginActivity)?.showChangeRealmIcon()

        // Logs in only once a realm is chosen, using the access token and device id read from
        // preferences at click time.
        login_input_password_confirm.setOnClickListener {
            realm?.let {
                showLoading()
                chooseRealmPresenter.loginUserToRealm(
                        prefs.getString("access_token", "") ?: "",
                        getDeviceId(prefs),
                        it
                )
            } ?: Toast.makeText(context, R.string.select_realm, Toast.LENGTH_LONG).show()
        }

        search_realm?.setActionDoneListener { hideKeyboard() }

        // Registered with the fragment as lifecycle owner, so the dispatcher only uses it while
        // the fragment is started and drops it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onResume() {
        super.onResume()
        // Re-added on each resume because onPause removes it.
        addTextWatcher()

        (activity as? LoginActivity)?.showChangeRealmIcon()
        // Points the interceptor back at the API URL stored in preferences every time the screen
        // returns.
        facilityInterceptor.setInterceptor(getApiUrl(sharedPreferences))
    }

    override fun onPause() {
        removeTextWatcher()
        super.onPause()
    }

    override fun onRealmChosen(realmName: RealmModel) {
        realm = realmName
        current_realm?.text = realmName.hotelName

        // While the watcher is attached, clearing the text fires afterTextChanged, so the list is
        // filtered again with an empty string.
        search_realm?.run {
            text = null
            clearFocus()
        }
        hideKeyboard()
    }

    /**
     * commit writes synchronously, so the session keys are already gone before navigation back to
     * password input, which is prefilled with the saved username.
     */
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            sharedPreferences.edit().apply {
                remove("pref_user_id")
                remove("access_token")
                remove("access_token_expiration")
                remove("pref_firestore_realm")
                remove("has_multiple_realms")
                commit()
            }

            Navigation.findNavController(
                    requireActivity(),
                    R.id.login_navigation_host
            ).navigate(
                    LoginChooseRealmFragmentDirections.actionNavigationFromChooseRealmToInputPassword(
                            getLoginUsername(sharedPreferences)
                    )
            )
        }
    }

    /**
     * A token without firebaseUser opens the main screen at once. Otherwise the Firebase sign-in
     * must succeed first. The listener is bound to the activity, and nothing happens when the host
     * is not a LoginActivity.
     */
    override fun success(accessToken: AccessToken) {
        val authentication = FirebaseAuth.getInstance()
        if (accessToken.firebaseUser == null) {
            proceedWithLoginFlow()
        } else {
            val loginActivity = activity as? LoginActivity ?: return
            authentication.signInWithEmailAndPassword(
                    accessToken.firebaseUser?.username.orEmpty(),
                    accessToken.firebaseUser?.password.orEmpty()
            ).addOnCompleteListener(
                    loginActivity,
                    OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Timber.i("signInWithEmail:success")
                            proceedWithLoginFlow()
                        } else {
                            showError(Throwable("signInWithEmail:failure ${task.exception}"))
                            Timber.e("signInWithEmail:failure ${task.exception}")
                            Toast.makeText(
                                    context,
                                    "Authentication failed.",
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            )
        }
    }

    /**
     * Exceptions from starting MainActivity or finishing the login activity go to showError, so
     * the failure is recorded and shown as a toast.
     */
    private fun proceedWithLoginFlow() {
        try {
            (activity as? LoginActivity)?.let { loginActivity ->
                hideLoading()

                MainActivity.newInstance(
                        loginActivity,
                        loginActivity.getProgress(),
                        fromLogin = true
                )
                loginActivity.finish()
                loginActivity.overridePendingTransition(R.anim.no_transition, R.anim.no_transition)
            }
        } catch (e: Exception) {
            this.showError(e)
        }
    }

    /**
     * The cause is recorded even when the fragment is detached; only the loading indicator and
     * toast need a context.
     */
    override fun showError(cause: Throwable) {
        recordNonFatalException(cause)

        if (context != null) {
            hideLoading()

            // The enterprise-version type is tested first, so it gets its own message before the
            // FlexAPIException branch can match. For example, a FlexAPIException with code 500 and
            // message "x" gives the generic text followed by " (500: x)".
            val text: String = when (cause) {
                is FlexAPIUnauthorizedEnterpriseVersionException -> TranslationUtil.getString(
                        requireContext(),
                        R.string.unauthorized_enterprise_version
                )

                is FlexAPIException -> TranslationUtil.getString(
                        requireContext(),
                        R.string.error_something_went_wrong
                ) + " (${cause.code}: ${cause.message})"

                else -> TranslationUtil.getString(requireContext(), R.string.error_something_went_wrong)
            }

            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLoading() {
        (activity as? LoginActivity)?.showLoginIndicator()
    }

    private fun hideLoading() {
        (activity as? LoginActivity)?.hideLoginIndicator()
    }

    private fun addTextWatcher() {
        // Removing first keeps repeated calls from stacking several watchers on the same field.
        removeTextWatcher()
        textWatcher = search_realm?.let { searchView ->
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    s?.let { filter(it.toString()) }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            }.also { searchView.addTextChangedListener(it) }
        }
    }

    private fun removeTextWatcher() {
        textWatcher?.let {
            search_realm?.removeTextChangedListener(it)
            textWatcher = null
        }
    }

    /**
     * A null pattern shows the whole list. Otherwise a realm is kept when its hotelName or its
     * realm field matches, and null fields are skipped rather than matched.
     */
    fun filter(text: String) {
        val pattern = SearchUtil.getRegexPattern(text)
        val realmsFiltered = if (pattern != null) {
            realms.filterTo(ArrayList()) { realm ->
                (realm.hotelName != null && SearchUtil.matches(
                        pattern,
                        realm.hotelName!!
                )) || (realm.realm != null && SearchUtil.matches(pattern, realm.realm!!))
            }
        } else {
            realms
        }

        adapter.updateList(realmsFiltered)
    }
}
