package b.c;

class i extends h {

   public static final Character a(CharSequence $receiver, int index) {
       b.a.b.f.b($receiver, "$receiver");
       return index >= 0 && index <= a_2.a($receiver) ? $receiver.charAt(index) : null;
   }
}
