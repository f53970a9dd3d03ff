import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The .bin image in each memory model and byte order. */
public class ImageTest {

    /** A 16- or 32-bit field of the image, in the byte order ByteOrdering names. */
    static int field(byte[] b, int at, int size, String order) {
        int v = 0;
        for (int i = 0; i < size; i++) {
            int k = i;
            if (order.equals("LSB"))
                k = size - 1 - i;
            else if (order.equals("LSW") && size == 4)
                k = (i + 2) % 4;
            v = (v << 8) | (b[at + k] & 0xFF);
        }
        return v;
    }

    /** The checksum fields at 'at' (start, length, sum) agree with the XOR of that range, which runs to the end. */
    static void assertChecksum(byte[] b, int at, int size, String order) {
        int start = field(b, at, size, order);
        int len = field(b, at + size, size, order);
        int x = 0;
        for (int i = start; i < start + len; i++)
            x ^= b[i];
        assertEquals(b.length, start + len);
        assertEquals(x & 0xFF, field(b, at + 2 * size, size, order));
    }

    /** Each entry of the classes table points at a class header whose index field is its position. */
    static void assertClassesTable(byte[] b, int countAt, int tableAt, int size, int count) {
        assertEquals(count, field(b, countAt, size, "MSB"));
        for (int i = 0; i < count; i++) {
            int offs = field(b, tableAt + i * size, size, "MSB");
            if ((field(b, offs, 2, "MSB") & 0x8000) == 0) // not an array class
                assertEquals(i, field(b, offs + 2, 2, "MSB"));
        }
    }

    @Test
    public void linear64k() throws Exception {
        Link l = Link.example().control("Hello", "AppID=HELLO", "AppDesc=Demo").ok("-f", "Hello");
        byte[] b = l.bytes("Hello.bin");
        assertEquals(0xCAFEBABE, field(b, 0, 4, "MSB"));
        assertEquals(0x133, field(b, 4, 2, "MSB"));
        assertEquals("HELLO", new String(b, 12, 5, "ASCII"));
        assertEquals(0, b[17]);
        assertChecksum(b, 6, 2, "MSB");
        assertTrue(l.out, l.out.contains("Adding classes ... 17"));
        assertClassesTable(b, 78, 84, 2, 17);
        assertEquals(84 + 17 * 2, field(b, 58, 2, "MSB")); // exception table follows the classes table
    }

    @Test
    public void linear16m() throws Exception {
        Link l = new Link().write("Main.java",
                "public class Main {",
                "    static int n;",
                "    public static void main(String[] args) { n = 70000; }",
                "}").compile("", "Main.java");
        l.control("Main", "MemoryModel=LINEAR_16M").ok("-f", "Main");
        byte[] b = l.bytes("Main.bin");
        assertEquals(0x133, field(b, 4, 4, "MSB"));
        assertChecksum(b, 8, 4, "MSB");
        int count = field(b, 108, 4, "MSB");
        assertClassesTable(b, 108, 120, 4, count);
        for (int i = 0; i < count; i++)
            assertEquals(0, field(b, 120 + i * 4, 4, "MSB") % 4);
    }

    /** An application too big for one 0x800 bank window. */
    static Link bigExample() throws Exception {
        String[] big = new String[403];
        big[0] = "class Big {";
        big[1] = "    static int f(int x) {";
        for (int i = 2; i < 401; i++)
            big[i] = "        x += " + (i % 100) + ";";
        big[401] = "        return x; }";
        big[402] = "}";
        Link l = Link.example();
        l.write("Big.java", big).compile("", "Big.java");
        l.write("Hello.java", new String(l.bytes("Hello.java"), "ASCII")
                .replace("h.count = 3;", "h.count = Big.f(3);")).compile("", "Hello.java");
        return l;
    }

    @Test
    public void banked() throws Exception {
        Link l = bigExample().control("Hello", "MemoryModel=BANKED_64K", "BankAddr=0x8000,0x0800",
                "BankPhysicalAddr=0x20000,0x1000").ok("-f", "Hello");
        byte[] b = l.bytes("Hello.bin");
        assertChecksum(b, 6, 2, "MSB");
        int count = field(b, 90, 2, "MSB");
        assertEquals(18, count);
        int banks = 0;
        for (int i = 0; i < count; i++) {
            int bank = field(b, 96 + i * 4, 2, "MSB");
            int offs = field(b, 98 + i * 4, 2, "MSB");
            byte[] bankFile = l.bytes("Hello.bin" + bank);
            assertEquals(0, field(bankFile, 0, 2, "MSB")); // bank ID
            assertEquals(i, field(bankFile, offs + 2, 2, "MSB"));
            banks = Math.max(banks, bank + 1);
        }
        assertTrue(banks > 1);
        assertTrue(!l.file("Hello.bin" + banks).exists());
        assertTrue(l.out, l.out.contains(banks + " banks created"));
    }

    @Test
    public void byteOrders() throws Exception {
        Link l = Link.example();
        String[][] orders = { { "MSB", "CAFEBABE" }, { "LSB", "BEBAFECA" }, { "LSW", "BABECAFE" } };
        for (String[] o : orders) {
            l.control("Hello", "ByteOrdering=" + o[0]).ok("-f", "Hello");
            byte[] b = l.bytes("Hello.bin");
            assertEquals(o[1], String.format("%08X", field(b, 0, 4, "MSB")));
            assertChecksum(b, 6, 2, o[0]);
            assertEquals(17, field(b, 78, 2, o[0]));
        }
    }
}
