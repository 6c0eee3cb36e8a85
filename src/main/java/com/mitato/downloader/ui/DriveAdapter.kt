/*
 * Binds FileEntry rows from the user's own drive into a RecyclerView. Directory rows show an arrow
 * and pass click and long-press to onDir and onDirLong. File rows show a checkbox, and its state
 * is stored in the caller-owned selected set of fids, with onToggle called after every change.
 * Selection is read back from that set at bind time, so recycled rows show the right state.
 */
package com.mitato.downloader.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mitato.downloader.R
import com.mitato.downloader.core.FileEntry

/** 我的网盘列表：目录点击进入( onDir )、目录长按( onDirLong )，文件可勾选，点击或长按交给 onFile。 */
class DriveAdapter(
    private val items: List<FileEntry>,
    private val selected: MutableSet<String>,
    private val onToggle: () -> Unit,
    private val onDir: (FileEntry) -> Unit,
    private val onFile: (FileEntry) -> Unit,
    private val onDirLong: (FileEntry) -> Unit
) : RecyclerView.Adapter<DriveAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val f = items[position]
        holder.name.text = f.name
        if (f.isDir) {
            holder.cb.visibility = View.GONE
            holder.arrow.visibility = View.VISIBLE
            holder.meta.text = "文件夹"
            // Both branches assign click and long-click listeners, so a holder recycled from a
            // file row no longer calls onFile.
            holder.itemView.setOnClickListener { onDir(f) }
            // Returning true consumes the long press, so the click listener does not also fire.
            holder.itemView.setOnLongClickListener { onDirLong(f); true }
        } else {
            holder.cb.visibility = View.VISIBLE
            holder.arrow.visibility = View.GONE
            holder.meta.text = f.readableSize
            // A recycled holder still has the previous row's listener. Setting isChecked first
            // would fire it, changing the old fid in selected and calling onToggle for nothing.
            holder.cb.setOnCheckedChangeListener(null)
            // Checked state comes from selected rather than the view, so a row scrolled away and
            // back keeps its tick.
            holder.cb.isChecked = selected.contains(f.fid)
            holder.cb.setOnCheckedChangeListener { _, checked ->
                if (checked) selected.add(f.fid) else selected.remove(f.fid)
                onToggle()
            }
            // 点击或长按条目都交给 onFile
            holder.itemView.setOnClickListener { onFile(f) }
            holder.itemView.setOnLongClickListener { onFile(f); true }
        }
    }

    /**
     * Looks up the item_file child views once per inflated row, so later binds reuse them.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val cb: CheckBox = v.findViewById(R.id.cb)
        val name: TextView = v.findViewById(R.id.tvName)
        val meta: TextView = v.findViewById(R.id.tvMeta)
        val arrow: TextView = v.findViewById(R.id.tvArrow)
    }
}
