// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class ClassCastException extends RuntimeException {

    public ClassCastException() {
    }

    public ClassCastException(String message) {
        super(message);
    }
}
