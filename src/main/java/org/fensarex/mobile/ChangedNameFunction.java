package org.fensarex.mobile;

final class ChangedNameFunction extends a2.h_2 implements Z1.l_2 {

	public static final ChangedNameFunction INSTANCE = new ChangedNameFunction(1);

	public ChangedNameFunction(int arity) {
		super(arity);
	}

	/**
	 * Ignores its argument and always returns N1.h_2.a.
	 */
	@Override
	public final Object g(Object value) {
		return N1.h_2.a;
	}
}
