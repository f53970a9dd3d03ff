// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class NullPointerException extends RuntimeException {

    public NullPointerException() {
    }

    public NullPointerException(String message) {
        super(message);
    }
}
