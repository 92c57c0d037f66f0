/*
 * Lambda that formats one byte as two lowercase hex digits for joinToString.
 */
package org.fensarex.mobile;

final class HexFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {

	public static final HexFormatter INSTANCE = new HexFormatter(1);

	public HexFormatter(int arity) {
		super(arity);
	}

	@Override
	public final Object invoke(Object byteValue) {
		// Applied to a Byte, %x prints its unsigned value, so -1 gives "ff" and 10 gives "0a".
		return String.format("%02x", byteValue);
	}
}
