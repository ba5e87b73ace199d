/*
 * A RecyclerView adapter that stores only a row count and leaves each row's content and click
 * handling to the presenter, by position. Calling setSize changes the count and rebinds every row.
 */
package com.vellenix.ui.main

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.list_item_account.view.*

import com.vellenix.R

class AccountAdapter(val presenter: MainPresenter) : RecyclerView.Adapter<AccountAdapter.ViewHolder>() {

    /**
     * The presenter's accounts list must have at least this many entries, or binding indexes past
     * its end.
     */
    private var size: Int = 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is re-set on every bind, so a recycled holder reports the position it was
        // last bound to.
        holder.itemView.setOnClickListener {
            presenter.onAccountSelected(position)
        }
        presenter.onBindAccountItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.list_item_account, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return size
    }

    fun setSize(size: Int) {
        this.size = size
        notifyDataSetChanged()
    }

    /**
     * Rows are exposed only through IItem, so the presenter sets the name and color without
     * touching Android views.
     */
    class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView), MainPresenter.IView.IItem {
        override fun setColor(resColor: Int) {
            // resColor is a color resource id, resolved through the context and applied to both
            // the icon tint and the name text.
            itemView.iconImageView.setColorFilter(ContextCompat.getColor(itemView.context, resColor))
            itemView.nameTextView.setTextColor(ContextCompat.getColor(itemView.context, resColor))
        }

        override fun setName(name: String) {
            itemView.nameTextView.text = name
        }
    }
}
