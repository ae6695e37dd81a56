/*
 * Shows the lines of one log file as a searchable list with buttons to refresh, share and clear
 * it. initUI resolves the file, wires the search box and the buttons, then calls refresh. refresh
 * rereads the file into logList and installs a new LogAdapter. filter narrows what that adapter
 * shows and never changes logList. refresh must run before any search text is typed, since logList
 * and logAdapter are lateinit.
 */
package si.peldero.facility

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.SearchView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import si.peldero.common.utils.getAttachmentFile
import si.peldero.facility.common.BaseActivity

class LogActivity : BaseActivity() {
    /**
     * Holds every non-empty line of the file, sorted descending, and is replaced by each refresh;
     * filter always searches this full list, so deleting the search text brings every line back.
     */
    lateinit var logList: MutableList<String>
    lateinit var logAdapter: LogAdapter
    private val gpxPath = Environment.getExternalStorageDirectory().path.toString() + "/MY_FILE_FOLDER"
    /**
     * Assigned in initUI from the "log_file_name" preference under "logs/", or "logs/log" when the
     * preference is unset.
     */
    lateinit var file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log_activity)
        initUI()
    }

    fun initUI() {
        // The file has to be resolved first, because the FileProvider URI and refresh both read
        // it.
        file = getAttachmentFile(this, "logs/" + sharedPreferences.getString("log_file_name", "log"))
        val searchView = findViewById<SearchView>(R.id.searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Filters on every keystroke rather than on submit; returning false leaves the
            // SearchView's default handling in place.
            override fun onQueryTextChange(newText: String): Boolean {

                filter(newText)
                return false
            }
        })
        // The URI is built once, and the share button reuses it for every share; the authority
        // string has to match the authority of a FileProvider declared for the app.
        val fileUri = FileProvider.getUriForFile(
            this,
            BuildConfig.APPLICATION_ID + ".fileProvider",
            file
        )
        val refreshButton = findViewById<Button>(R.id.button_refresh)
        refreshButton.setOnClickListener { refresh() }
        val button = findViewById<Button>(R.id.button)
        button.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            startActivity(Intent.createChooser(shareIntent, "share file with"))
        }
        val deleteButton = findViewById<Button>(R.id.button_delete)
        deleteButton.setOnClickListener {
            // Truncates the file to zero length instead of deleting it, so the shared URI still
            // points at an existing file and the next read returns no lines.
            file.writeText("")
            refresh()
        }
        // The first load, so logList and logAdapter are set before the search listener can call
        // filter.
        refresh()

    }

    /**
     * Case-insensitive substring match against the full list; for example "err" matches "ERROR x",
     * and an empty query matches every line.
     */
    fun filter(text: String) {
        //new array list that will hold the filtered data
        val filteredlist: MutableList<String> = ArrayList()
        //looping through existing elements
        for (log in logList) {
            //if the existing elements contains the search input
            if (log.contains(text, true)) {
                //adding the element to filtered list
                filteredlist.add(log)
            }
        }
        //calling a method of the adapter class and passing the filtered list
        logAdapter.updateList(filteredlist)
    }

    fun refresh() {
        // Plain descending string order, so "b..." comes before "a..."; a new adapter is built
        // each time, which drops any filter that was showing.
        logList = getLog(file).sortedDescending().toMutableList()
        logAdapter = LogAdapter(logList)
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = logAdapter
        }
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@LogActivity)
        }
    }

    // Reads all non-empty lines of the log file
    private fun getLog(file: File): List<String> {
        val lines: MutableList<String> = mutableListOf()
        // use closes the reader even if reading throws; a missing file makes FileReader throw
        // here.
        BufferedReader(FileReader(file)).use { reader ->
            var line = reader.readLine()
            while (line != null) {
                if (line != "") lines.add(line)
                line = reader.readLine()
            }
        }
        return lines
    }

    companion object
}
