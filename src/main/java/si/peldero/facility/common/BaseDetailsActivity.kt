/*
 * Base for detail screens that waits for the Firestore activity to be ready. It then installs the
 * toolbar with up navigation, lets the subclass build its UI and sets the screen title. Back
 * presses simply finish the activity.
 */
package si.peldero.facility.common

import android.os.Bundle

import androidx.annotation.CallSuper
import androidx.appcompat.widget.Toolbar

import si.peldero.facility.R

/**
 * Base class for detail activities with a toolbar and up navigation
 */
abstract class BaseDetailsActivity : FirestoreActivity() {

    abstract fun getScreenTitle(): String

    @CallSuper
    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        initUI(savedInstanceState)
        // Read after initUI, so getScreenTitle can rely on state that initUI set up.
        title = getScreenTitle()
    }

    abstract fun initUI(savedInstanceState: Bundle?)

    override fun onBackPressed() {
        finish()
    }

}
