// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public interface Runnable {

    void run();
}
