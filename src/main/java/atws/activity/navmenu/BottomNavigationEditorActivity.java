package atws.activity.navmenu;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The editor of the bottom navigation bar (opened by a long click on the bar or from the settings):
 * the menu entries that can sit in the bar, the ones in it checked. Leaving the screen stores the
 * checked ones, in the bar's fixed order and at most MAX_ITEMS of them, for NavMenuController.
 */
public class BottomNavigationEditorActivity extends BaseActivity<BaseSubscription> {

    /** A bottom navigation bar holds five items at most. */
    static final int MAX_ITEMS = 5;

    private final List<String> m_ids = new ArrayList<>();

    private ListView m_list;

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        Map<String, NavMenuItemDescriptor> descriptors = NavMenuConfigProvider.INSTANCE.load(this);
        List<String> titles = new ArrayList<>();
        for (String id : NavMenuController.Companion.getOrderedItems(this)) {
            m_ids.add(id);
            NavMenuItemDescriptor descriptor = descriptors.get(id);
            String title = descriptor != null ? descriptor.getDisplayTitle() : null;
            titles.add(title != null ? title : id);
        }
        m_list = new ListView(this);
        m_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        m_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        PersistentStorage storage = UserPersistentStorage.getInstance();
        String stored = storage != null ? storage.getBottomMenuItems() : null;
        List<String> current = stored != null ? NavMenuController.Companion.parseItems(stored) : NavMenuController.Companion.defaultItems(this);
        for (int i = 0; i < m_ids.size(); i++) {
            m_list.setItemChecked(i, current.contains(m_ids.get(i)));
        }
        setContentView(m_list);
    }

    @Override
    public void finish() {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null && m_list != null) {
            storage.setBottomMenuItems(NavMenuController.Companion.joinItems(checkedIds(m_ids, m_list.getCheckedItemPositions())));
            setResult(RESULT_OK);
        }
        super.finish();
    }

    /** The checked ids in the bar's order; past MAX_ITEMS the rest are dropped. */
    static List<String> checkedIds(List<String> ids, SparseBooleanArray checked) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < ids.size() && result.size() < MAX_ITEMS; i++) {
            if (checked.get(i)) {
                result.add(ids.get(i));
            }
        }
        return result;
    }
}
