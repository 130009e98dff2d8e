package model2;

/**
 * Owns a list made by create, made on first use.
 */
public abstract class BaseListFactory implements ListOwner {

    private ArrayListBase m_list;

    public abstract ArrayListBase create();

    @Override
    public ArrayListBase getList() {
        if (m_list == null) {
            m_list = create();
        }
        return m_list;
    }
}
