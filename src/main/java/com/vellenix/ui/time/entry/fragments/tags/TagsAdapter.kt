/*
 * Shows the tag list with a checkbox per row; the TagsPresenter supplies both the row count and
 * the content of each row. On each bind the presenter fills the ViewHolder through its ItemView
 * methods. The adapter then wires the holder so that any check change reaches the presenter as a
 * position and a new checked state.
 */
package com.vellenix.ui.time.entry.fragments.tags

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.vellenix.R

class TagsAdapter(val presenter: TagsPresenter,
                  val context: Context) : RecyclerView.Adapter<TagsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {

        val rootView = LayoutInflater.from(context).inflate(R.layout.list_item_tag, parent, false)

        return ViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        presenter.bindItemView(holder, position)

        // Set again on every bind, replacing the old listeners, so the callback reports this row's
        // current position.
        holder.setCheckBoxListener {
            presenter.onItemCheck(position, it)
        }

    }

    override fun getItemCount(): Int {
        return presenter.getItemCount()
    }

    class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView), TagsPresenter.ITagsView.ItemView {
        private val name: TextView = rootView.findViewById<TextView>(R.id.tagName)
        private val checkBox: CheckBox = rootView.findViewById<CheckBox>(R.id.isTagChecked)
        /**
         * Shadows the constructor parameter; it is the view found by id inside the row, and it
         * takes the row-wide click.
         */
        private val rootView: View = rootView.findViewById(R.id.rootView)

        fun setCheckBoxListener(callback: (Boolean) -> Unit) {

            checkBox.setOnClickListener {
                // By the time the click listener runs, the CheckBox has already toggled itself, so
                // isChecked is the new state.
                callback.invoke(checkBox.isChecked)
            }

            // a click anywhere on the row toggles the checkbox
            rootView.setOnClickListener {
                // The row click flips the box by hand and then reports the result. For example, an
                // unchecked box becomes checked and the callback gets true.
                setChecked(!checkBox.isChecked)
                callback.invoke(checkBox.isChecked)
            }

        }

        override fun setName(nameText: String) {
            name.text = nameText
        }

        override fun setChecked(isChecked: Boolean) {
            checkBox.isChecked = isChecked
        }
    }
}
