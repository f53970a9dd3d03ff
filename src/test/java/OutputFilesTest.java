import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Test;

/** The formatted, map, list, debug and native lookup files. */
public class OutputFilesTest {

    /** Decodes Intel HEX or S-record lines into address -> byte, checking each record's checksum. */
    static Map<Integer, Byte> decode(String text) {
        Map<Integer, Byte> mem = new HashMap<Integer, Byte>();
        int upper = 0;
        for (String line : text.split("\r?\n")) {
            boolean intel = line.charAt(0) == ':';
            byte[] r = new byte[(line.length() - (intel ? 1 : 2)) / 2];
            int sum = 0;
            for (int i = 0; i < r.length; i++) {
                r[i] = (byte) Integer.parseInt(line.substring(2 + i * 2 - (intel ? 1 : 0), 4 + i * 2 - (intel ? 1 : 0)), 16);
                sum += r[i] & 0xFF;
            }
            if (intel) {
                assertEquals(line, 0, sum & 0xFF);
                int addr = ((r[1] & 0xFF) << 8) | (r[2] & 0xFF);
                if (r[3] == 4)
                    upper = ((r[4] & 0xFF) << 8) | (r[5] & 0xFF);
                for (int i = 0; r[3] == 0 && i < (r[0] & 0xFF); i++)
                    mem.put((upper << 16) + addr + i, r[4 + i]);
            } else {
                assertEquals(line, 0xFF, sum & 0xFF);
                assertEquals(line, r.length - 1, r[0] & 0xFF);
                int alen = "0123456789".indexOf(line.charAt(1)) + 1;
                if (alen < 2 || alen > 4)
                    continue;
                int addr = 0;
                for (int i = 1; i <= alen; i++)
                    addr = (addr << 8) | (r[i] & 0xFF);
                for (int i = alen + 1; i < r.length - 1; i++)
                    mem.put(addr + i - alen - 1, r[i]);
            }
        }
        return mem;
    }

    /** The decoded records hold exactly the bytes of the given files at the given addresses. */
    static void assertHolds(Map<Integer, Byte> mem, Link l, String[] files, int[] addrs) throws Exception {
        int total = 0;
        for (int f = 0; f < files.length; f++) {
            byte[] b = l.bytes(files[f]);
            for (int i = 0; i < b.length; i++)
                assertEquals(files[f] + " at " + i, Byte.valueOf(b[i]), mem.get(addrs[f] + i));
            total += b.length;
        }
        assertEquals(total, mem.size());
    }

    @Test
    public void intelHexOfBanks() throws Exception {
        // without an offset, bank n lies at BankPhysicalAddr + n * BankSize
        Link l = ImageTest.bigExample().control("Hello", "MemoryModel=BANKED_64K", "BaseAddr=0x1000",
                "BankAddr=0x8000,0x0800", "BankPhysicalAddr=0x20000", "OutputFormat=Intel").ok("-f", "Hello");
        String hex = l.text("Hello.ihex");
        assertTrue(hex.endsWith(":00000001FF\n"));
        assertHolds(decode(hex), l, new String[] { "Hello.bin", "Hello.bin0", "Hello.bin1" },
                new int[] { 0x1000, 0x20000, 0x20800 });
    }

    @Test
    public void motorolaSRecords() throws Exception {
        Link l = Link.example().control("Hello", "BaseAddr=0x1000", "OutputFormat=Motorola,s19").ok("-f", "Hello");
        String s = l.text("Hello.s19");
        assertTrue(s.startsWith("S0030000FC\nS1"));
        assertTrue(s.endsWith("S9030000FC\n"));
        assertHolds(decode(s), l, new String[] { "Hello.bin" }, new int[] { 0x1000 });
    }

    @Test
    public void textMap() throws Exception {
        Link l = Link.example().control("Hello", "MapFile=Y", "AppID=HELLO").ok("-f", "Hello");
        String map = l.text("Hello.map");
        byte[] b = l.bytes("Hello.bin");
        assertTrue(map.contains("* Application ID:        \"HELLO\""));
        assertTrue(map.contains("*     LRC:               0x" + String.format("%02X", b[11])));
        assertTrue(map.contains("Number of classes:          0x0011     (17)"));
        Matcher m = Pattern.compile("\n +(\\d+)   0x([0-9A-F]{4}) +\\d+ +\\d+ +(\\S+)").matcher(map);
        int n = 0;
        for (; m.find(); n++)
            assertEquals(m.group(3), ImageTest.field(b, 84 + 2 * Integer.parseInt(m.group(1)), 2, "MSB"),
                    Integer.parseInt(m.group(2), 16));
        assertEquals(17, n);
        assertTrue(map.contains("#  CLASS: Hello    ("));
        assertTrue(map.contains("java/io/Serializable Offset:0x0148"));
    }

    @Test
    public void htmlMap() throws Exception {
        Link l = new Link().write("Main.java",
                "public class Main {",
                "    static native int nat(int x);",
                "    static void main() { new pk.Big().work(nat(1)); }",
                "}").write("pk/Big.java",
                "package pk;",
                "public class Big {",
                "    int a, b, c, d, e, f, g, h;",
                "    public int work(int x) { int p = x, q = p, r = q, s = r; return s + a + b + c + d + e + f + g + h; }",
                "}").compile("", "Main.java", "pk/Big.java");
        l.control("Main", "MapFile=Y", "MapFileHtml=Y").ok("-f", "Main");
        String map = l.text("Main.map.html");
        Set<String> anchors = new HashSet<String>();
        Matcher m = Pattern.compile("<a name=\"([^\"]*)\">").matcher(map);
        while (m.find())
            anchors.add(m.group(1));
        m = Pattern.compile("<a href=\"#([^\"]*)\">").matcher(map);
        int n = 0;
        for (; m.find(); n++)
            assertTrue(m.group(1), anchors.contains(m.group(1)));
        assertTrue(n > 20);
        assertTrue(map.contains("<a href=\"#pk/Big.work\">pk.Big.work</a>"));
        assertTrue(map.contains("<a href=\"#pk/Big\">pk.Big</a>"));
        assertTrue(map.contains("java/io/Serializable offset:"));
        assertTrue(map.contains("Native signature:</font></td>\n<td width=\"600\" align=\"left\">"
                + "<font face=\"Verdana\" size=\"2\">Main_nat</font></td></tr>"));
    }

    /** Lines of a text list file: address -> mnemonic and operand. */
    static Map<Integer, String> code(String list) {
        Map<Integer, String> code = new HashMap<Integer, String>();
        Matcher m = Pattern.compile("(?m)^([0-9A-F]{6}) \\S+ +(\\S+) *(.*?) *$").matcher(list);
        while (m.find())
            code.put(Integer.parseInt(m.group(1), 16), m.group(2) + " " + m.group(3));
        return code;
    }

    static Link opsApp() throws Exception {
        return new Link().write("Ops.java",
                "public class Ops {",
                "    static int f(int a, int b) {",
                "        int s = 300, t = -5;",
                "        s -= 3;",
                "        s -= 1000;",
                "        for (int i = 0; i < 3; i++) t += i;",
                "        if (a < b) s = t;",
                "        return s;",
                "    }",
                "    static void main() { f(1, 2); }",
                "} // a < b").compile("", "Ops.java");
    }

    @Test(timeout = 60000)
    public void textList() throws Exception {
        Link l = opsApp();
        l.control("Ops", "BaseAddr=0x8000").ok("-f", "Ops", "-l", "Ops.java");
        String list = l.text("Ops.list");
        assertTrue(list, list.contains("              //        if (a < b) s = t;"));
        assertTrue(list.endsWith("              //} // a < b\n"));
        Map<Integer, String> code = code(list);
        List<String> ops = new ArrayList<String>(code.values());
        assertTrue(ops.toString(), ops.contains("sipush 300"));
        assertTrue(ops.contains("bipush -5"));
        assertTrue(ops.contains("iinc 2, -3"));
        assertTrue(ops.contains("iinc 2, -1000"));
        int branches = 0, back = 0;
        for (Map.Entry<Integer, String> e : code.entrySet()) {
            assertTrue(e.getKey() >= 0x8000);
            int pc = e.getValue().indexOf("PC=");
            if (pc == -1)
                continue;
            assertTrue(e.getValue(), e.getValue().matches(".* PC=[0-9A-F]{6}"));
            int target = Integer.parseInt(e.getValue().substring(pc + 3), 16);
            assertTrue(e.getValue(), code.containsKey(target));
            branches++;
            if (target < e.getKey())
                back++;
        }
        assertEquals(3, branches);
        assertEquals(1, back);
        // a source edited after compiling ends before its line number table does
        l.write("Ops.java", "public class Ops {").ok("-f", "Ops", "-l", "Ops.java");
        assertTrue(l.text("Ops.list").startsWith("              //public class Ops {\n"));
    }

    /** javac emits no ret, so the decoder behind the list files is given wide ret 256, iload 1, return. */
    @Test
    public void wideRet() throws Exception {
        byte[] code = { (byte) 0xC4, (byte) 0xA9, 1, 0, 0x15, 1, (byte) 0xB1 };
        List<String> ops = new ArrayList<String>();
        for (int pc = 0; pc < code.length; ) {
            ByteCode bc = new ByteCode(code, pc, null);
            ops.add(bc.Name + " " + bc.Operand);
            pc += bc.Length;
        }
        assertEquals("[wide , ret 256, iload 1, return ]", ops.toString());
    }

    @Test
    public void htmlList() throws Exception {
        Link l = opsApp();
        l.control("Ops", "ListFile=Ops", "ListFileHtml=Y").ok("-f", "Ops");
        String list = l.text("Ops.list.html");
        assertTrue(list.startsWith("<html>"));
        assertTrue(list.contains("<font color=\"#0000FF\">          if (a &lt; b) s = t;</font>"));
        assertTrue(list.contains("invokestatic        int Ops.f(int, int)"));
        assertTrue(list.contains("<b>[Instance initialisation method: &ltinit&gt]</b>"));
    }

    @Test
    public void debugFile() throws Exception {
        Link l = Link.example().compile("app", "Hello.java");
        assertTrue(l.file("Hello.class").delete()); // the main class comes from a LinkClassPath folder
        Calendar c = Calendar.getInstance();
        c.set(2001, 1, 3, 4, 5, 6);
        assertTrue(l.file("app/Hello.class").setLastModified(c.getTimeInMillis()));
        l.control("Hello", "LinkClassPath=" + Link.STUBS + File.pathSeparator + "app").ok("-f", "Hello", "-d");
        ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(l.file("Hello.debug")));
        List<String> names = new ArrayList<String>();
        String main = null;
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            names.add(e.getName());
            if (main == null)
                main = new String(Link.readAll(zip), "ASCII");
        }
        assertEquals(17, names.size());
        assertEquals("Hello", names.get(0));
        assertEquals("java/io/Serializable", names.get(1));
        assertEquals("java/lang/Throwable", names.get(16));
        assertTrue(main.contains("Source=Hello.java"));
        assertTrue(main.contains("HasDebugInfo=1"));
        assertTrue(main.contains("LastModified=3:1:2001:4:5:6"));
        assertTrue(main.contains("\ncount.I="));
        assertTrue(main.contains("{main.()V_LocalVar}"));
        assertTrue(main.matches("(?s).*\\{main\\.\\(\\)V_LineNo\\}\r?\n0=12\r?\n.*"));
    }

    @Test
    public void nativeLookupFiles() throws Exception {
        Link l = new Link().write("Main.java",
                "public class Main {",
                "    static native int first();",
                "    static native void second(int x);",
                "    static void main() { second(first()); new Thread().start(); }",
                "}").compile("", "Main.java");
        l.control("Main", "BaseAddr=0x1200", "MapFile=Y").ok("-f", "Main");
        String c = l.text("lookup.c");
        String asm = l.text("lookup.asm");
        assertFalse(c + asm, (c + asm).contains("$"));
        assertTrue(c, c.startsWith("/* Native method lookup table: ClassLinker 1.3.3, "));
        assertTrue(c.contains(", start 0x1200, bank 0x0 */"));
        assertTrue(c.contains("void Main_first(void);\nvoid Main_second(void);"));
        assertTrue(c.contains("    Main_first,\n    Main_second,\n"));
        assertTrue(asm.contains("        dw      Main_first\n        dw      Main_second\n"));
        String map = l.text("Main.map");
        assertTrue(map.contains("first ()I\n------------------------------\n    Offset:          0x"));
        assertTrue(map.matches("(?s).*first \\(\\)I\n-+\n.*?\n    Native Index:    0x0000 .*"));
        assertTrue(map.matches("(?s).*second \\(I\\)V\n-+\n.*?\n    Native Index:    0x0001 .*"));
        assertTrue(map.matches("(?s).*start \\(\\)V\n-+\n.*?\n    Native Index:    0xF000 .*"));
    }
}
