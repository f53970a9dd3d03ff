// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class ArithmeticException extends RuntimeException {

    public ArithmeticException() {
    }

    public ArithmeticException(String message) {
        super(message);
    }
}
