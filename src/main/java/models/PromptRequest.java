package models;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.connection.connect.OutgoingMessage;

import app.tagging.FieldTags;
import messages.BaseRequest;

/**
 * A prompt of the server that the app shows as a selection dialog (AsyncPromptManager): its id, its type (a typed
 * prompt has options that ask for a value), its options (the dialog's symbols and names), the account and contract it
 * is about, and whether the user may suppress it. The answer goes back as a PromptRequest too: the prompt's title, its
 * account and contract, the chosen option and the dialog's result, plus the fields the option asked for (addField).
 */
public class PromptRequest extends DialogSpec implements OutgoingMessage {

    /** The message type of the answer. */
    public static final String ANSWER_TYPE = "PR";

    private final String m_id;
    private final String m_type;
    private final boolean m_suppressible;
    private final String m_accountId;
    private final String m_conId;
    /** Per option: the field data ("fixtag,...") of the value it asks for; options without one answer at once. */
    private final Map<String, String> m_fieldData;
    private final BaseRequest m_answer = new BaseRequest(ANSWER_TYPE);

    /** A prompt as the server sends it. */
    public PromptRequest(String id, String type, String title, String[] codes, List options, List names, boolean suppressible,
                         String accountId, String conId, Map<String, String> fieldData) {
        super(codes, options, names, title, false, false, null);
        m_id = id;
        m_type = type;
        m_suppressible = suppressible;
        m_accountId = accountId;
        m_conId = conId;
        m_fieldData = fieldData != null ? fieldData : Collections.<String, String>emptyMap();
    }

    /** The answer to a prompt: the option the user chose and the dialog's result. */
    public PromptRequest(String title, String accountId, String conId, String selected, int result) {
        this(null, null, title, new String[0], Collections.emptyList(), Collections.emptyList(), false, accountId, conId, null);
        m_answer.addField(FieldTags.ACCOUNT.toValue(accountId));
        m_answer.addField(FieldTags.CONID.toValue(conId));
        m_answer.addField(FieldTags.TEXT.toValue(selected));
        m_answer.addField(FieldTags.MESSAGE.toValue(title));
        m_answer.addField(FieldTags.RESULT_OK.toValue(result));
    }

    public String getId() {
        return m_id;
    }

    public String getType() {
        return m_type;
    }

    public boolean isSuppressible() {
        return m_suppressible;
    }

    /** The id of the account the prompt is about. */
    public String getAccount() {
        return m_accountId;
    }

    public String getAccountId() {
        return m_accountId;
    }

    public String getConId() {
        return m_conId;
    }

    public boolean isFieldValue(String option) {
        return m_fieldData.containsKey(option);
    }

    public String getFieldData(String option) {
        return m_fieldData.get(option);
    }

    /** Adds a field to the answer. */
    public void addField(Object field) {
        m_answer.addField(field);
    }

    @Override
    public byte[] getBytes() {
        return m_answer.getBytes();
    }
}
