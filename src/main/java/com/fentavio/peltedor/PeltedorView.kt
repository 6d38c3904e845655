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
import com.fentavio.peltedor.analytics.PeltedorEvent
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.network.DataSource
import com.fentavio.peltedor.data.managers.processing.DataSource2
import com.fentavio.peltedor.data.managers.processing.PeltedorDataManager
import com.fentavio.peltedor.data.managers.storage.LocalStorage
import com.fentavio.peltedor.storylypresenter.StoryGroupDialog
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

    /** Whether the groups of the current init have arrived, or failed to. */
    private var loaded = false

    /** A story asked for before the groups arrived: group id, story id, play mode. */
    private var pendingOpen: Triple<String, String?, PlayMode>? = null

    private val groupList = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = groupAdapter
    }

    init {
        addView(groupList, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    private fun load(init: PeltedorInit) {
        loaded = false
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
            post {
                loaded = true
                peltedorListener?.peltedorLoadFailed(this, message)
                openPending()
            }
        }
        manager.requestDataProcessing(DataSource2.PeltedorLocalData)
        manager.requestDataProcessing(DataSource2.PeltedorData)
    }

    private fun onGroupsLoaded(manager: PeltedorDataManager, groupItems: List<PeltedorGroupItem>, type: DataSource2, source: DataSource) {
        // A response of the list service is kept for the next start, which shows it at once.
        if (type == DataSource2.PeltedorData && source != DataSource.Local) manager.writeLocalData()
        loaded = true
        peltedorListener?.peltedorLoaded(this, groupItems.map { it.toStoryGroup() }, source)
        openPending()
    }

    private fun showGroups(items: List<PeltedorGroupItem>) {
        groups = items
        groupAdapter.notifyDataSetChanged()
    }

    private fun openPending() {
        pendingOpen?.let { (groupId, storyId, playMode) ->
            pendingOpen = null
            openStory(groupId, storyId, playMode)
        }
    }

    /**
     * Opens the story player at the given group, at storyId or its first story whose conditions
     * are met. With PlayMode.Default the following groups play after it. Asked before the groups
     * have arrived, it opens them once they do.
     */
    @JvmOverloads
    fun openStory(storyGroupId: String, storyId: String?, playMode: PlayMode = PlayMode.Default): Boolean {
        val init = peltedorInit
        if (init != null && !loaded) {
            pendingOpen = Triple(storyGroupId, storyId, playMode)
            return true
        }
        val index = groups.indexOfFirst { it.id == storyGroupId }
        val group = groups.getOrNull(index)
        val storyIndex = group?.stories?.indexOfFirst { if (storyId == null) playerListener.isStoryActive(it) else it.id == storyId } ?: -1
        if (init == null || group == null || storyIndex == -1) {
            peltedorListener?.peltedorStoryShowFailed(this, "No story $storyId in story group $storyGroupId")
            return false
        }
        val shown = when (playMode) {
            PlayMode.Default -> groups.drop(index)
            PlayMode.StoryGroup -> listOf(group)
            PlayMode.Story -> listOf(group.copy().apply { updateStories(listOf(group.stories[storyIndex])) })
        }
        StoryGroupDialog(context, init.config, shown, 0, if (playMode == PlayMode.Story) 0 else storyIndex, playerListener).show()
        peltedorListener?.peltedorStoryShown(this)
        return true
    }

    private val playerListener = object : StoryGroupDialog.Listener {
        override fun isStoryActive(story: GroupItemData): Boolean =
            dataManager?.updateStoryCondition(story) ?: story.isActive

        override fun onStoryShown(group: PeltedorGroupItem, story: GroupItemData) {
            // The data manager reads a story's seen state under this key.
            val key = group.groupId + "_" + story.id + (group.abSetId?.let { "_$it" } ?: "")
            LocalStorage(context).set(key, true)
            dataManager?.requestDataProcessing(DataSource2.SeenStateUpdate)
            peltedorListener?.peltedorEvent(this@PeltedorView, PeltedorEvent.StoryViewed, group.toStoryGroup(), story.toStory(), null)
        }

        override fun onActionClicked(group: PeltedorGroupItem, story: GroupItemData, actionUrl: String?) {
            peltedorListener?.peltedorActionClicked(this@PeltedorView, story.toStory().copy(actionUrl = actionUrl ?: story.actionUrl))
        }

        override fun onComponentAnswered(group: PeltedorGroupItem, story: GroupItemData, component: StoryComponent) {
            // Kept where ConditionalResultsManager reads the answers: a poll's first option as
            // true, its second as false; a quiz's option index.
            when (component) {
                is StoryPollComponent -> LocalStorage(context, "stryly-poll-results").set(component.id, component.selectedOptionIndex == 0)
                is StoryQuizComponent -> LocalStorage(context, "stryly-quiz-results").set(component.id, component.selectedOptionIndex)
                is StoryImageQuizComponent -> LocalStorage(context, "stryly-image-quiz-results").set(component.id, component.selectedOptionIndex)
            }
            dataManager?.updateComponentState(component, groups)
            peltedorListener?.peltedorUserInteracted(this@PeltedorView, group.toStoryGroup(), story.toStory(), component)
        }

        override fun onClosed() {
            peltedorListener?.peltedorStoryDismissed(this@PeltedorView)
        }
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
            itemView.setOnClickListener { openStory(group.id, null, PlayMode.Default) }
        }
    }
}
