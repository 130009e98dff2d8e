package model2;

/**
 * Holds the rows a list model shows.
 */
public interface ListOwner {

    ArrayListBase getList();
}
