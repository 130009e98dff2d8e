/*
 * Lays out the referral screen from a bundle of layout, image, title and text ids. It shows only
 * the share buttons whose bit is set in the share-action mask and forwards button taps to a
 * ShareClickListener. A ProgressIndicator shows loading or error over the content, and its state
 * is saved and restored by enum ordinal across recreation. Subclasses supply the share buttons and
 * the disclaimer text.
 */
package atws.activity.rating;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.login.LanguageManager;

import utils.Logger2;

public abstract class FriendReferralFragment extends BaseFragment {

    /**
     * Argument keys written by createBundle and read in onCreateViewGuarded.
     */
    private static final String SHARE_ACTIONS = "FriendReferralFragment.SHARE_ACTIONS";
    private static final String DESCRIPTION_LAYOUT = "FriendReferralFragment.DESCRIPTION_LAYOUT";
    private static final String ACTIONS_LAYOUT = "FriendReferralFragment.ACTIONS_LAYOUT";
    private static final String CONTENT_IMAGE = "FriendReferralFragment.CONTENT_IMAGE";
    private static final String TITLE_TEXT = "FriendReferralFragment.TITLE_TEXT";
    private static final String CONTENT_TEXT = "FriendReferralFragment.CONTENT_TEXT";
    private static final String BOLD_TITLES = "FriendReferralFragment.BOLD_TITLES";
    private static final String PROGRESS_STATE = "FriendReferralFragment.progressState";

    /**
     * Created with the fragment, so it can hold a restored state before any view exists. bind
     * applies that state later.
     */
    private final ProgressIndicator m_progressIndicator = new ProgressIndicator();
    /**
     * Set by the hosting activity. Taps made before it is set are dropped.
     */
    private ShareClickListener m_listener;

    public interface ShareClickListener {
        void onShareClicked(int shareAction);
    }

    /**
     * Distinct bits so the available actions combine into one mask. INITIAL is never offered as a
     * button and only marks a "show the link" request.
     */
    public static final int SMS = 1;
    public static final int EMAIL = 2;
    public static final int CLIPBOARD = 4;
    public static final int SHARE = 8;
    public static final int INITIAL = 16;

    /**
     * shareActions is the bit mask built by the activity. content is stored as a CharSequence so
     * styled text survives.
     */
    public static Bundle createBundle(int shareActions, int descriptionLayoutId, int actionsLayoutId, int contentImageId, int titleId, CharSequence content, boolean shouldBoldTitles) {
        Bundle bundle = new Bundle();
        bundle.putInt(SHARE_ACTIONS, shareActions);
        bundle.putInt(DESCRIPTION_LAYOUT, descriptionLayoutId);
        bundle.putInt(ACTIONS_LAYOUT, actionsLayoutId);
        bundle.putInt(CONTENT_IMAGE, contentImageId);
        bundle.putInt(TITLE_TEXT, titleId);
        bundle.putCharSequence(CONTENT_TEXT, content);
        bundle.putBoolean(BOLD_TITLES, shouldBoldTitles);
        return bundle;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores by ordinal, so reordering the State values would change the meaning of
            // saved states.
            ProgressIndicator.State state = ProgressIndicator.State.values()[savedInstanceState.getInt(PROGRESS_STATE)];
            m_progressIndicator.setState(state);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friend_referral_fragment, container, false);

        ViewStub descriptionStub = view.findViewById(R.id.descriptionViewStub);
        // Both stubs are filled with layouts chosen by the arguments, and they must be inflated
        // before the views they contain are looked up below.
        descriptionStub.setLayoutResource(getArguments().getInt(DESCRIPTION_LAYOUT));
        descriptionStub.inflate();

        ViewStub actionsStub = view.findViewById(R.id.actionsViewStub);
        actionsStub.setLayoutResource(getArguments().getInt(ACTIONS_LAYOUT));
        actionsStub.inflate();

        ImageView contentImageView = view.findViewById(R.id.contentImageView);
        if(contentImageView != null) {
            // The image view is optional in the chosen layouts. If no image id was given, the
            // launcher icon is used.
            contentImageView.setImageResource(getArguments().getInt(CONTENT_IMAGE, R.mipmap.ic_launcher));
        }

        TextView titleTextView = view.findViewById(R.id.titleTextView);
        titleTextView.setText(getArguments().getInt(TITLE_TEXT));

        TextView contentTextView = view.findViewById(R.id.contentTextView);
        contentTextView.setText(getArguments().getCharSequence(CONTENT_TEXT));

        // Passes whether the default language is active, and subclasses use it as enableBoth to
        // decide whether the second button of each pair is shown.
        initShareButtons(view, getArguments().getInt(SHARE_ACTIONS), LanguageManager.isDefaultLanguage());

        View progressIndicator = view.findViewById(R.id.progressIndicator);
        // Binding refreshes at once, so a state restored in onCreateGuarded or set before the view
        // existed appears immediately.
        m_progressIndicator.bind(progressIndicator);

        TextView disclaimerTextView = view.findViewById(R.id.disclaimerTextView);
        setupDisclaimerTextView(disclaimerTextView);

        if (getArguments().getBoolean(BOLD_TITLES)) {
            titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
            // Bold titles also get a larger top padding from a dimension resource. The other sides
            // keep their current padding, and the bottom takes the total padding bottom.
            titleTextView.setPadding(titleTextView.getPaddingLeft(),
                    getResources().getDimensionPixelSize(R.dimen.nav_l),
                    titleTextView.getPaddingRight(),
                    titleTextView.getTotalPaddingBottom());

            TextView shareTextView = view.findViewById(R.id.shareTextView);
            shareTextView.setTypeface(shareTextView.getTypeface(), Typeface.BOLD);
        }
        return view;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        outState.putInt(PROGRESS_STATE, m_progressIndicator.getState().ordinal());
    }

    public final void initShareAction(View view, int btnIdFirst, int btnIdSecond, int shareAction, int shareActions, boolean enableBoth) {
        View btnFirst = view.findViewById(btnIdFirst);
        View btnSecond = view.findViewById(btnIdSecond);
        // Shows the pair only if the action's bit is in the mask. Example: mask 13 with EMAIL (2)
        // gives 13 & 2 = 0, so both buttons are hidden.
        if ((shareActions & shareAction) > 0) {
            btnFirst.setVisibility(View.VISIBLE);
            btnFirst.setOnClickListener(v -> onButtonClicked(shareAction));
            if(enableBoth) {
                btnSecond.setVisibility(View.VISIBLE);
                btnSecond.setOnClickListener(v -> onButtonClicked(shareAction));
            } else {
                btnSecond.setVisibility(View.GONE);
            }
        } else {
            btnFirst.setVisibility(View.GONE);
            btnSecond.setVisibility(View.GONE);
        }
    }

    public abstract void initShareButtons(View view, int shareActions, boolean enableBoth);

    public void onButtonClicked(int shareAction) {
        if(m_listener != null) {
            m_listener.onShareClicked(shareAction);
        }
    }

    public void setOnFriendReferralFragmentListenerListener(ShareClickListener listener) {
        m_listener = listener;
    }

    public void setProgressStatus(ProgressIndicator.State state) {
        m_progressIndicator.setState(state);
    }

    public abstract void setupDisclaimerTextView(TextView textView);

    /**
     * Does nothing here. Subclasses that display the link override it.
     */
    public void updateReferralLinkInUi(String referralLink) { }

    /**
     * Holds a state and drives one bound view tree. setState before bind only records the state.
     */
    public static class ProgressIndicator {
        public enum State {
            NONE,
            LOADING,
            ERROR
        }

        public View rootView;
        public View loadingBar;
        public View errorIcon;
        public TextView messageView;
        public State state = State.NONE;

        public State getState() {
            return state;
        }

        public void bind(View view) {
            rootView = view;
            loadingBar = rootView.findViewById(R.id.loadingProgressBar);
            errorIcon = rootView.findViewById(R.id.errorImageView);
            messageView = rootView.findViewById(R.id.messageTextView);
            refreshView();
        }

        public void setState(State newState) {
            // An unchanged state is skipped, and without a bound view only the field is updated.
            if (state != newState) {
                state = newState;
                if (rootView != null) {
                    refreshView();
                }
            }
        }

        public final void refreshView() {
            switch (state) {
                case NONE: {
                    rootView.setVisibility(View.GONE);
                    break;
                }
                case LOADING: {
                    rootView.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.GONE);
                    messageView.setText(R.string.FRIEND_REFERRAL_SHARE_PROGRESS);
                    break;
                }
                case ERROR: {
                    rootView.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    errorIcon.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.FRIEND_REFERRAL_SHARE_ERROR);
                    break;
                }
                // Any state not handled above falls back to hidden NONE.
                default:
                    Logger2.err("Unknown State was set to ProgressIndicator in \"Refer a Friend\" screen");
                    rootView.setVisibility(View.GONE);
                    state = State.NONE;
            }
        }
    }
}
