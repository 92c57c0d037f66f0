/*
 * A shared one-argument Kotlin lambda, exposed as INSTANCE, that discards whatever it receives and
 * yields Unit, fit for a no-op callback.
 */
package org.fensarex.mobile;

final class ChangedNameFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {

	public static final ChangedNameFunction INSTANCE = new ChangedNameFunction(1);

	public ChangedNameFunction(int arity) {
		super(arity);
	}

	/**
	 * Ignores its argument and always returns kotlin.Unit.INSTANCE.
	 */
	@Override
	public final Object invoke(Object value) {
		return kotlin.Unit.INSTANCE;
	}
}
