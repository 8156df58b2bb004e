/*
 * Names the thirteen slot positions of a Komodo response held as a plain Object array; each
 * constant carries its index, and get reads that slot from a given response.
 */
package com.talsatra.komodo.api;

public enum KomodoResponseField
{
    IDX_KOMODO_API_RESULT_VALUE(0),
    IDX_KOMODO_API_RESULT_UPDATED(1),
    IDX_KOMODO_API_RESULT_TID(2),
    IDX_KOMODO_API_RESULT_FIRST_TX_TIMESTAMP_INTEGER(3),
    IDX_KOMODO_API_RESULT_DURATION(4),
    IDX_KOMODO_API_RESULT_DIFF_USED(5),
    IDX_KOMODO_API_RESULT_TOTAL_USED(6),
    IDX_KOMODO_API_RESULT_DIFF_ALLOCATED(7),
    IDX_KOMODO_API_RESULT_TOTAL_ALLOCATED(8),
    IDX_KOMODO_API_RESULT_CHANGELOG(9),
    IDX_KOMODO_API_RESULT_RETRY_CODE(10),
    IDX_KOMODO_API_RESULT_RETRY_DATA(11),
    IDX_KOMODO_API_RESULT_CORREL_ID(12),
    ;

    private final int index;

    KomodoResponseField(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public Object get(Object[] komodoResponse)
    {
        // No length check or cast happens here: the raw element is returned, and a response
        // shorter than index plus one throws ArrayIndexOutOfBoundsException.
        return komodoResponse[index];
    }
}
