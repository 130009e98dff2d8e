package app.lorvavia.errors;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceStrings;
import atws.app.R;
import atws.lorvavia.LorvaViaErrorInfo;
import atws.shared.ui.BindableAdapter;
import atws.shared.ui.SelectionAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * The errors of the authenticator that the debug errors screen lists, one row each (code and
 * title over the message). A tapped row goes to the click listener with its LorvaViaErrorInfo.
 * The authenticator service is a stand-in on this host, so the errors are the ones its pages can
 * show here.
 */
public class LorvaViaErrorsAdapter extends BindableAdapter {

    private final LayoutInflater m_inflater;
    private final List<LorvaViaErrorInfo> m_errors;

    public LorvaViaErrorsAdapter(Activity activity) {
        super(0, 0);
        m_inflater = LayoutInflater.from(activity);
        m_errors = Arrays.asList(
                new LorvaViaErrorInfo(1, ResourceStrings.getString(R.string.ERROR), ResourceStrings.getString(R.string.LORVAVIA_NOT_AVAILABLE)));
    }

    @Override
    public int getItemCount() {
        return m_errors.size();
    }

    @Override
    public LorvaViaErrorInfo getItem(int position) {
        return m_errors.get(position);
    }

    @Override
    public int getPosition(Object item) {
        return m_errors.indexOf(item);
    }

    /** The list's page gives its RecyclerView no layout manager: the rows go one under another. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ErrorViewHolder(m_inflater.inflate(android.R.layout.simple_list_item_2, parent, false), this);
    }

    public static class ErrorViewHolder extends BindableViewHolder {
        private final TextView m_title;
        private final TextView m_message;

        public ErrorViewHolder(View itemView, SelectionAdapter owner) {
            super(itemView, owner);
            m_title = itemView.findViewById(android.R.id.text1);
            m_message = itemView.findViewById(android.R.id.text2);
        }

        @Override
        public void bindItem(Object item) {
            LorvaViaErrorInfo error = (LorvaViaErrorInfo) item;
            m_title.setText(error.toString());
            m_message.setText(error.message());
        }
    }
}
