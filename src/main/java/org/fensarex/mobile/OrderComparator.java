/*
 * Sorts pairs whose second element is transfer metadata by ascending "order", treating a missing
 * value as zero; queued relies on this ordering.
 */
package org.fensarex.mobile;

import java.util.Comparator;

import org.json.JSONObject;

public final class OrderComparator<T> implements Comparator {

	@Override
	public final int compare(Object t1, Object t2) {
		Long lA = ((JSONObject) ((kotlin.Pair) t1).getSecond()).optLong("order");
		Long lB = ((JSONObject) ((kotlin.Pair) t2).getSecond()).optLong("order");
		if (lA == lB) return 0;
		return lA.compareTo(lB);
	}
}
