/*
 * Shows a project list whose rows are filled and handled by a ProjectPresenter, while the adapter
 * holds only a row count. The presenter sets that count through setSize, and each bind hands the
 * presenter a ViewHolder as an ItemView together with the row position. The presenter then chooses
 * a header, divider, client and project text, or the no-project label. Row clicks go back to the
 * presenter as positions.
 */
package com.vellenix.ui.time.entry.fragments.project

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vellenix.R
import com.vellenix.ui.view.RobotoTextView

class ProjectsAdapter(val presenter: ProjectPresenter, val context: Context) : RecyclerView.Adapter<ProjectsAdapter.ViewHolder>() {

    /**
     * The only data the adapter keeps; getItemCount returns it.
     */
    private var size = 0

    fun setSize(size: Int) {
        // Every change redraws all rows, so each row is bound again with a fresh position.
        this.size = size
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        presenter.bindItem(holder, position)

        // The listener captures the position from this bind and is replaced on the next bind.
        holder.rootView.setOnClickListener {
            presenter.onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.list_item_project, parent, false)

        return ViewHolder(view)
    }

    /**
     * Declared inner so that setNoProject can read the adapter's context.
     */
    inner class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView), ProjectPresenter.IView.ItemView {

        override fun showHeader(resId: Int) {
            // The header is looked up by id on each call; it is made visible first so a row reused
            // after hideHeader shows it again.
            itemView.findViewById<RobotoTextView>(R.id.header).visibility = View.VISIBLE
            itemView.findViewById<RobotoTextView>(R.id.header).setText(resId)
        }

        override fun hideHeader() {
            itemView.findViewById<RobotoTextView>(R.id.header).visibility = View.GONE
        }

        override fun setDivider(visible: Boolean) {
            itemView.findViewById<View>(R.id.divider).visibility = if (visible) View.VISIBLE else View.GONE
        }

        override fun setTitle(title: String) {
            itemView.findViewById<AppCompatTextView>(R.id.clientName).text = title
        }

        override fun setData(data: String) {
            itemView.findViewById<AppCompatTextView>(R.id.projectName).text = data
        }

        override fun setNoProject() {
            // Clears the client text and puts the no-project string in the project slot.
            setTitle("")
            setData(context.getString(R.string.no_project))
        }
    }
}
