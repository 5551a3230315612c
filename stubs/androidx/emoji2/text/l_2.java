// Stand-in for androidx.emoji2.text.l_2 (a Runnable under the emoji2 library's package, which is
// not on the class path); ConfigRequestTask posts it to the main looper. Its run() does nothing.
package androidx.emoji2.text;

public final class l_2 implements Runnable {
    public final int kind;

    public l_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
