package com.fentavio.peltedor

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.Volley
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.network.DataSource
import com.fentavio.peltedor.data.managers.processing.DataSource2
import com.fentavio.peltedor.data.managers.processing.PeltedorDataManager
import il.co.eltevik.lupagroupa.R

/**
 * The stories bar: loads the story groups of peltedorInit's token, shows them in a row and opens
 * them in the story player.
 */
class PeltedorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var peltedorListener: PeltedorListener? = null

    /** Setting it (again) loads the groups of its token. */
    var peltedorInit: PeltedorInit? = null
        set(value) {
            field = value
            value?.let { load(it) }
        }

    private val analytics = AnalyticsTracker()
    private var dataManager: PeltedorDataManager? = null
    private val imageQueue: RequestQueue by lazy { Volley.newRequestQueue(context) }
    private val groupAdapter = GroupAdapter()

    internal var groups: List<PeltedorGroupItem> = emptyList()
        private set

    private val groupList = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = groupAdapter
    }

    init {
        addView(groupList, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    private fun load(init: PeltedorInit) {
        layoutDirection = init.config.layoutDirection.layoutDirection
        val manager = dataManager?.also { it.updatePeltedorInit(init) }
            ?: PeltedorDataManager(context, init, analytics).also { dataManager = it }
        manager.onRefreshCallback = { items, _ ->
            post { items?.let { showGroups(manager.placeNudgeItems(it.groups, 0)) } }
        }
        manager.onUpdateCallback = { groupItems, type, source, _ ->
            post { onGroupsLoaded(manager, groupItems, type, source) }
        }
        manager.errorCallback = { message ->
            post { peltedorListener?.peltedorLoadFailed(this, message) }
        }
        manager.requestDataProcessing(DataSource2.PeltedorLocalData)
        manager.requestDataProcessing(DataSource2.PeltedorData)
    }

    private fun onGroupsLoaded(manager: PeltedorDataManager, groupItems: List<PeltedorGroupItem>, type: DataSource2, source: DataSource) {
        // A response of the list service is kept for the next start, which shows it at once.
        if (type == DataSource2.PeltedorData && source != DataSource.Local) manager.writeLocalData()
        peltedorListener?.peltedorLoaded(this, groupItems.map { it.toStoryGroup() }, source)
    }

    private fun showGroups(items: List<PeltedorGroupItem>) {
        groups = items
        groupAdapter.notifyDataSetChanged()
    }

    private inner class GroupAdapter : RecyclerView.Adapter<GroupHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupHolder =
            GroupHolder(LayoutInflater.from(parent.context).inflate(R.layout.peltedor_group_item, parent, false))

        override fun getItemCount(): Int = groups.size

        override fun onBindViewHolder(holder: GroupHolder, position: Int) {
            holder.bind(groups[position])
        }
    }

    private inner class GroupHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.peltedor_group_icon)!!
        private val title: TextView = view.findViewById(R.id.peltedor_group_title)!!

        fun bind(group: PeltedorGroupItem) {
            title.text = group.title
            icon.alpha = if (group.seen) 0.5f else 1f
            icon.setImageDrawable(null)
            icon.tag = group.iconUrl
            group.iconUrl?.let { url ->
                imageQueue.add(ImageRequest(url, { bitmap -> if (icon.tag == url) icon.setImageBitmap(bitmap) },
                    0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, null))
            }
        }
    }
}
