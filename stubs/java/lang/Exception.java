// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class Exception extends Throwable {

    public Exception() {
    }

    public Exception(String message) {
        super(message);
    }
}
