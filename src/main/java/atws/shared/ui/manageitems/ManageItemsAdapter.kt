/*
 * Shows an ItemsModel's items in a RecyclerView as header, regular and reset rows, and lets the
 * user reorder, activate and deactivate regular items. Every change edits model.state first and
 * then submits model.state.items() to an AsyncListDiffer, which works out the row updates. The
 * differ's current list is what all adapter positions index into. Drag starts only from a row's
 * drag handle and stays inside model.state.visibleRange, whose first index is the offset between
 * adapter positions and activeItems indices. The constructor attaches the touch helper and sets
 * itself as the recycler's adapter, so callers only need to construct it.
 */
package atws.shared.ui.manageitems

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import atws.shared.ui.manageitems.IManageableItem.ManageableItemType
import atws.shared.util.BaseUIUtil
import models.ItemsModel
import resources.AttrIds
import resources.DrawableIds
import resources.LayoutIds
import resources.ViewIds
import utils.JsonUtils

internal class ManageItemsAdapter(
    recyclerView: RecyclerView,
    private val model: ItemsModel
) : RecyclerView.Adapter<ManageItemsAdapter.BaseViewHolder>() {

    private val inflater = LayoutInflater.from(recyclerView.context)
    /**
     * Item count, view types and binding all read differ.currentList, so they reflect the last
     * list the differ applied, not the model directly.
     */
    private val differ = AsyncListDiffer(this, ManageableItemDiffCallback)

    /**
     * The rows in this range are the active items, as moveItemAt and onItemClick treat them; for
     * example, with visibleRange 1..4, positions 1 to 4 can move, while a header at 0 or rows from
     * 5 on cannot.
     */
    private fun isMovable(pos: Int) = pos != RecyclerView.NO_POSITION && pos in model.state.visibleRange

    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = when {
            // Only vertical dragging is offered and swipe flags are 0; rows outside the movable
            // range get 0, so they cannot be dragged at all.
            isMovable(viewHolder.bindingAdapterPosition) -> makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            else -> 0
        }

        // Drags begin only through startDrag in the drag handle's touch listener.
        override fun isLongPressDragEnabled() = false

        // Called at each step of a drag; the model and list are reordered at once, so the next
        // call already sees the updated positions.
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val fromPos = viewHolder.bindingAdapterPosition
            val toPos = target.bindingAdapterPosition
            when {
                isMovable(fromPos) && isMovable(toPos) -> {
                    moveItemAt(fromPos, toPos)
                }

                // cancel the drag once it leaves the movable range
                else -> recyclerView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
            }
            // Returning false means ItemTouchHelper does not run its onMoved step; the rows move
            // through the differ's updates instead.
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
    })

    override fun getItemCount() = differ.currentList.size

    init {
        // A first submission to an empty differ is applied immediately, so the rows are present
        // before the helper and recycler are attached.
        differ.submitList(model.state.items())
        touchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = this
    }

    /**
     * Converts adapter positions to activeItems indices by subtracting the range start; with
     * visibleRange starting at 1, a drag from position 3 to 2 moves activeItems[2] to index 1, and
     * then the rebuilt list is submitted.
     */
    private fun moveItemAt(from: Int, to: Int) {
        val offset = model.state.visibleRange.first
        JsonUtils.move(model.state.activeItems, from - offset, to - offset)
        differ.submitList(model.state.items())
    }

    private fun bindItem(holder: BaseViewHolder, position: Int) {
        // getItemViewType pairs each holder type with its item class, so these casts depend on
        // each item's type id matching its class.
        val item = differ.currentList[position]
        when (holder) {
            is RegularViewHolder -> holder.bind(item as ManageableRegularItem)

            is HeaderViewHolder -> holder.bind(item as ManageableHeaderItem)

            is ResetViewHolder -> holder.bind()
        }
    }

    /**
     * Unknown view type ids fall back to a regular row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        ManageableItemType.REGULAR.id -> RegularViewHolder(parent)
        ManageableItemType.HEADER.id -> HeaderViewHolder(parent)
        ManageableItemType.RESET_TO_DEFAULT.id -> ResetViewHolder(parent)
        else -> RegularViewHolder(parent)
    }

    override fun getItemViewType(position: Int) = differ.currentList[position].type.id

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        bindItem(holder, position)
    }

    internal abstract inner class BaseViewHolder(parent: ViewGroup, layoutId: Int) : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false))
    internal inner class HeaderViewHolder(parent: ViewGroup) : BaseViewHolder(parent, LayoutIds.manageItemsHeader) {
        private val titleView = itemView.findViewById<TextView>(ViewIds.headerTitle)
        fun bind(item: ManageableHeaderItem) {
            titleView.text = item.title
        }
    }

    internal inner class RegularViewHolder(parent: ViewGroup) : BaseViewHolder(parent, LayoutIds.manageItemsRegular) {
        private val iconView = itemView.findViewById<ImageView>(ViewIds.itemIcon)
        private val textView = itemView.findViewById<TextView>(ViewIds.itemText)
        private val dragHandle = itemView.findViewById<ViewGroup>(ViewIds.dragHandle)

        /**
         * Toggles a row: an active (movable) row moves to the front of inactiveItems as
         * unselected, and an inactive row is appended to activeItems as selected.
         */
        private fun onItemClick(holder: RegularViewHolder, adapter: ManageItemsAdapter, view: View) {
            val pos = holder.bindingAdapterPosition

            // A row that is being removed or is not yet laid out has no position, so the click is
            // dropped.
            if (pos == RecyclerView.NO_POSITION) return
            val item = adapter.differ.currentList[pos] as ManageableRegularItem

            if (adapter.isMovable(pos)) {
                // The click does nothing when the model's selected count equals the number of
                // active items.
                if (adapter.model.selectedCount() == adapter.model.state.activeItems.size) return

                adapter.model.state.apply {
                    // The item is found by id in the list it leaves; first throws
                    // NoSuchElementException if no entry matches.
                    activeItems.first { it.id == item.id }.let {
                        activeItems.remove(it)
                        inactiveItems.add(0, it.copy(selected = false))
                    }
                }
            } else {
                adapter.model.state.apply {
                    inactiveItems.first { it.id == item.id }.let {
                        inactiveItems.remove(it)
                        activeItems.add(it.copy(selected = true))
                    }
                }
            }
            // The model rebuilds from activeItems and the state is updated before the differ gets
            // the new list, so the displayed rows follow the edited lists.
            adapter.model.state.update(adapter.model.rebuildItems(adapter.model.state.activeItems))
            adapter.differ.submitList(adapter.model.state.items())
        }

        /**
         * Starting the drag on ACTION_DOWN drags the row at once with no long press; returning
         * true consumes every event on the handle.
         */
        private fun onDragTouch(adapter: ManageItemsAdapter, holder: RegularViewHolder, view: View, event: MotionEvent): Boolean {
            view.performClick()
            if (event.action == MotionEvent.ACTION_DOWN) {
                adapter.touchHelper.startDrag(holder)
            }
            return true
        }

        init {
            itemView.setOnClickListener { onItemClick(this, this@ManageItemsAdapter, it) }
        }

        /**
         * Icon image, icon tint and handle visibility all follow item.movable, so active and
         * inactive rows differ in all three.
         */
        fun bind(item: ManageableRegularItem) {
            iconView!!.isVisible = item.iconVisible
            iconView.setImageResource(if (item.movable) DrawableIds.activeItemIcon else DrawableIds.inactiveItemIcon)
            iconView.imageTintList = BaseUIUtil.resolveColorStateList(itemView.context, if (item.movable) AttrIds.activeItemIconTint else AttrIds.inactiveItemIconTint)
            textView.text = item.text
            dragHandle!!.isVisible = item.movable
            dragHandle.setOnTouchListener { view, event -> onDragTouch(this@ManageItemsAdapter, this@RegularViewHolder, view, event) }
        }
    }

    internal inner class ResetViewHolder(parent: ViewGroup) : BaseViewHolder(parent, LayoutIds.manageItemsReset) {
        private val resetButton = itemView.findViewById<TextView>(ViewIds.resetButton)
        fun bind() {
        }

        /**
         * The model restores its defaults first, and then the resulting list is shown.
         */
        private fun onResetClick(adapter: ManageItemsAdapter, view: View) {
            adapter.model.reset()
            adapter.differ.submitList(adapter.model.state.items())
        }

        init {
            resetButton.setOnClickListener { onResetClick(this@ManageItemsAdapter, it) }
        }
    }
}
