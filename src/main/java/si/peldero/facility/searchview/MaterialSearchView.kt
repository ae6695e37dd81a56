/*
 * Builds a search bar in code from a back button, a single-line input, a voice button and a clear
 * button, styled from XML attributes and hidden until showSearch. Every text change refreshes
 * which buttons show and is reported to the query listener; the keyboard action submits, and back
 * closes. isSearchOpen guards showSearch and closeSearch so each shown or closed callback fires
 * once per change. Voice search starts a speech recognizer from the hosting Activity, whose result
 * has to come back through setQuery.
 */
package si.peldero.facility.searchview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import si.peldero.facility.R

/**
 * Search bar laid over the toolbar. It opens from the menu item given to setMenuItem and reports
 * the typed text to the OnQueryTextListener.
 */
class MaterialSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The result of onQueryTextSubmit decides whether the bar closes after a keyboard submit; the
     * result of onQueryTextChange is not read.
     */
    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: String): Boolean
        fun onQueryTextChange(newText: String): Boolean
    }

    interface SearchViewListener {
        fun onSearchViewShown()
        fun onSearchViewClosed()
    }

    /**
     * The child views are created in code, not inflated, and are laid out in init.
     */
    private val backButton = ImageButton(context)
    private val input = EditText(context)
    private val voiceButton = ImageButton(context)
    private val clearButton = ImageButton(context)

    private var queryTextListener: OnQueryTextListener? = null
    private var searchViewListener: SearchViewListener? = null
    private var allowVoiceSearch = false

    var isSearchOpen = false
        private set

    var hint: CharSequence?
        get() = input.hint
        set(value) {
            input.hint = value
        }

    init {
        val bar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // Colour 0 is fully transparent, so the buttons draw only their icons.
        listOf(backButton, voiceButton, clearButton).forEach { it.setBackgroundColor(0) }
        input.background = null
        input.isSingleLine = true
        input.imeOptions = EditorInfo.IME_ACTION_SEARCH
        bar.addView(backButton)
        // Width 0 with weight 1 gives the input all the row width the three buttons leave.
        bar.addView(input, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(voiceButton)
        bar.addView(clearButton)
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Each attribute is applied only when set, so unset ones keep the views' defaults; the
        // typed array is recycled once read.
        context.obtainStyledAttributes(attrs, R.styleable.MaterialSearchView, defStyleAttr, 0).apply {
            getDrawable(R.styleable.MaterialSearchView_searchBackground)?.let { background = it }
            getDrawable(R.styleable.MaterialSearchView_searchBackIcon)?.let { backButton.setImageDrawable(it) }
            getDrawable(R.styleable.MaterialSearchView_searchCloseIcon)?.let { clearButton.setImageDrawable(it) }
            getDrawable(R.styleable.MaterialSearchView_searchVoiceIcon)?.let { voiceButton.setImageDrawable(it) }
            if (hasValue(R.styleable.MaterialSearchView_android_textColor)) input.setTextColor(getColor(R.styleable.MaterialSearchView_android_textColor, 0))
            if (hasValue(R.styleable.MaterialSearchView_android_textColorHint)) input.setHintTextColor(getColor(R.styleable.MaterialSearchView_android_textColorHint, 0))
            getText(R.styleable.MaterialSearchView_android_hint)?.let { input.hint = it }
            if (hasValue(R.styleable.MaterialSearchView_android_inputType)) input.inputType = getInt(R.styleable.MaterialSearchView_android_inputType, input.inputType)
            recycle()
        }

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // This also runs for changes made in code: clearing in closeSearch or by the clear
            // button reports an empty query, and setQuery reports the new text.
            override fun afterTextChanged(s: Editable?) {
                updateButtons()
                queryTextListener?.onQueryTextChange(s?.toString() ?: "")
            }
        })
        // The action id is ignored, so any editor action submits, and returning true marks the
        // action as consumed.
        input.setOnEditorActionListener { _, _, _ ->
            // A listener returning true has handled the query; otherwise the search closes.
            if (queryTextListener?.onQueryTextSubmit(input.text.toString()) != true) closeSearch()
            true
        }
        backButton.setOnClickListener { closeSearch() }
        clearButton.setOnClickListener { input.text = null }
        voiceButton.setOnClickListener { startVoiceSearch() }

        // Starts hidden; with empty text the clear button hides, and the voice button stays hidden
        // until setVoiceSearch(true).
        visibility = View.GONE
        updateButtons()
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener?) {
        queryTextListener = listener
    }

    fun setOnSearchViewListener(listener: SearchViewListener?) {
        searchViewListener = listener
    }

    /**
     * Clicking the item opens the search.
     */
    fun setMenuItem(menuItem: MenuItem) {
        menuItem.setOnMenuItemClickListener {
            showSearch()
            true
        }
    }

    fun setVoiceSearch(voiceSearch: Boolean) {
        allowVoiceSearch = voiceSearch
        updateButtons()
    }

    fun setInputType(inputType: Int) {
        input.inputType = inputType
    }

    fun showSearch() {
        // A second call while open does nothing, so onSearchViewShown fires once per opening.
        if (isSearchOpen) return
        isSearchOpen = true
        visibility = View.VISIBLE
        input.requestFocus()
        inputMethodManager().showSoftInput(input, 0)
        searchViewListener?.onSearchViewShown()
    }

    /**
     * Clears the text, which reports an empty query, and hides the bar.
     */
    fun closeSearch() {
        if (!isSearchOpen) return
        // The text is cleared while isSearchOpen is still true, so the listener's empty query
        // arrives before the bar hides and before onSearchViewClosed.
        input.text = null
        input.clearFocus()
        inputMethodManager().hideSoftInputFromWindow(input.windowToken, 0)
        visibility = View.GONE
        isSearchOpen = false
        searchViewListener?.onSearchViewClosed()
    }

    /**
     * Puts recognised speech in as the query; the host activity gets the result for
     * REQUEST_VOICE and passes it to setQuery.
     */
    fun setQuery(query: CharSequence?, submit: Boolean) {
        // Setting the text reports it through onQueryTextChange; the cursor then moves to the end.
        // A submit from here never closes the bar, whatever the listener returns.
        input.setText(query)
        input.setSelection(input.text.length)
        if (submit) queryTextListener?.onQueryTextSubmit(input.text.toString())
    }

    private fun startVoiceSearch() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        (context as? Activity)?.startActivityForResult(intent, REQUEST_VOICE)
    }

    /**
     * Checks that some installed activity handles speech recognition; updateButtons calls this
     * only while the text is empty and voice search is allowed.
     */
    private fun isVoiceAvailable(): Boolean =
        context.packageManager.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isNotEmpty()

    private fun updateButtons() {
        val empty = input.text.isNullOrEmpty()
        clearButton.visibility = if (empty) View.GONE else View.VISIBLE
        // The clear and voice buttons never show together: typing "a" shows clear and hides voice,
        // and emptying the text hides clear again, with voice back if allowed and available.
        voiceButton.visibility = if (empty && allowVoiceSearch && isVoiceAvailable()) View.VISIBLE else View.GONE
    }

    private fun inputMethodManager() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    companion object {
        /**
         * The request code the host activity matches in onActivityResult before passing the
         * recognised text to setQuery.
         */
        const val REQUEST_VOICE = 9999
    }
}
