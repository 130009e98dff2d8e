package app.alerts;

import app.tagging.FieldTags;

import java.util.ArrayList;
import java.util.List;

import messages.BaseRequest;
import messages.FieldData;
import messages.FieldDataFactory;
import messages.FixField;
import messages.FixMessage;

/**
 * The alert records of one reply to an alerts request: each record (a group that starts with
 * ALERT_ID) as the fields of a request, the form the alert stores read.
 */
public class AbstractStorage extends ArrayList<BaseRequest> {

    public static AbstractStorage parse(FixMessage message) {
        AbstractStorage result = new AbstractStorage();
        for (Object group : FieldDataFactory.splitGroups(new int[]{FieldTags.ALERT_ID.getTag()}, message.getFields())) {
            FieldData data = (FieldData) group;
            if (!data.containsTag(FieldTags.ALERT_ID.getTag())) {
                continue;
            }
            BaseRequest record = new BaseRequest(ExitStrategyUiLogic.ALERTS);
            for (FixField field : data.getFields()) {
                record.add(field);
            }
            result.add(record);
        }
        return result;
    }

    public List<BaseRequest> getRecords() {
        return this;
    }
}
