/*
 * Returns the character at an index, or null when the index lies outside 0 to length minus one;
 * for "ab", index 2 or -1 gives null.
 */
package b.c;

class i extends h {

   public static final Character getOrNull(CharSequence $receiver, int index) {
       kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
       return index >= 0 && index <= a_2.getLastIndex($receiver) ? $receiver.charAt(index) : null;
   }
}
