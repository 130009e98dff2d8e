package app.contracts;

import app.tagging.FieldTags;

import callbacks.HeartbeatCallback;

import messages.FixMessage;

import text.StringUtils;

import utils.StringListUtils;

public class ContractRecordListener implements HeartbeatCallback {
    public final PairListener listener;
    
    public ContractRecordListener(final PairListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onRecordUpdate(final FixMessage fixMessage) {
        final String values = FieldTags.PRIMARY_VALUES.extract(fixMessage.getPayload());
        final String otherValues = FieldTags.SECONDARY_VALUES.extract(fixMessage.getPayload());
        // An update counts as failed only when the SUCCESS tag is present and not true, and then
        // only its error text is passed on; with no SUCCESS tag the values are delivered. Each
        // value string is split on ";", and an empty or missing one becomes null. For example,
        // "A;B" gives [A, B].
        if (FieldTags.SUCCESS.isSet(fixMessage.getPayload()) && !FieldTags.SUCCESS.isTrue(fixMessage.getPayload())) {
            this.listener.onMessage(FieldTags.ERROR_TEXT.extract(fixMessage.getPayload()));
        }
        else {
            this.listener.onPair(StringUtils.isNotEmpty(values) ? StringListUtils.split(values, ";") : null, StringUtils.isNotEmpty(otherValues) ? StringListUtils.split(otherValues, ";") : null);
        }
    }
}
