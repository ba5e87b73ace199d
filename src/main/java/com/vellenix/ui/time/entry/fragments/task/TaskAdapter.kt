/*
 * Draws a TaskPresenter's list. Row count and row content come from the presenter, which calls
 * back into each ViewHolder through ITaskView.ItemView to set the header, title, text and new-item
 * marker. Rows are inflated from list_item_task, and a tap reports the row position back to the
 * presenter.
 */
package com.vellenix.ui.time.entry.fragments.task

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.vellenix.R
import com.vellenix.ui.view.RobotoTextView

class TaskAdapter(val presenter: TaskPresenter,
                  val context: Context) : RecyclerView.Adapter<TaskAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        presenter.bindItemView(holder, position)
        // The listener captures the position at bind time, and it is replaced each time the holder
        // is rebound.
        holder.rootView.setOnClickListener {
            presenter.onItemClick(position)
        }
    }

    override fun getItemCount() = presenter.getItemCount()

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_task, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView), TaskPresenter.ITaskView.ItemView {

        override fun showHeader(resId: Int) {
            itemView.findViewById<RobotoTextView>(R.id.header).setVisibility(View.VISIBLE)
            itemView.findViewById<RobotoTextView>(R.id.header).setText(resId)
        }

        override fun hideHeader() {
            itemView.findViewById<RobotoTextView>(R.id.header).setVisibility(View.GONE)
        }

        override fun setTitle(title: String?) {
            itemView.findViewById<AppCompatTextView>(R.id.title).setVisibility(View.VISIBLE)
            // A null title shows the no_project string instead.
            itemView.findViewById<AppCompatTextView>(R.id.title).setText(title ?: context.getString(R.string.no_project))
        }

        override fun setNoDescription() {
            // The title line is hidden, so the row shows only the no_description text.
            itemView.findViewById<AppCompatTextView>(R.id.title).setVisibility(View.GONE)
            setData(context.getString(R.string.no_description))
        }
        
        override fun setAddItem(data: String?) {
            // The title line is hidden, so only the data text shows for this row.
            itemView.findViewById<AppCompatTextView>(R.id.title).setVisibility(View.GONE)
            setData(data)
        }

        override fun setData(data: String?) {
            itemView.findViewById<AppCompatTextView>(R.id.data).setText(data)
        }

        override fun showIsNewItem(show: Boolean) {
            // GONE frees the icon's space, while INVISIBLE would keep it.
            itemView.findViewById<ImageView>(R.id.idNewItem).setVisibility(if (show) View.VISIBLE else View.GONE)
        }
    }

}
