package org.fensarex.mobile;

public final class BuildConfig {}
