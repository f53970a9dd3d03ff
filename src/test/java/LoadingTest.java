import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import org.junit.Test;

/** Where classes and the linker control file come from, and which methods are linked. */
public class LoadingTest {

    /** The shipped ClassLinker.control with 'from' replaced by 'to', written as name in the folder. */
    static void linkerControl(Link l, String name, String from, String to) throws Exception {
        String s = new String(Files.readAllBytes(new File(Link.CLASSES, "ClassLinker.control").toPath()), "ASCII");
        assertTrue(s.contains(from));
        l.write(name, s.replace(from, to));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    @Test
    public void classLibraryFromJar() throws Exception {
        Link l = Link.example();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(l.file("lib.jar")));
        for (String pkg : new String[] { "java/io/", "java/lang/" })
            for (String c : new File(Link.STUBS, pkg).list()) {
                jar.putNextEntry(new ZipEntry(pkg + c));
                jar.write(Files.readAllBytes(new File(Link.STUBS, pkg + c).toPath()));
            }
        jar.close();
        l.control("Hello", "LinkClassPath=lib.jar").ok("-f", "Hello");
        assertEquals(17, ImageTest.field(l.bytes("Hello.bin"), 78, 2, "MSB"));
    }

    @Test
    public void otherLinkerControlFile() throws Exception {
        Link l = Link.example();
        linkerControl(l, "Other.control", "SysNativePackages=java/\n", "SysNativePackages=java/\njava/lang/Object.none\n");
        l.control("Hello", "LinkClassPath=" + Link.STUBS + File.pathSeparator + l.dir, "MapFile=Y");
        l.ok("-c", "Other.control", "-f", "Hello");
        assertTrue(l.out.startsWith("Using .control file: Other.control"));
        assertTrue(l.text("Hello.map").matches("(?s).*start \\(\\)V\n-+\n.*?\n    Native Index:    0xF001 .*"));
    }

    @Test
    public void quietMode() throws Exception {
        Link l = Link.example().control("Hello", "QuietMode=Y", "MapFile=Y", "OutputFormat=Intel");
        assertEquals("", l.ok("-f", "Hello", "-l", "Hello", "-d").out);
        assertTrue(l.file("Hello.debug").exists());
    }

    @Test
    public void firstFolderOfClassPathWins() throws Exception {
        Link l = new Link().write("Main.java",
                "public class Main {",
                "    static int n;",
                "    static void main() { n = Lib.v(); }",
                "}").write("src1/Lib.java",
                "public class Lib { static int v() { return 111; } }").write("src2/Lib.java",
                "public class Lib { static int v() { return 22; } }");
        l.compile("lib1", "src1/Lib.java").compile("lib2", "src2/Lib.java").compile("", "Main.java", "src1/Lib.java");
        assertTrue(l.file("Lib.class").delete());
        l.control("Main", "LinkClassPath=" + Link.STUBS + File.pathSeparator + "lib1" + File.pathSeparator + "lib2");
        String bin = hex(l.ok("-f", "Main").bytes("Main.bin"));
        assertTrue(bin.contains("106FAC")); // bipush 111, ireturn
        assertTrue(!bin.contains("1016AC"));
    }

    @Test
    public void implementationThroughSuperinterface() throws Exception {
        Link l = new Link().write("Main.java",
                "interface IA { int f(); }",
                "interface IB extends IA {}",
                "class CImpl implements IB { public int f() { return 7; } }",
                "class Base { int hook() { return 0; } }",
                "class Sub extends Base { int hook() { Base b = new Sub2(); return b.hook(); } }",
                "class Sub2 extends Base { int hook() { Base b = new Sub3(); return b.hook(); } }",
                "class Sub3 extends Base { int hook() { IA a = new CImpl(); return a.f(); } }",
                "public class Main {",
                "    static void main() { Base b = new Sub(); b.hook(); }",
                "}").compile("", "Main.java");
        String map = l.control("Main", "MapFile=Y").ok("-f", "Main").text("Main.map");
        assertTrue(map.contains("      CImpl.f ()I\n"));
        assertTrue(map.contains("      Sub3.hook ()I\n"));
    }
}
