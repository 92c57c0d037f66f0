package org.fensarex.mobile;

import collect.EmptyValues;
import collect.Sizes;

import iteration.IntStepper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ranges.IntRanges;

public final class CollectiveStorageKt {
    // Converts a JSON array of objects to a list; a missing array gives an empty list
    public static final List toJsonObjects(JSONArray array) throws JSONException {
        // Every element must be an object; getJSONObject throws JSONException otherwise.
        if (array == null) {
            return EmptyValues.LIST;
        }
        Iterable iterable = IntRanges.until(0, array.length());
        // The list is presized to the array length.
        ArrayList list = new ArrayList<>(Sizes.sizeOrDefault(iterable, 10));
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            list.add(array.getJSONObject(((IntStepper) iterator).nextInt()));
        }
        return list;
    }

}
