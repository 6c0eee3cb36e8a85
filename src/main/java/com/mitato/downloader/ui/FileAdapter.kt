/*
 * Lists FileEntry rows with the same item_file layout but no long-press handling. A click on a
 * directory row calls onDir. A click on a file row flips its checkbox, and the checkbox listener
 * then adds or removes the fid in the shared selected set and calls onToggle.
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

/** 文件列表：文件夹不可勾选，点击条目进入（onDir）；文件可勾选，点击条目切换勾选。 */
class FileAdapter(
    private val items: List<FileEntry>,
    private val selected: MutableSet<String>,
    private val onToggle: () -> Unit,
    private val onDir: (FileEntry) -> Unit
) : RecyclerView.Adapter<FileAdapter.VH>() {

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
            // Every branch assigns a click listener, so a holder recycled from a file row stops
            // flipping the hidden checkbox.
            holder.itemView.setOnClickListener { onDir(f) }
        } else {
            holder.cb.visibility = View.VISIBLE
            holder.arrow.visibility = View.GONE
            holder.meta.text = f.readableSize
            // The listener is detached first so that the isChecked assignment below cannot run the
            // previous row's listener against the old fid.
            holder.cb.setOnCheckedChangeListener(null)
            holder.cb.isChecked = selected.contains(f.fid)
            holder.cb.setOnCheckedChangeListener { _, checked ->
                if (checked) selected.add(f.fid) else selected.remove(f.fid)
                onToggle()
            }
            // Flipping the checkbox, rather than editing selected directly, sends row clicks
            // through the same listener. Updates to selected and onToggle therefore happen in one
            // place.
            holder.itemView.setOnClickListener { holder.cb.isChecked = !holder.cb.isChecked }
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val cb: CheckBox = v.findViewById(R.id.cb)
        val name: TextView = v.findViewById(R.id.tvName)
        val meta: TextView = v.findViewById(R.id.tvMeta)
        val arrow: TextView = v.findViewById(R.id.tvArrow)
    }
}
