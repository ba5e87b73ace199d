/*
 * Shows the user's tags as a checkable, searchable list for a time entry and hands the checked tag
 * ids to the router. Callers set the router and the preselected ids before attaching a view.
 * attachView builds the full list from the user service's scope, filters it by the saved query and
 * renders it. Checking a row changes the TagChecked object that the full and filtered arrays
 * share, so both arrays stay in step.
 */
package com.vellenix.ui.time.entry.fragments.tags

import com.vellenix.core.Tag
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.ui.time.entry.ITimeEntryRouter

class TagsPresenter(val userSvc: IUserService) : BasePresenter(userSvc) {

    lateinit var router: ITimeEntryRouter
    private var view: ITagsView? = null
    private var tagIds: List<Int> = emptyList()
    private var tagItems: Array<TagChecked> = emptyArray()
    private var filteredTagItems: Array<TagChecked> = emptyArray()
    private var searchQuery: String = ""

    fun withRouter(router: ITimeEntryRouter): TagsPresenter {
        this.router = router
        return this
    }

    fun initCheckedTags(tagIds: List<Int>) {
        this.tagIds = tagIds
    }

    fun attachView(view: ITagsView) {
        super.attachView(view)
        this.view = view
        initData()
        initView()

    }

    fun initData() {
        // A tag starts checked when its id is in tagIds from initCheckedTags. Rebuilding, for
        // example after refreshTags, takes checked state from tagIds again, not from earlier taps.
        tagItems = userSvc.scope.tags.map { TagChecked(it, tagIds.contains(it.tagId)) }.toTypedArray()
        search(searchQuery)
    }

    fun initView() {
        if (filteredTagItems.isEmpty()) {
            view?.showEmptyView()
        } else {
            view?.showData()
            // The count uses the full list, so checked tags hidden by the search still count.
            view?.setSelectedCount(tagItems.filter { it.isChecked }.size)
            view?.notifyRecyclerViewDataChanged()
        }
    }

    fun refreshTags() {
        async(userSvc.getTags(), {
            initData()
            view?.setRefreshing(false)
        }, {
            view?.setRefreshing(false)
        })
    }

    fun search(query: String) {
        this.searchQuery = query
        // Matching is a case-insensitive substring test, so an empty query keeps every tag.
        this.filteredTagItems = tagItems.filter { it.tag.tagName.toUpperCase().contains(query.toUpperCase()) }.toTypedArray()
        initView()
    }

    fun bindItemView(itemView: ITagsView.ItemView, position: Int) {
        // The position indexes the filtered array, not tagItems.
        val item = filteredTagItems[position]
        itemView.setChecked(item.isChecked)
        itemView.setName(item.tag.tagName)
    }

    fun onItemCheck(position: Int, isChecked: Boolean) {
        // This element is the same object held in tagItems, so the change also reaches saveTags.
        filteredTagItems[position].isChecked = isChecked
        view?.setSelectedCount(tagItems.filter { it.isChecked }.count())
    }

    fun saveTags() {
        // The router must be set through withRouter first, or reading the lateinit property
        // throws.
        router.showEditTimeEntry(tagItems
                .filter { it.isChecked }
                .map { it.tag.tagId })
    }

    fun getItemCount() = filteredTagItems.size

    override fun detachView() {
        super.detachView()
        // The query is cleared, so the next attach shows every tag.
        this.searchQuery = ""
        view = null
    }

    interface ITagsView : IBaseView {
        fun setSelectedCount(count: Int)
        fun showEmptyView()
        fun showData()
        fun notifyRecyclerViewDataChanged()
        fun setRefreshing(refreshing: Boolean)

        interface ItemView {
            fun setName(nameText: String)
            fun setChecked(isChecked: Boolean)
        }
    }

    data class TagChecked(
            var tag: Tag,
            var isChecked: Boolean
    )
}
