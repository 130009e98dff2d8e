/*
 * A dialog with one button per message id whose choice can be remembered. If the checkbox is
 * checked at click time, the selection is stored under messageId and flushed, in user storage for
 * subscription keys and in the app store otherwise. lookupValue reads it back and prefers the
 * first fallback id when the two disagree. isSatisfied uses that value so show can hand the stored
 * selection to the listener instead of showing. Buttons whose key carries an "s" flag after a pipe
 * stay visible when the box is checked; the others hide.
 */
package ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import atws.shared.ui.component.LinkTextView;

import app.navigation.NavigationHub;

import atws.shared.persistent.AppPersistentStore;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;

import dialogs.StatefulDialog;
import control.SubscriptionKeys;

import app.resources2.ResourceStrings;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import strings.AppStrings;

import text.StringUtils;

import utils.ListUtils;
import utils.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectionDialog extends ButtonBaseDialog implements StatefulDialog {

    /**
     * Shared list seeded at class load with the StringIds.Jh string plus the "|s" flag.
     */
    public static final List messageKeys = new ArrayList();
    public static final int defaultLayout = LayoutIds.f1;
    public final ViewGroup buttonContainer;
    public final String messageId;
    public final List fallbackIds;
    public SelectionListener selectionListener;
    public boolean clickable = true;
    public SaveStateListener saveStateListener;
    /** The message view of the content, when the layout has one (ViewIds.message). */
    public final TextView textView;
    public final LinkTextView linkTextView;
    private boolean m_wasShown;
    private CharSequence m_message;
    private CharSequence m_htmlMessage;
    private String m_description;
    private boolean m_linksClickable;

    /**
     * Checking the box hides every button not tagged as highlighted, and unchecking shows them
     * all. This relies on bindButton having set the ViewIds.wk tag on each child.
     */
    public final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                View v2 = buttonContainer.getChildAt(i);
                boolean highlighted = ((Boolean) v2.getTag(ViewIds.wk)).booleanValue();
                v2.setVisibility(isChecked && !highlighted ? View.GONE : View.VISIBLE);
            }
        }

    };


    static {
        messageKeys.add(ResourceStrings.getString(StringIds.Jh) + "|s");
    }

    public static interface SelectionListener {
        public void onSelected(String selection);
    }

    public static interface SaveStateListener {
        public void onSaveState(Bundle bundle);
    }

    public SelectionDialog(Activity activity, int dialogId, String messageId, boolean clickable, boolean checked) {
        this(activity, dialogId, messageId, clickable, checked, defaultLayout, null, false);
    }

    /** A dialog for the given message ids (e.g. an order request's), with the default layout. */
    public SelectionDialog(Activity activity, int dialogId, String messageId, List fallbackIds, boolean initialize) {
        this(activity, dialogId, messageId, true, false, defaultLayout, fallbackIds, initialize);
    }

    public SelectionDialog(Activity activity, int dialogId, String messageId, boolean clickable, boolean checked, int layout, List fallbackIds, boolean initialize) {
        super(activity, dialogId, layout);
        textView = (TextView) findViewById(ViewIds.message);
        linkTextView = textView instanceof LinkTextView ? (LinkTextView) textView : null;
        this.messageId = messageId;
        this.fallbackIds = fallbackIds;
        // checkBox comes from the superclass. The clickable argument only hides it. The clickable
        // field, which decides whether a click dismisses, stays true until setClickable changes
        // it.
        checkBox.setOnCheckedChangeListener(checkedListener);
        if (!clickable) {
            checkBox.setVisibility(View.GONE);
        }
        buttonContainer = (ViewGroup) findViewById(ViewIds.t5);
        checkBox.setChecked(checked);
        setCancelable(false);
        // The action run when the dialog is already satisfied only reports the stored selection to
        // the listener, if one is set.
        setAction(new Runnable() {
            @Override
            public void run() {
                notifySelection();
            }
        });
        if (initialize) {
            setupContent();
        }
    }

    @Override
    public void onSetup() {

    }

    public static boolean isDismissEnabled(SelectionDialog d) { return d.clickable; }
    public static ViewGroup getButtonContainer(SelectionDialog d) { return d.buttonContainer; }
    public static SelectionListener getSelectionListener(SelectionDialog d) { return d.selectionListener; }

    private void notifySelection() {
        if (selectionListener != null) {
            selectionListener.onSelected(getSelection());
        }
    }

    public void addButtons(List msgIds, List captions, final Runnable pendingAction, final SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        // A click does nothing when canSelect is false. Otherwise the button's ViewIds.vk tag is
        // the selection. A checked box saves and flushes it before the listener hears it, and
        // pendingAction is stored on the dialog before any dismissal.
        View.OnClickListener dialogClick = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (canSelect()) {
                    String selection = (String) v.getTag(ViewIds.vk);
                    if (checkBox.isChecked()) {
                        saveSelection(selection);
                        AppPersistentStore p = NavigationHub.getPersistentStore();
                        p.flushPending();
                        PersistentStorage up = UserPersistentStorage.getInstance();
                        if (up != null) { up.flush(); }
                    } 
                    if (getSelectionListener(SelectionDialog.this) != null) {
                        getSelectionListener(SelectionDialog.this).onSelected(selection);
                    }
                    SelectionDialog.this.pendingAction = pendingAction;
                    if (isDismissEnabled(SelectionDialog.this)) {
                        dismiss();
                    }
                }
            }
        };
        // The checked state is read once here, so new buttons start hidden or shown according to
        // the box at this moment. Later toggles go through checkedListener.
        final boolean checked = checkBox.isChecked();
        LayoutInflater inflater = getLayoutInflater();
        // The caption map is built before sorting so each caption stays tied to its id. When
        // captions is given, it must be at least as long as msgIds.
        Map map = new HashMap();
        for (int i = 0; i < msgIds.size(); i++) {
             map.put(msgIds.get(i), captions != null ? captions.get(i) : null);
        }
        // This sorts the caller's list in place.
        Collections.sort(msgIds, sortComparator);
        for (int i = 0; i < msgIds.size(); i++) {
            String msgId = (String) msgIds.get(i);
            Button button = createButton(inflater, msgIds, i);
            button.setOnClickListener(dialogClick);
            bindButton(msgId, (String) map.get(msgId), button, checked);
            buttonContainer.addView(button);
        }
    }

    public boolean canSelect() {
        return true;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public ViewGroup getContainer() {
        return buttonContainer;
    }


    /**
     * Splits msg on "|". For example, "Yes|s" gives id Yes with highlighted true, and "No" gives
     * id No, not highlighted. The click tag is the mapped href when there is one, else the id. The
     * label is the id's translation, or the id when the translation is empty.
     */
    public static void bindButton(String msg, String href, Button button, boolean checked) {
        String[] vals = msg.split("\\|");
        Boolean highlighted = Boolean.valueOf(((vals.length > 1 ? vals[1] : "")).contains("s"));
        String msgId = vals.length > 1 ? vals[0] : msg;
        button.setTag(ViewIds.wk, highlighted);
        button.setVisibility(checked && !highlighted.booleanValue() ? View.GONE : View.VISIBLE);
        button.setTag(ViewIds.vk, href == null ? msgId: href);
        String translation = AppStrings.translate(msgId);
        button.setText(StringUtils.isNotEmpty(translation) ? translation : msgId);
    }

    /**
     * Any key containing "s", in the flag or in the id itself, sorts after the other key unless
     * Logger2.isAnchored holds for the pair. For example, compare("Yes|s", "No") returns 1.
     */
    public static final Comparator sortComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            String k1 = (String) o1;
            String k2 = (String) o2;
            if (k1.contains("s") && !Logger2.isAnchored(k1, k2)) {
                return 1;
            }
            if (k2.contains("s") && !Logger2.isAnchored(k2, k1)) {
                return -1;
            }
            return 0;
        }
     };
    
    public String getSelection() {
        return lookupValue(messageId);
    }

    /**
     * User storage is read first, and only for subscription keys; anything still null is read from
     * the app store. A non-empty saved value that differs from the first fallback id is replaced
     * by that id and logged; for example, saved "A" with fallbacks ["B"] returns "B". An empty
     * saved value is returned as is.
     */
    public String lookupValue(String key) {
        String selection = null;
        if (SubscriptionKeys.containsKey(key)) {
            PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
            if (persistentStorage != null) {
                selection = (String) persistentStorage.getStringMap().get(key);
            }
        } 
        if (selection == null) {
            selection = getPersistentStorage().getString(key);
        }
        
        if (StringUtils.isNotEmpty(selection)) {
            String fallbackSelection = ListUtils.firstOf(fallbackIds);
            if (StringUtils.isNotEmpty(fallbackSelection) && !StringUtils.isEqual(selection, fallbackSelection)) {
                Logger2.info(String.format("ButtonMessage.getSelection: locally saved msgID=%s [val=%s] conflicts with IServer's [val=%s], using IServer's", key, selection, fallbackSelection));
                selection = fallbackSelection;
            }
        }
        return selection;
    }

    public void saveSelection(String selection) {
        String key = messageId;
        persistValue(key, selection);
    }

    public void persistValue(String key, String selection) {
        PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
        // A subscription key falls back to the app store when no user storage exists.
        if (SubscriptionKeys.containsKey(key) && persistentStorage != null) {
            persistentStorage.getStringMap().put(key, selection);
        } else {
            getPersistentStorage().putString(key, selection);
        }
    }

    @Override
    public boolean isSatisfied() {
        // While isChecked is false the dialog is never satisfied, so it shows every time.
        if (!isChecked()) {
            return false;
        }
        String selection = getSelection();
        return selection != null && StringUtils.isNotEmpty(selection.toString());
    }

    public final Button createButton(LayoutInflater layoutInflater, List msgKeys, int buttonIndex) {
        // Outside partner mode, the button for the cancel label gets the alternate layout; in
        // partner mode the last button gets it instead. The keys and index refer to the list
        // already sorted by addButtons.
        boolean isCancelMsg = !AllowedFeatures.isPartnerMode() && StringUtils.isEqual((String) msgKeys.get(buttonIndex), AppStrings.cancelLabel);
        boolean isLastButton = AllowedFeatures.isPartnerMode() && buttonIndex == msgKeys.size() - 1;
        return (Button) layoutInflater.inflate(isCancelMsg || isLastButton ? LayoutIds.d3 : LayoutIds.c3, buttonContainer, false);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setSaveStateListener(SaveStateListener saveStateListener) {
        this.saveStateListener = saveStateListener;
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        // The listener may add to the same bundle before it is returned.
        Bundle state = super.onSaveInstanceState();
        if (saveStateListener != null) {
            saveStateListener.onSaveState(state);
        }
        return state;
    }

    /** Shows the dialog for a state that owns it (ActivityHost's selection states). */
    public void display() {
        show();
    }

    @Override
    public void setMessage(CharSequence message) {
        m_message = message;
        updateMessage();
    }

    public void setMessage(int messageId) {
        setMessage(ResourceStrings.getString(messageId));
    }

    /** Adds the html text (e.g. a link) under the message; links can be made clickable. */
    public void setHtmlMessage(Spanned htmlMessage, boolean linksClickable) {
        m_htmlMessage = htmlMessage;
        m_linksClickable = linksClickable;
        updateMessage();
    }

    /** Shows the result that was loading (a report, or its error text) under the message. */
    public void setResult(String result) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        setDescription(result);
    }

    /** Adds the description under the message. */
    public void setDescription(String description) {
        m_description = description;
        updateMessage();
    }

    /**
     * Parts are joined with a blank line and empty parts are skipped. For example, message M and
     * description D give "M\n\nD". A null message counts as empty text, so a description alone
     * gives "\n\nD".
     */
    private void updateMessage() {
        CharSequence text = m_message == null ? "" : m_message;
        if (!TextUtils.isEmpty(m_htmlMessage)) {
            text = TextUtils.concat(text, "\n\n", m_htmlMessage);
        }
        if (!TextUtils.isEmpty(m_description)) {
            text = TextUtils.concat(text, "\n\n", m_description);
        }
        super.setMessage(text);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is never cleared, so wasShown stays true after the first start.
        m_wasShown = true;
        TextView messageView = (TextView) findViewById(android.R.id.message);
        // Links become clickable only at start, when the platform message view is looked up.
        if (m_linksClickable && messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public boolean wasShown() {
        return m_wasShown;
    }
}
