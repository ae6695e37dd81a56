/*
 * Binds the message EditText to state owned elsewhere: getMessage supplies the text to show and
 * onMessageChanged receives each edit. Every bind creates and attaches a new TextWatcher, and
 * onDestroy detaches it along with the hint and the editor action listener.
 */
package si.peldero.facility.noticeboard.add

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setActionDoneListener

class NoticeAddMessageViewHolder(view: View,
                                 private val getMessage: () -> String?,
                                 private val onMessageChanged: (String?) -> Unit) : FlexListAdapter.ViewHolder<NoticeAddMessageDataItem>(view) {
   private val message = view.findViewById<EditText>(R.id.message)
   private var textWatcher: TextWatcher? = null

   override fun onBind(position: Int, item: NoticeAddMessageDataItem, payloads: List<Any>) {
      message.hint = item.messageHint
      // The text is restored before this bind's watcher is attached, so setting it does not report
      // back through onMessageChanged.
      message.setText(getMessage())
      message.setActionDoneListener {
         message.hideKeyboard()
      }
      message.setRawInputType(InputType.TYPE_CLASS_TEXT)
      textWatcher = object : TextWatcher {
         override fun afterTextChanged(s: Editable?) {
            // An empty field is reported as null rather than as an empty string.
            onMessageChanged.invoke(s?.let { if (it.isEmpty()) null else s.toString() })
         }

         override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

         override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
      }
      message.addTextChangedListener(textWatcher)
   }

   override fun onDestroy() {
      message.hint = null
      message.setOnEditorActionListener(null)
      // Removing the watcher keeps a reused view from accumulating listeners across binds.
      textWatcher?.let(message::removeTextChangedListener)
      textWatcher = null
   }
}
