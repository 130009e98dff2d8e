package atws.activity.contractdetails2;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.contractdetails4.CheckableKeyItem;
import atws.activity.contractdetails4.ContractDetails4WebSectionEditActivity;
import atws.activity.quotes.edit.BasePageEditActivity2;
import atws.activity.quotes.edit.BaseQuoteEditAdapter;
import atws.activity.quotes.edit.ItemMoveCallback;
import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import text.StringUtils;

/**
 * The editor of the contract details sections: their order (dragged) and which of them show
 * (ticked). Saving stores them as the user's section mapping, from which the contract details
 * screen builds its sections.
 */
public class CdSectionEditorActivity extends BasePageEditActivity2<CheckableKeyItem> {

    private ContractDetails4WebSectionEditActivity.SectionAdapter m_adapter;

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
    }

    @Override
    public BaseQuoteEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public boolean isChanged() {
        return true;
    }

    @Override
    public ItemMoveCallback itemMoveCallback() {
        return new ItemMoveCallback(m_adapter);
    }

    /** The user's sections, in their order with their shown flags; the default order without any. */
    private static Map<AppSettings, Boolean> currentSections() {
        PersistentStorage store = UserPersistentStorage.getInstance();
        Map<AppSettings, Boolean> sections = store != null ? store.cdSectionsMapping() : null;
        return StringUtils.isEmpty(sections) ? AppSettings.defaultOrder() : sections;
    }

    /**
     * Restored rows keep their order; their shown flags come from the saved sections. The section
     * adapter ticks a row's box while the row is not checked, so a shown section is a row made unchecked.
     */
    @Override
    public void fillAdapter(Bundle bundle, String pageCode, String[] rowKeys, boolean[] selected) {
        Map<AppSettings, Boolean> sections = currentSections();
        ArrayList<CheckableKeyItem> rows = new ArrayList<>();
        if (rowKeys == null) {
            List<String> order = new ArrayList<>();
            for (Map.Entry<AppSettings, Boolean> section : sections.entrySet()) {
                rows.add(new CheckableKeyItem(section.getKey().getTitle(), section.getKey().getId(), Boolean.TRUE.equals(section.getValue())));
                order.add(section.getKey().getId());
            }
            originalOrder(order.toArray(new String[0]));
        } else {
            for (String key : rowKeys) {
                AppSettings section = AppSettings.fromId(key);
                if (section != null) {
                    rows.add(new CheckableKeyItem(section.getTitle(), key, Boolean.TRUE.equals(sections.get(section))));
                }
            }
        }
        m_adapter = new ContractDetails4WebSectionEditActivity.SectionAdapter(rows, this);
    }

    @Override
    public void onSaveAndExit(Intent intent) {
        PersistentStorage store = UserPersistentStorage.getInstance();
        if (store instanceof UserPersistentStorage) {
            Map<AppSettings, Boolean> sections = new LinkedHashMap<>();
            for (Object row : m_adapter.getRows()) {
                CheckableKeyItem item = (CheckableKeyItem) row;
                AppSettings section = AppSettings.fromId(item.getKey());
                if (section != null) {
                    sections.put(section, !item.isChecked());
                }
            }
            ((UserPersistentStorage) store).cdSections.setMapping(sections);
            store.saveCdSections();
        }
        super.onSaveAndExit(intent);
    }

    @Override
    public String loggerName() {
        return "CdSectionEditorActivity";
    }
}
