/*
 * Returns the last valid index of a non-null character sequence: its length minus one, so -1 when
 * it is empty.
 */
package b.c;

class h extends g {

    public static final int getLastIndex(CharSequence $receiver) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        return $receiver.length() - 1;
    }
}
