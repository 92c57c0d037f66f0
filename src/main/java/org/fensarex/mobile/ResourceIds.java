/*
 * Nested classes for mipmap, color and style identifiers, all currently empty.
 */
package org.fensarex.mobile;

public final class ResourceIds {

    public static final class mipmap {
    }

    public static final class color {
    }

    public static final class style {
    }

}
