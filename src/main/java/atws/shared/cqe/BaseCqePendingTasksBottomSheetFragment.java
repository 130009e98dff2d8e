/*
 * Shows a bottom sheet built from its fragment arguments: an HTML service message with trailing
 * blanks trimmed, and a button that closes the sheet and opens a link. Subclasses supply only the
 * layout id. The message view and button are both optional, and each is filled only when its view
 * exists in that layout and its argument is non-empty.
 */
package atws.shared.cqe;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.shared.app.BaseClient;
import atws.shared.ui.TwsBottomSheetDialogFragment;

import resources.ViewIds;

import text.StringUtils;

public abstract class BaseCqePendingTasksBottomSheetFragment extends TwsBottomSheetDialogFragment {   
    private View m_rootView;
    private TextView m_serviceText;
    private Button m_viewTasksButton;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the same view is kept in m_rootView and
        // returned at the end.
        m_rootView = inflater.inflate(layoutId(), container, false /* attachToRoot */);

        Bundle args = getArguments();
        // Arguments are required; without them view creation fails at once instead of showing an
        // empty sheet.
        if (args == null) {
            throw new IllegalArgumentException("PendingTasksBottomSheetFragment should have arguments");
        }

        // Either key may be absent and give null, in which case the isNotEmpty checks below leave
        // the related view untouched.
        String linkUrl = args.getString("cqe.url");
        String message = args.getString("cqe.message");

        m_serviceText = (TextView) m_rootView.findViewById(ViewIds.CQE_SERVICE_MESSAGE);
        m_viewTasksButton = (Button) m_rootView.findViewById(ViewIds.CQE_VIEW_TASKS_BUTTON);

        if (m_serviceText != null && StringUtils.isNotEmpty(message)) {
            m_serviceText.setText(Html.fromHtml(message));
            // the second call sets the text without trailing whitespace
            m_serviceText.setText(cleanupTrailingSpaces(Html.fromHtml(message)));
        }

        if (m_viewTasksButton != null && StringUtils.isNotEmpty(linkUrl)) {
            m_viewTasksButton.setText(getReviewTasksButtonText());
            // The listener captures linkUrl, so the link is fixed when the view is created; the
            // sheet is dismissed before the URL is opened.
            m_viewTasksButton.setOnClickListener(view -> {
                dismiss();
                BaseClient.getInstance().openUrl(m_viewTasksButton.getContext(), linkUrl);
            });
        }

        return m_rootView;
    }

    public abstract int layoutId();

    /**
     * Gets rid of extra spaces / rows at the end of the message
     */
    private Spanned cleanupTrailingSpaces(Spanned text) {
        // Only a SpannableStringBuilder is edited in place; any other Spanned comes back
        // unchanged. Each trailing char at or below the space (space, tab, newline, other control
        // chars) is deleted, e.g. "Done\n\n " becomes "Done"; an all-blank text ends up empty.
        if (text instanceof SpannableStringBuilder) {
            SpannableStringBuilder builder = (SpannableStringBuilder) text;
            int lastIndex = builder.length() - 1;
            while (lastIndex >= 0 && builder.charAt(lastIndex) <= ' ') {
                builder.delete(lastIndex, lastIndex + 1);
                lastIndex--;
            }
        }

        return text;
    }

    /**
     * Caption comes from the cqe.linkcaption argument: "" when there are no arguments, and null
     * when arguments exist but lack the key.
     */
    public String getReviewTasksButtonText() {
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getString("cqe.linkcaption"): "";
    }


}
