/*
 * Names the sixteen slot positions of a Komodo request held as a plain Object array, so callers
 * read fields by enum constant instead of by raw index.
 */
package com.talsatra.komodo.api;

public enum KomodoRequestField
{
    IDX_KOMODO_API_TYPE(0),
    IDX_KOMODO_API_UPDATE(1),
    IDX_KOMODO_API_INAME(2),
    IDX_KOMODO_API_FN_NAME(3),
    IDX_KOMODO_API_PARAMS(4),
    IDX_KOMODO_API_CREDENTIALS(5),
    IDX_KOMODO_API_LOCALE_ID(6),
    IDX_KOMODO_API_TIMEZONE_ID(7),
    IDX_KOMODO_API_TIMESTAMP_INTEGER(8),
    IDX_KOMODO_API_TIMESTAMP_DOUBLE(9),
    IDX_KOMODO_API_RANDOM_SEED(10),
    IDX_KOMODO_API_TID(11),
    IDX_KOMODO_API_TT(12),
    IDX_KOMODO_ENGINE_ID(13),
    IDX_KOMODO_SHARD_ID(14),
    IDX_KOMODO_API_CORREL_ID(15),
    ;

    private final int index;

    KomodoRequestField(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public Object get(Object[] komodoRequest)
    {
        // Reads the slot directly, with no cast; an array shorter than index plus one throws
        // ArrayIndexOutOfBoundsException, for example a 15-slot array read with
        // IDX_KOMODO_API_CORREL_ID.
        return komodoRequest[index];
    }
}
