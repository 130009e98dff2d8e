package model2;

/**
 * Owns a plain ArrayListBase.
 */
public class ListFactory extends BaseListFactory {

    @Override
    public ArrayListBase create() {
        return new ArrayListBase();
    }

    /** Makes the lists of a list factory. */
    public interface ListFactoryCreator {
        ArrayListBase create();
    }
}
