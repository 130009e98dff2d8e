/*
 * Shows a non-cancelable message dialog whose text names an account partition page and a
 * marketplace page, and turns those names into links once the link addresses are known.
 * createDialog fills the message with plain names and attaches ShowListener. When the dialog
 * appears, ShowListener asks LinksCache for the EXCLUDED_PARTITIONS links, and the delivered map
 * is handed to BaseTwsPlatform.executeTask, which rebuilds the same message with anchors. The
 * title travels in the argument Bundle under a single key that buildArguments writes and that both
 * createDialog and the runnable read. Any dismissal runs the feature intro check for the owning
 * activity.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import atws.shared.app.ActivityAwareDialog;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.FeatureIntroManager;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;
import control.LinksCache;
import app.links.LinkItem;
import links.LinksCallback;
import app.links.LinksRequest;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import utils.Logger2;

import java.util.Map;

/**
  Custom dialog to display message with active links and prompt
 */
public class InteractiveAdvisorsDialog extends ActivityAwareDialog {

    public View contentView;

    public InteractiveAdvisorsDialog(final Activity owner) {
        super(owner);
        contentView = getLayoutInflater().inflate(getLayoutId(), null);
        setView(contentView);
        // Because the dialog is not cancelable, the default back handling does not close it;
        // onBackPressed below dismisses it explicitly.
        setCancelable(false);
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceStrings.getString(StringIds.positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // This runs for both the OK button and the back press, since both paths end in dismiss().
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FeatureIntroManager.instance.checkIntro(owner, owner.getIntent());
            }
        });
    }

    /**
     * The key written here must match the one read in createDialog and in LinksLoadedRunnable; a
     * bundle without it puts a null title into the message.
     */
    public static Bundle buildArguments(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("INTERACTIVE_ADVISORS_TITLE", title);
        return bundle;
    }

    public static Dialog createDialog(final Activity owner, final Bundle args) {
        InteractiveAdvisorsDialog result = new InteractiveAdvisorsDialog(owner);
        // The suffix view shows the partition name inside parentheses.
        TextView suffix = (TextView) result.getContentView().findViewById(ViewIds.partition_suffix);
        suffix.setText("(" + ResourceStrings.getString(StringIds.account_partition) + ")");
        String title = args.getString("INTERACTIVE_ADVISORS_TITLE");
        final TextView messageView = (TextView) result.getContentView().findViewById(ViewIds.message);
        // The format arguments, in order, are: the title, a double line break between paragraphs,
        // the partition name and the marketplace name. The runnable later passes the same order
        // with the names turned into links.
        messageView.setText(BaseUIUtil.htmlToSpanned(ResourceStrings.getFormatted(StringIds.interactive_advisors_message, title, "<br/><br/>", ResourceStrings.getString(StringIds.account_partition), ResourceStrings.getString(StringIds.investors_marketplace))),
                TextView.BufferType.SPANNABLE);
        // The listener keeps the message view and the args so it can redo this formatting with
        // links after the dialog appears.
        attachShowListener(result, messageView, args);
        return result;
    }

    /**
     * Attach {@link DialogInterface.OnShowListener} to dialog to be able to replace link names to actual link.
     */
    public static void attachShowListener(Dialog result, final TextView messageView, final Bundle args) {
        result.setOnShowListener(new ShowListener(messageView, args));
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    public int getLayoutId() {
        return LayoutIds.interactive_advisors_dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The explicit dismiss is needed because the dialog is not cancelable, so the base back
        // handling alone would leave it open.
        dismiss();
    }

    /**
     * Listener to replace links names to actual links on showing.
     */
    public static class ShowListener implements OnShowListener {

        public final TextView textView;
        public final Bundle args;

        public ShowListener(TextView textView, Bundle args) {
            this.textView = textView;
            this.args = args;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // The request uses the EXCLUDED_PARTITIONS list, whose first and second entries are
            // later read as the marketplace link key and the partition link key.
            LinksCache.getInstance().requestLinksIfMissing(LinksRequest.EXCLUDED_PARTITIONS, new LinksReceiver(ShowListener.this));
        }

        public class LinksReceiver implements LinksCallback {

            public final ShowListener showListener;

            public LinksReceiver(ShowListener showListener) {
                this.showListener = showListener;
            }

            @Override
            public void onError(String errorMessage) {
                // On error the message keeps its plain names and no link is added.
                Logger2.logError("getting Investors' Marketplace link and Account Partition link failed due to " + errorMessage);
            }

            @Override
            public void deliver(final Map links) {
                // The text update does not happen here; it runs in the task passed to
                // BaseTwsPlatform.executeTask.
                BaseTwsPlatform.executeTask(new LinksLoadedRunnable(links));
            }

            public class LinksLoadedRunnable implements Runnable {
                public final Map links;

                public LinksLoadedRunnable(Map links) {
                    this.links = links;
                }

                @Override
                public void run() {
                    // A null map leaves the text untouched. If only one link is missing, only that
                    // name stays plain text.
                    if (links != null) {
                        String linkMarketName = ResourceStrings.getString(StringIds.investors_marketplace);
                        String accountPartitionName = ResourceStrings.getString(StringIds.account_partition);
                        LinkItem marketLink = LinksCache.firstLink((String) LinksRequest.EXCLUDED_PARTITIONS.get(0), links);
                        if (marketLink != null) {
                            // The visible link text stays the resource name; only the href comes
                            // from the resolved URL.
                            linkMarketName = "<a href=\"" + marketLink.getResolvedUrl() + "\">" + ResourceStrings.getString(StringIds.investors_marketplace) + "</a>";
                        }
                        LinkItem accountPartitionLink = LinksCache.firstLink((String) LinksRequest.EXCLUDED_PARTITIONS.get(1), links);
                        if (accountPartitionLink != null) {
                            accountPartitionName = "<a href=\"" + accountPartitionLink.getResolvedUrl() + "\">" + ResourceStrings.getString(StringIds.account_partition) + "</a>";
                        }
                        // Both setClickable and the LinkMovementMethod set below are needed for
                        // the anchors in the spanned text to open on tap.
                        showListener.textView.setClickable(true);
                        showListener.textView.setText(BaseUIUtil.htmlToSpanned(ResourceStrings.getFormatted(StringIds.interactive_advisors_message, showListener.args.getString("INTERACTIVE_ADVISORS_TITLE"), "<br/><br/>", accountPartitionName, linkMarketName)),
                                TextView.BufferType.SPANNABLE);
                        showListener.textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }
        }
    }
}
