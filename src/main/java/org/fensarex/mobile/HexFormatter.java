package org.fensarex.mobile;

import java.util.Arrays;

final class HexFormatter extends a2.h_2 implements Z1.l_2 {

	public static final HexFormatter INSTANCE = new HexFormatter(1);

	public HexFormatter(int arity) {
		super(arity);
	}

	/**
	 * Formats one byte as two lowercase hex digits; for example, -1 gives "ff".
	 */
	@Override
	public final Object g(Object byteValue) {
		return String.format("%02x", Arrays.copyOf(new Object[] {byteValue}, 1));
	}
}
