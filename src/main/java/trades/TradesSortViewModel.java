package trades;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import app.trades.state.TradesSortViewState;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

/**
 * The sort of the trades list: starts with the user's stored choice (the default one without), and each choice made
 * in the sort sheet is stored and handed to the observers.
 */
public class TradesSortViewModel extends ViewModel {
    private final MutableLiveData<TradesSortViewState> m_state = new MutableLiveData<>();

    public TradesSortViewModel() {
        refresh();
    }

    /** The stored choice (it may have changed meanwhile) is handed to the observers again. */
    public void refresh() {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        TradeSortMethod stored = TradeSortMethod.Companion.byId(storage != null ? storage.lastTradeSortId() : null);
        m_state.setValue(new TradesSortViewState(stored, null));
    }

    public void observeSortViewState(LifecycleOwner owner, Observer<TradesSortViewState> observer) {
        m_state.observe(owner, observer);
    }

    /** The state in force: the user's last choice, else the stored one (TradesFragment's observer sorts by it). */
    public TradesSortViewState getCurrentState() {
        return m_state.getValue();
    }

    /** The sort in force: the last choice, else the stored one. */
    public TradeSortMethod getSelectedSortMethod() {
        return m_state.getValue().getSelectedSortMethod();
    }

    /** The user chose a sort: it is stored and handed on. */
    public void selectSortMethod(TradeSortMethod method) {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            storage.setLastTradeSortId(method.getId());
        }
        m_state.setValue(new TradesSortViewState(method, null));
    }
}
