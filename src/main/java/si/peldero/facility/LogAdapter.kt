/*
 * Feeds a RecyclerView with one row per string, each shown as plain text in a TextView.
 * Long-pressing a row copies its text to the clipboard. updateList swaps in a new list and redraws
 * every row, which is how the activity's search filter shows its results.
 */
package si.peldero.facility

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

class LogAdapter(private var logs: List<String>) : RecyclerView.Adapter<LogAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val log: TextView = view.findViewById(R.id.log)
    }

    override fun getItemCount(): Int {
        return logs.size
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.log_activity_adapter_row, viewGroup, false)
        return ViewHolder(v)
    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val logItem: String = logs[position]
        // Set again on every bind because holders are recycled; the position is taken at bind
        // time, and returning false leaves the long click unconsumed.
        viewHolder.itemView.setOnLongClickListener {
            val context=viewHolder.itemView.context
            pressItem(position,context)
            false
        }
        viewHolder.log.text = logItem
    }

    fun pressItem(position: Int,context:Context){
        // Cast to a nullable type so that a missing clipboard service skips the copy instead of
        // throwing; the toast still shows.
        val clipboard: ClipboardManager? = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText("label", logs[position])
        Toast.makeText(context, "copied to clipboard", Toast.LENGTH_LONG).show()
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip)
        }
    }


    //adapter function
    fun updateList(list: List<String>) {
        // The list is swapped by reference, and notifyDataSetChanged rebinds all rows, since no
        // per-item change is worked out.
        logs = list
        notifyDataSetChanged()
    }
}
