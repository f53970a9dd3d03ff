// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class OutOfMemoryError extends Error {

    public OutOfMemoryError() {
    }

    public OutOfMemoryError(String message) {
        super(message);
    }
}
