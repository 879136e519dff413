/*
 * A RecyclerView that also reports it can scroll up while its first attached child sits partly
 * above the top edge, even when the default check says it cannot.
 */
package ru.zalrarel.livecajon.ui.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LiveCajonRecyclerView extends RecyclerView {

    public LiveCajonRecyclerView(Context context) {
        super(context);
    }

    public LiveCajonRecyclerView(Context context, AttributeSet aSet) {
        super(context, aSet);
    }

    public LiveCajonRecyclerView(Context context, AttributeSet aSet, int defStyle) {
        super(context, aSet, defStyle);
    }

    @Override
    public boolean canScrollVertically(int direction) {

        // Upwards: also scrollable while the first child is partly hidden above the top
        if (direction < 1) {
            boolean original = super.canScrollVertically(direction);
            // Example: if super says false and child 0 has top -12, the result is true; with top 0
            // it stays false. Directions of 1 and above go to super unchanged.
            return !original && getChildAt(0) != null && getChildAt(0).getTop() < 0 || original;
        }

        return super.canScrollVertically(direction);
    }
}
