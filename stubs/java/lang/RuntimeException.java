// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class RuntimeException extends Exception {

    public RuntimeException() {
    }

    public RuntimeException(String message) {
        super(message);
    }
}
