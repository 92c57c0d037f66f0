package text;

public final class PrefixOps {
    private PrefixOps() {}

    public static boolean startsWith(String value, String prefix) {
        return value.startsWith(prefix);
    }
}
