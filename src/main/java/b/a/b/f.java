package b.a.b;

public class f {

    /** Fails when a parameter declared non-null is null. */
    public static void b(Object value, String paramName) {
        if (value == null)
            throw new IllegalArgumentException("Parameter specified as non-null is null: " + paramName);
    }
}
