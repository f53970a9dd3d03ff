// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class Throwable {
    private String message;

    public Throwable() {
    }

    public Throwable(String message) {
        this.message = message;
    }
}
