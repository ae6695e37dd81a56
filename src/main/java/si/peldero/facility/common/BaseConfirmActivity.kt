/*
 * Hosts one fragment under a toolbar and manages a confirm button that subclasses refresh through
 * notifyConfirmButton. onContentViewCreated sets up the toolbar and its title, registers the back
 * callback, finds the button and starts search. onFirestoreInitialed then adds the fragment from
 * createFragment, but only on a fresh start. Back presses close an open search first and otherwise
 * go to handleBackPress, which finishes the activity by default. Group-by, filter and sort actions
 * do nothing here.
 */
package si.peldero.facility.common

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.activity.OnBackPressedCallback
import androidx.annotation.CallSuper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import si.peldero.facility.R
import si.peldero.facility.util.showIf

/**
 * Base class for activities that host a single fragment and a confirm button
 */
abstract class BaseConfirmActivity : BaseUIActivity() {

    /**
     * Set from the menuFab view in onContentViewCreated and cleared in onDestroy, so it is null
     * before content setup and after destruction.
     */
    protected var confirmButton: Button? = null

    override val layoutId: Int = R.layout.base_confirm_activity
    override val isSearchable = true

    /**
     * Enabled from creation, so once registered it takes every back press the dispatcher receives.
     */
    private val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when {
                isSearchOpen() -> closeSearch()
                else -> handleBackPress()
            }
        }
    }

    open fun handleBackPress() {
        finish()
    }

    abstract fun getScreenTitle(): String
    abstract fun createFragment(): Fragment

    override fun showGroupBy(anchor: View) {}
    override fun showFilter() {}
    override fun showSort(anchor: View) {}

    @CallSuper
    override fun onContentViewCreated() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getScreenTitle()
        }

        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, callback)

        confirmButton = findViewById(R.id.menuFab)
        initSearch()
    }

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        // On recreation the fragment manager restores the existing fragment, so creating another
        // here would add a duplicate.
        if (savedInstanceState == null) {
            val fragment = createFragment()
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.contentContainer, fragment)
                // commitNow attaches the fragment before this method returns.
                commitNow()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // The up arrow goes through onBackPressed, which reaches the registered callback, so
            // it behaves the same as the system back key.
            onBackPressed()
            false
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Clears the listener so the view no longer holds the subclass's click lambda once the
        // activity is gone.
        confirmButton?.setOnClickListener(null)
        confirmButton = null
        super.onDestroy()
    }

    open fun notifyConfirmButton(
            condition: Boolean,
            clickListener: () -> Unit
    ) {
        confirmButton?.also { button ->
            button.showIf {
                // For example, condition true with search open gives false, so the listener is
                // removed; the block's result is what showIf receives.
                val resultCondition = condition && !isSearchOpen()
                if (resultCondition) {
                    button.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Blocks further clicks at once so a quick double tap runs
                            // clickListener once; the view becomes clickable again only when a
                            // listener is set on it later.
                            v.isClickable = false
                            clickListener.invoke()
                        }
                    })
                } else {
                    button.setOnClickListener(null)
                }
                resultCondition
            }
        }
    }
}
