import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** The checks that stop a link: message and exit code 1. */
public class ErrorsTest {

    static void assertFails(Link l, String message) {
        assertEquals(l.out, 1, l.exit);
        assertTrue(l.out, l.out.contains(message));
    }

    @Test
    public void commandLineAndControlFile() throws Exception {
        Link l = new Link();
        assertFails(l.run("-d"), "Usage: ClassLinker [-d] [-l <src1;src2;...>] -f <mainclass>");
        assertFails(l.run("-f", "Hello"), "Error: Unable to open/process control file \"Hello.control\"");
        assertTrue(!l.file("Hello.bin").exists());
    }

    @Test
    public void mainMethod() throws Exception {
        Link l = new Link().write("Main.java",
                "public class Main {",
                "    void main() {}",
                "    static void main(String[] args) {}",
                "}").write("Plain.java",
                "public class Plain {",
                "    static void main() {}",
                "}").compile("", "Main.java", "Plain.java");
        assertFails(l.control("Main").run("-f", "Main"), "Error: File \"Main.class\" must contain 'static void main()' method");
        l.control("Main", "MemoryModel=LINEAR_16M").ok("-f", "Main");
        assertFails(l.control("Plain", "MemoryModel=LINEAR_16M").run("-f", "Plain"),
                "must contain 'static void main(String[] args)' method");
    }

    @Test
    public void linkerControlFileEntries() throws Exception {
        Link l = Link.example().write("Bad.java",
                "public class Bad extends RuntimeException { public Bad() {} }").compile("", "Bad.java");
        l.control("Hello", "LinkClassPath=" + Link.STUBS + File.pathSeparator + l.dir);
        LoadingTest.linkerControl(l, "Exc.control", "1=java/lang/NullPointerException", "1=Bad");
        assertFails(l.run("-c", "Exc.control", "-f", "Hello"),
                "Error: Required class 'Bad' doesn't contain constructor:\n        'void Bad(String)'");
        LoadingTest.linkerControl(l, "Nat.control", "java/lang/Thread.start", "");
        assertFails(l.run("-c", "Nat.control", "-f", "Hello"),
                "Error: Method not found in Nat.control: java/lang/Thread.start");
        assertTrue(!l.file("Hello.bin").exists());
    }

    @Test
    public void addresses() throws Exception {
        Link l = Link.example();
        assertFails(l.control("Hello", "BaseAddr=0x10000").run("-f", "Hello"),
                "Error: BaseAddr (0x00010000) exceeds 64KB limit.");
        assertFails(l.control("Hello", "MemoryModel=BANKED_64K", "BankAddr=0x8000,0x0400",
                "BankPhysicalAddr=0x20000").run("-f", "Hello"), "Error: BankSize (0x0400) must be within 0x0800 - 0x8000.");
        assertFails(l.control("Hello", "MemoryModel=BANKED_64K", "BankAddr=0x8000",
                "BankPhysicalAddr=0x20000,0x1000", "BaseAddr=0x9000").run("-f", "Hello"),
                "Error: BaseAddr (0x9000) can't overlay bank window at 0x8000");
    }
}
