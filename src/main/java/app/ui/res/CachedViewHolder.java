/*
 * Caches child views of a RecyclerView item by resource id, so repeated lookups skip findViewById.
 * viewCache must be assigned before the first call, because the constructor leaves it null.
 */
package app.ui.res;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CachedViewHolder extends RecyclerView.ViewHolder {
    public SparseArray<View> viewCache;
    
    public View findCachedView(int resourceId) {
        View view = viewCache.get(resourceId);
        if (view != null) {
            return view;
        }

        view = itemView.findViewById(resourceId);
        // Views that are not found are not cached, so an absent id is searched again on every
        // call.
        if (view != null) {
            viewCache.put(resourceId, view);
        }

        return view;
    }

    protected CachedViewHolder(View itemView) {
        super(itemView);
    }
}
