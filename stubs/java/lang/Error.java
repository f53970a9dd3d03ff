// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public class Error extends Throwable {

    public Error() {
    }

    public Error(String message) {
        super(message);
    }
}
