package b.c;

class h extends g {

    public static final int a(CharSequence $receiver) {
        b.a.b.f.b($receiver, "$receiver");
        return $receiver.length() - 1;
    }
}
