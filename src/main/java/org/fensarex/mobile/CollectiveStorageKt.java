package org.fensarex.mobile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;

public final class CollectiveStorageKt {
    // Converts a JSON array of objects to a list; a missing array gives an empty list
    public static final List toJsonObjects(JSONArray array) throws JSONException {
        // Every element must be an object; getJSONObject throws JSONException otherwise.
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        Iterable iterable = RangesKt.until(0, array.length());
        // A range is not a collection, so the list starts at the default capacity of 10.
        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            list.add(array.getJSONObject(((IntIterator) iterator).nextInt()));
        }
        return list;
    }

}
