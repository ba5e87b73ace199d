/*
 * Shows team members in a RecyclerView that holds no row data itself. It only keeps a row count.
 * Binding calls presenter.bindItem, which fills each row through the ItemView setters on a
 * ViewHolder. Row taps go back to presenter.onItemClick with that position.
 */
package com.vellenix.ui.main.fragments.teamview

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.vellenix.R
import com.vellenix.ui.view.RobotoTextView

class MembersAdapter(val presenter: TeamViewPresenter, val context: Context) : RecyclerView.Adapter<MembersAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the list is empty until the presenter calls setSize.
     */
    private var size = 0

    /**
     * Redraws every row, since the adapter cannot tell which rows changed.
     */
    fun setSize(size: Int) {
        this.size = size
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        presenter.bindItem(holder, position)
        // The listener captures the position given to this bind, so a tap reports the index the
        // row was bound at.
        holder.rootView.setOnClickListener { presenter.onItemClick(position) }
    }

    override fun getItemCount() = size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_member, parent, false)

        return ViewHolder(view)
    }

    /**
     * Inner class so it can read the adapter's context for string resources.
     */
    inner class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView), TeamViewPresenter.IView.ItemView {

        override fun setName(name: String) {
            itemView.findViewById<RobotoTextView>(R.id.nameTextView).text = name
        }

        /**
         * Every setter that writes taskTextView also sets its color, because a recycled row may
         * still carry the red from setLongTimer(Int).
         */
        override fun setTask(task: String) {
            itemView.findViewById<RobotoTextView>(R.id.taskTextView).text = task
            itemView.findViewById<RobotoTextView>(R.id.taskTextView).setTextColor(ContextCompat.getColor(itemView.context, R.color.gray_400))
        }

        override fun setTask(task: Int) {
            itemView.findViewById<RobotoTextView>(R.id.taskTextView).text = context.getText(task)
            itemView.findViewById<RobotoTextView>(R.id.taskTextView).setTextColor(ContextCompat.getColor(itemView.context, R.color.gray_400))
        }

        /**
         * Writes the long-timer message into the same task field, in red.
         */
        override fun setLongTimer(text: Int) {
            itemView.findViewById<RobotoTextView>(R.id.taskTextView).text = context.getText(text)
            itemView.findViewById<RobotoTextView>(R.id.taskTextView).setTextColor(ContextCompat.getColor(itemView.context, R.color.red))
        }

        override fun setLastActivity(lastActivity: String) {
            itemView.findViewById<RobotoTextView>(R.id.taskTextView).text = String.format(context.getString(R.string.last_activity), lastActivity)
            itemView.findViewById<RobotoTextView>(R.id.taskTextView).setTextColor(ContextCompat.getColor(itemView.context, R.color.gray_400))
        }

        override fun setTime(time: String) {
            itemView.findViewById<RobotoTextView>(R.id.durationTextView).text = time
        }

        /**
         * INVISIBLE keeps the icon's space, so the row layout does not shift.
         */
        override fun setActive(visible: Boolean) {
            itemView.findViewById<ImageView>(R.id.activeImageView).visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }

        override fun setLongTimer(visible: Boolean) {
            itemView.findViewById<ImageView>(R.id.longImageView).visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }
}
