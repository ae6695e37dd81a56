/*
 * Lists saved login accounts and appends one fixed row for choosing another account, forwarding
 * clicks to the given LoginChooseUserFragment. Each account row shows the username, a tinted
 * circle with its first letter, and a delete icon that is visible only while isDeleteMode is true.
 * The accounts list and isDeleteMode are public vars, so after changing them the caller must
 * notify the adapter for rows to redraw.
 */
package si.peldero.facility.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import si.peldero.common.models.common.LoginAccount
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.util.tintBackground

class ChooseAccountAdapter(
    var accounts: List<LoginAccount>,
    val listener: LoginChooseUserFragment,
    var isDeleteMode: Boolean = false
) :
    RecyclerView.Adapter<ChooseAccountAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        // Adds one row for the trailing "another account" entry. Two accounts give three rows:
        // positions 0 and 1 are accounts and position 2 is the extra row.
        return accounts.size + 1
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): ChooseAccountAdapter.ViewHolder {

        val v =
            LayoutInflater.from(viewGroup.context).inflate(
                R.layout.choose_user_account,
                viewGroup,
                false
            )
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // True only for account positions. With an empty list itemCount is 1, so position 0 falls
        // through to the extra row.
        if (itemCount > 1 && position < itemCount - 1) {
            //Show saved accounts
            val account = accounts[position]
            viewHolder.apply {
                username.text = account.username
                userIconCircle.text = account.username.firstOrNull().toString().capitalize()
                userIconCircle.tintBackground(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.teal_green
                    )
                )
                itemView.setOnClickListener {
                    listener.onAccountClicked(account)
                }
                // The delete click is wired on every account row, but it can only be reached while
                // the icon is shown.
                deleteIcon.setOnClickListener {
                    listener.onAccountDeleteClicked(account)
                }
                // Visibility is set on every bind because recycled holders keep whatever state
                // their previous row left.
                deleteIcon.visibility = if (isDeleteMode) View.VISIBLE else View.GONE
            }
        } else {
            viewHolder.apply {
                username.text = TranslationUtil.getString(itemView.context, R.string.Another_account)
                userIconCircle.setBackgroundResource(R.drawable.ic_user_login_big)
                userIconCircle.tintBackground(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.primary
                    )
                )
                // The extra row never shows a delete icon, even in delete mode.
                deleteIcon.visibility = View.GONE

                itemView.setOnClickListener {
                    // Leaves account at its default of null, and the flag marks this row's choice.
                    listener.onAccountClicked(anotherAccount = true)
                }
            }

        }

    }

    /**
     * Looks up the three child views once per holder so binding does not search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val username: TextView = view.findViewById(R.id.username)
        internal val userIconCircle: TextView = view.findViewById(R.id.user_icon)
        internal val deleteIcon: ImageView = view.findViewById(R.id.remove_account)
    }
}
