/*
 * Feeds a RecyclerView from buttons registered per view type: each non-null button given to
 * setButton becomes one item, and items are ordered by ascending view type. The visible list holds
 * only types whose button is non-null, and each holder wraps the registered Button view directly,
 * so bindButton has nothing to bind here.
 */
package atws.activity.contractdetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ButtonAdapter extends RecyclerView.Adapter {

    public ArrayList visibleViewTypes = new ArrayList();
    public HashMap buttonsByType = new HashMap();

    public void setButton(int viewType, Button button) {
        // Null is stored too, so the map entry is replaced rather than removed.
        buttonsByType.put(viewType, button);
        if (button != null) {
            if (!visibleViewTypes.contains(viewType)) {
                visibleViewTypes.add(viewType);
            }
        } else {
            // The list holds each type at most once, so stopping at the first match removes it
            // fully.
            for (int i = 0; i < visibleViewTypes.size(); i++) {
                if ((int)visibleViewTypes.get(i) == viewType) {
                    visibleViewTypes.remove(i);
                    break;
                }
            }
        }

        Collections.sort(visibleViewTypes);
        notifyDataSetChanged();
    }

    public void bindButton(ButtonViewHolder holder, int position) {

    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {
        public ButtonViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ButtonViewHolder((View)buttonsByType.get(viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindButton((ButtonViewHolder)holder, position);
    }

    @Override
    public int getItemCount() {
        return visibleViewTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (int)visibleViewTypes.get(position);
    }

}
