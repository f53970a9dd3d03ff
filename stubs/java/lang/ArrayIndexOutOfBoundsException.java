// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class ArrayIndexOutOfBoundsException extends RuntimeException {

    public ArrayIndexOutOfBoundsException() {
    }

    public ArrayIndexOutOfBoundsException(String message) {
        super(message);
    }
}
