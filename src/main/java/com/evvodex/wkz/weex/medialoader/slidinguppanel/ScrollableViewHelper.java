/*
 * Measures how far a ScrollView, ListView or RecyclerView has scrolled from its top, or how far it
 * can still scroll toward its bottom. For lists, every item outside the screen is assumed to be as
 * tall as the visible child being measured.
 */
package com.evvodex.wkz.weex.medialoader.slidinguppanel;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollableViewHelper {

    /**
     * 计算可滚动视图的滚动位置
     *
     * @param scrollableView 可滚动视图
     * @param scrollingUp    true 时返回顶部已滚出的距离，否则返回底部剩余可滚动的距离
     * @return 滚动位置，无法计算时为 0
     */
    public int getScrollableViewScrollPosition(View scrollableView, boolean scrollingUp) {
        if (scrollableView == null) {
            return 0;
        }

        if (scrollableView instanceof ScrollView) {
            if (scrollingUp) {
                return scrollableView.getScrollY();
            } else {
                ScrollView scrollView = (ScrollView) scrollableView;
                View child = scrollView.getChildAt(0);
                // The remaining distance is the bottom of the single child minus the bottom of the
                // visible window. For example, child bottom 2000, height 800 and scrollY 500 give
                // 2000 - 1300 = 700.
                return (child.getBottom() - (scrollView.getHeight() + scrollView
                        .getScrollY()));
            }

        } else if (scrollableView instanceof ListView && ((ListView) scrollableView).getChildCount() > 0) {
            ListView listView = (ListView) scrollableView;
            if (listView.getAdapter() == null) {
                return 0;
            }
            if (scrollingUp) {
                View child = listView.getChildAt(0);
                // Rows above the first visible one are counted at that row's height, plus the part
                // of it already scrolled off. For example, position 3, height 100 and top -40 give
                // 300 + 40 = 340.
                return listView.getFirstVisiblePosition() * child.getHeight() - child.getTop();
            } else {
                View child = listView.getChildAt(listView.getChildCount() - 1);
                int lastVisiblePosition = listView.getLastVisiblePosition();
                // The rows after the last visible one, times that child's height, plus how far the
                // child reaches past the list's bottom edge.
                return (listView.getAdapter().getCount() - lastVisiblePosition - 1) * child.getHeight() + child.getBottom() - listView.getBottom();
            }

        } else if (scrollableView instanceof RecyclerView
                && ((RecyclerView) scrollableView).getChildCount() > 0) {
            RecyclerView recyclerView = (RecyclerView) scrollableView;
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

            if (recyclerView.getAdapter() == null) {
                return 0;
            }
            if (scrollingUp) {
                View child = recyclerView.getChildAt(0);
                // Same estimate as for ListView, but decorated height and top are used, so item
                // decorations count toward the distance.
                return recyclerView.getChildLayoutPosition(child) * lm.getDecoratedMeasuredHeight(child) - lm.getDecoratedTop(child);
            } else {
                View child = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                // Items after the last visible one are counted at that child's height, as for
                // ListView above.
                return (recyclerView.getAdapter().getItemCount() - recyclerView.getChildLayoutPosition(child) - 1) * lm.getDecoratedMeasuredHeight(child) + lm.getDecoratedBottom(child) - recyclerView.getBottom();
            }
        }
        // Other view types, and lists with no laid-out children, fall through to 0.
        return 0;
    }
}
