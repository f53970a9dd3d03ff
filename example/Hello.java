// Example application, linked by the README's start command.
public class Hello implements Runnable {
    int count;

    public void run() {
        count++;
    }

    static native void print(String s, int n);

    static void main() {
        Hello h = new Hello();
        h.count = 3;
        String s = "Hello";
        int[] a = new int[4];
        a[1] = h.count;
        float f = 2.5f;
        try {
            a[4] = 1;
        } catch (ArrayIndexOutOfBoundsException e) {
            f = f * 2;
        }
        new Thread(h).start();
        print(s, (int) f + a[1]);
    }
}
