// Stand-in for the target VM's class library: only what the linker and javac need.
package java.lang;

public final class String {
    private char[] value;
    private int offset;
    private int count;
}
