/*
 * Supplies ViewPager pages, one for each PageItem. Each page inflates pager_item, shows the item's
 * image and places its title at the item's offsets. The inflated root view is itself the page key:
 * isViewFromObject matches it by identity, and destroyItem removes it.
 */
package ru.zalrarel.livecajon.ui.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import ru.zalrarel.livecajon.TutorialActivity
import ru.zalrarel.livecajon.free.R

internal class TutorialPagerAdapter(
        private val context: Context,
        private val items: List<TutorialActivity.PageItem>
) : PagerAdapter() {

    override fun getCount() = items.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because the view is added to the container explicitly below.
        val itemView = inflater.inflate(R.layout.pager_item, container, false)
        val item = items[position]

        (itemView.findViewById<View>(R.id.img_pager_item) as ImageView).setImageResource(item.imageRes)

        with(itemView.findViewById<View>(R.id.text_pager_item) as TextView) {
            (layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = item.textY
                leftMargin = item.textX
            }.also {
                layoutParams = it
            }
            setText(item.titleRes)
        }


        container.addView(itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the root returned by instantiateItem, which the cast assumes is a
        // FrameLayout.
        container.removeView(`object` as FrameLayout)
    }
}
