package utils;

public interface ValueComparator
{
    public int compare(Object val1, Object val2);
}
