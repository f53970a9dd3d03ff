// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class NegativeArraySizeException extends RuntimeException {

    public NegativeArraySizeException() {
    }

    public NegativeArraySizeException(String message) {
        super(message);
    }
}
