/*
 * Adapts a list of TokenChoice items to a RecyclerView whose selection handling comes from
 * SelectionAdapter. Each row is inflated from a layout resource, user_token_item unless the caller
 * gives another, and bound by bindToken, which applies the selection state and shows the token's
 * display name. getPosition and indexOfToken map a token back to its row by equals. The list is
 * held as given, so changes to it by the owner appear in the counts and bindings.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.SelectionAdapter;

import resources.LayoutIds;
import resources.ViewIds;

import tokens.TokenChoice;

import java.util.ArrayList;

public class UserTokenAdapter extends SelectionAdapter {

    public final ArrayList tokens;
    public final LayoutInflater inflater;
    public final int layoutResId;

    public UserTokenAdapter(ArrayList tokens, Context ctx) {
        this(tokens, ctx, LayoutIds.user_token_item);
    }

    public UserTokenAdapter(ArrayList tokens, Context ctx, int layoutResId) {
        super(0, 0);
        // A null list becomes an empty one, so counts and lookups never see null.
        this.tokens = tokens == null
                ? new ArrayList<>(0)
                : tokens;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
    }

    @Override
    public int getPosition(Object item) {
        // Casts the item, so anything other than a TokenChoice throws ClassCastException.
        return indexOfToken((TokenChoice) item);
    }

    /**
     * Linear search by equals; returns -1 when absent and the first index when the list holds
     * duplicates.
     */
    public int indexOfToken(TokenChoice token) {
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).equals(token)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return tokens.size();
    }

    @Override
    public TokenChoice getItem(int position) {
        return (TokenChoice) tokens.get(position);
    }

    public void bindToken(TokenViewHolder holder, int position) {
        // The base class applies selection state before the label text is set.
        super.bindSelectionState(holder, position);
        holder.label.setText(((TokenChoice) tokens.get(position)).getDisplayName());
    }

    @Override
    public TokenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutResId, parent, false);
        return new TokenViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindToken((TokenViewHolder) holder, position);
    }

    public static class TokenViewHolder extends SelectionAdapter.SelectionViewHolder {

        public final TextView label;
        public final ImageView icon;

        public TokenViewHolder(View root, SelectionAdapter adapter) {
            super(root, adapter);
            label = root.findViewById(ViewIds.token_label);
            // The icon is left null; only the label is bound.
            icon = null;
        }
    }
}
