package atws.shared.ui.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.PrivacyUtil;

/**
 * Text view that hides its value while privacy mode is on, as its PrivacyDisplayMode says (HIDE
 * unless set otherwise). Privacy mode comes from the hosting activity unless set on the view. The
 * plain text is kept, so the view shows it again once privacy mode is switched off: a switch is
 * announced to all attached views of the app through sendBroadcast (a local broadcast).
 */
public class PrivacyModeTextView extends AppCompatTextView implements PrivacyAware {

    public static final String ACTION_PRIVACY_MODE_CHANGED = "atws.shared.ui.component.PRIVACY_MODE_CHANGED";

    private PrivacyDisplayMode m_displayMode;
    private Boolean m_privacyMode;
    private CharSequence m_plainText;
    private CharSequence m_shownText;
    private BroadcastReceiver m_receiver;

    public PrivacyModeTextView(Context context) {
        super(context);
    }

    public PrivacyModeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivacyModeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tells every attached privacy aware text view of the app that privacy mode changed.
     */
    public static void sendBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PRIVACY_MODE_CHANGED));
    }

    /**
     * An account text is masked (digits hidden but the last two) when it holds an account; an empty
     * one has nothing to hide.
     */
    public static void adjustPrivacyModeForAccount(TextView view, String account) {
        if (view instanceof PrivacyModeTextView) {
            PrivacyModeTextView privacyView = (PrivacyModeTextView) view;
            privacyView.initPrivacyDisplayMode(!TextUtils.isEmpty(account) ? PrivacyDisplayMode.MASK : PrivacyDisplayMode.NORMAL);
            privacyView.refreshPrivacyMode();
        }
    }

    public PrivacyDisplayMode privacyDisplayMode() {
        return m_displayMode != null ? m_displayMode : PrivacyDisplayMode.HIDE;
    }

    public void initPrivacyDisplayMode(PrivacyDisplayMode mode) {
        m_displayMode = mode;
    }

    @Override
    public boolean privacyMode() {
        if (m_privacyMode != null) {
            return m_privacyMode;
        }
        return !isInEditMode() && PrivacyUtil.isPrivacyMode(BaseUIUtil.findActivity(getContext()));
    }

    @Override
    public void privacyMode(boolean privacyMode) {
        m_privacyMode = privacyMode;
        refreshPrivacyMode();
    }

    /**
     * Remembers the given plain text and returns it as it has to be shown now.
     */
    public CharSequence getPrivacyModeFormattedText(CharSequence text) {
        m_plainText = text;
        m_shownText = privacyMode() ? privacyDisplayMode().getFormattedText(text) : text;
        return m_shownText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // A subclass that formatted the text already passes the result of getPrivacyModeFormattedText.
        super.setText(text != null && text == m_shownText ? text : getPrivacyModeFormattedText(text), type);
    }

    /**
     * Shows the plain text again, formatted for the current privacy mode.
     */
    public void refreshPrivacyMode() {
        if (m_plainText != null) {
            // Forgets what is shown, so the plain text is formatted again.
            m_shownText = null;
            setText(m_plainText);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (m_receiver == null) {
            m_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshPrivacyMode();
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(m_receiver, new IntentFilter(ACTION_PRIVACY_MODE_CHANGED));
        }
        refreshPrivacyMode();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (m_receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(m_receiver);
            m_receiver = null;
        }
        super.onDetachedFromWindow();
    }
}
