import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Code attribute: stack and locals limits, decoded instructions, exception table and nested
 * attributes, rewritten for output byte order and written with padding.
 */
public class CodeAttr extends AttributeInfo {
    short MaxStack = 0, MaxLocals = 0;
    ExceptionTableData[] ExceptionTable = null;
    AttributeInfo[] Attributes;
    Vector BCode = new Vector();

    /**
     * Static, so one scan cursor is shared by every CodeAttr; only one scan sequence can be in
     * progress at a time.
     */
    private static int Idx = 0;

    public CodeAttr(ConstantPoolInfo n) {
	name = n;
    }

    public String toString(ConstantPoolInfo cpool) {
	return name.toString() + " <" + data.length + " byte codes>";
    }

    public boolean read(DataInputStream is, ConstantPoolInfo[] cpool) throws Exception, IOException {
	int i, j;
	// attrLength only bounds codeLength here; the later fields are read by their own counts.
	int attrLength = is.readInt();   //reads in the length

	MaxStack = is.readShort();
	MaxLocals = is.readShort();
	int codeLength = is.readInt();
	// code length must be below 65536 and fit inside the attribute
	if (codeLength < 0 || codeLength > 65535 || codeLength > attrLength)
	    return false;
	data = new byte[codeLength];

	i = 0;
	// Counts read() calls, not bytes; allowing data.length calls bounds the loop, and a buffer
	// still unfilled after that makes read return false.
	int bytesRead = 0;
	
	// give up after data.length read attempts
	while (i < data.length) {
	    bytesRead++;
	    if (bytesRead > data.length) break;
	    int tmp = is.read(data, i, data.length - i);
	    if (tmp < 0) return false; // end of data
	    i += tmp;
	}
	if (bytesRead > data.length)
	    return false;
	i = 0;

	// Static decode state, cleared so a wide prefix from an earlier method cannot affect the first
	// instruction here.
	ByteCode.isWide = false;
	while (i < data.length) {
	    ByteCode newBC = new ByteCode(data, i, cpool);
	    BCode.addElement(newBC);
	    // Relies on every decoded ByteCode having Length of at least 1, otherwise this loop never
	    // advances.
	    i = i + newBC.Length;
	}

	int numExceptions = is.readShort();
	if (numExceptions > 0) {
	    ExceptionTable = new ExceptionTableData[numExceptions];
	    for (j = 0; j < numExceptions; j++) {
		ExceptionTable[j] = new ExceptionTableData(is.readShort(),
							   is.readShort(),
							   is.readShort(),
							   is.readShort(), cpool);
		if (!ExceptionTable[j].Ok)
		    return false;
	    }
	}
	
	int numAttributes = is.readShort();
	if (numAttributes > 0) {
	    Attributes = new AttributeInfo[numAttributes];
	    for (j = 0; j < numAttributes; j++) {
		int index = is.readShort();
		if (index >= cpool.length)
		    return false;
		ConstantPoolInfo key = cpool[index];
		if (key.strValue.compareTo("LocalVariableTable") == 0)
		    Attributes[j] = new LocalVarTableAttr(key);
		else if (key.strValue.compareTo("LineNumberTable") == 0)
		    Attributes[j] = new LineNumberTableAttr(key);
		else
		    Attributes[j] = new AttributeInfo(key);

		if (!Attributes[j].read(is, cpool))
		    return false;
	    }
	    return true;
	}
	return true;
    }

    LineNumberTableAttr getLineNoAttr() {
	return ((LineNumberTableAttr) getAttribute("LineNumberTable"));
    }

    LocalVarTableAttr getLocalVarAttr() {
	return ((LocalVarTableAttr) getAttribute("LocalVariableTable"));
    }

    /**
     * Returns the first attribute with that name, or null when none matches or there are no
     * attributes.
     */
    AttributeInfo getAttribute(String theAttr) {
	int i;
	if (Attributes != null) {
	    for (i = 0; i < Attributes.length; i++) {
		if (Attributes[i].name.strValue.compareTo(theAttr) == 0)
		    return (Attributes[i]);
	    }
	    return null;
	}
	return null;
    }

    /**
     * Prints instructions from offset top up to, not including, offset bottom; bottom -1 means to
     * the end. If top is not an instruction start, nothing is printed. Shown addresses are offset
     * plus codeStart.
     */
    public void printCode(PrintWriter os, int top, int bottom, Vector pool, int codeStart, boolean HTML) throws IOException, Exception {
	int i, j;

	if (data.length == 0) return;
	if (bottom != -1 && top > bottom)
	    return;
	
	i=0;
	//find the instruction whose offset matches top
	int codeIndex = 0;
	while (codeIndex < BCode.size()) {
	    int lengthTmp = ((ByteCode) BCode.elementAt(codeIndex)).Length;
	    if (i == top) {
		break;
	    }
	    codeIndex++;
	    i+=lengthTmp;
	}

	while ((codeIndex < BCode.size()) && (bottom == -1 || bottom > i)) {
	    ByteCode code = ((ByteCode) BCode.elementAt(codeIndex));
	    int length = code.Length;
	    StringBuffer sb = new StringBuffer();
	    sb.append(Convert.Int2HexStr(i + codeStart, 6));
	    sb.append(Convert.Tab(1));

	    for (j=0; j<length; j++) {
		sb.append(Convert.Int2HexStr(code.BData[j] & 0xff, 2));
		// At most 8 bytes are shown; j becomes 10 after "... ", so the pad below is 20 - 2*10 = 0.
		// A 3-byte instruction gets a pad of 14.
		if (j == 7) {
		    sb.append("... ");
		    j+=3;
		    break;
		}
	    }

	    sb.append(Convert.Tab(20 - (j * 2)));
	    sb.append(code.Name);
	    sb.append(Convert.Tab(20 - code.Name.length()));
	    sb.append(code.Operand.toString());
	    if (HTML)  os.println(ClassLinker.replaceLtGt(sb.toString()));
	    else os.println(sb.toString());
	    i += length;
	    codeIndex++;
	}
    }

    public ConstantPoolInfo scan(Vector v, boolean initialize) {
	if (initialize)
	    Idx = 0;

	// Returning null also resets Idx, so the next call starts from the first instruction.
	if (BCode.size() == 0 || Idx >= BCode.size()) {
	    Idx = 0;
	    return null;
	}
	
	ByteCode theByte;		
	while (Idx < BCode.size()) {
	    theByte = (ByteCode) BCode.elementAt(Idx);
	    // Opcodes are signed bytes, so -78..-71 is getstatic..invokeinterface (0xB2..0xB9); this
	    // set matches the pool-referencing cases in findAndUpdate.
	    if ((theByte.BData[0] >= -78 && theByte.BData[0] <= -71) ||
		theByte.BData[0] == -69 || theByte.BData[0] == -67 ||
		theByte.BData[0] == -64 || theByte.BData[0] == -63 ||
		theByte.BData[0] == -59 || theByte.BData[0] == 18 ||
		theByte.BData[0] == 19 || theByte.BData[0] == 20) {
		Idx++;
		return theByte.PoolData;
	    }
	    Idx++;
	}
	Idx = 0;
	return null;
    }

    /**
     * Rewrites operands for ClassLinker.byteOrder: LSB swaps two-byte operands, any order but MSB
     * reorders four-byte ones, and pool references are refilled from PoolData.Index.
     */
    public void findAndUpdate() {
	if (BCode.size() == 0)
	    return;

	ByteCode bc;
	for (int i=0; i<BCode.size(); i++) {
	    bc = (ByteCode) BCode.elementAt(i);

	    switch (bc.BData[0]) {
	    case -124: //ByteCode: iinc (wide form)
		if (ClassLinker.byteOrder == ClassLinker.LSB && bc.Length == 5) {
		    byte tmp = bc.BData[1];
		    bc.BData[1] = bc.BData[2];
		    bc.BData[2] = tmp;

		    tmp = bc.BData[3];
		    bc.BData[3] = bc.BData[4];
		    bc.BData[4] = tmp;
		}
		break;
	    case -103: //Bytecode: if<cond> - etc.
	    case -102:
	    case -101:
	    case -100:
	    case -99:
	    case -98:
	    case -97:
	    case -96:
	    case -95:
	    case -94:
	    case -93:
	    case -92:
	    case -91:
	    case -90:
	    case -89: //Bytecode: goto
	    case -88: //Bytecode: jsr
	    case -58: //Bytecode: ifnull
	    case -57: //Bytecode: ifnonnull
		if (ClassLinker.byteOrder == ClassLinker.LSB) {
		    byte tmp = bc.BData[1];
		    bc.BData[1] = bc.BData[2];
		    bc.BData[2] = tmp;
		}
		break;
	    case -86: //ByteCode: tableswitch
	    case -85: //ByteCode: lookupswitch
		// operands start after the 0-3 padding bytes
		if (ClassLinker.byteOrder != ClassLinker.MSB) {
		    // j = 4 - PC%4; e.g. PC%4 == 1 gives j = 3, skipping the opcode and two pad bytes.
		    for (int j = 3 - bc.PC % 4 + 1; j < bc.Length; j += 4)
			swapFour(bc.BData, j);
		}
		break;
	    case -78: //ByteCode: getstatic
	    case -77: //ByteCode: putstatic
	    case -76: //ByteCode: getfield
	    case -75: //ByteCode: putfield
	    case -74: //ByteCode: invokevirtual
	    case -73: //ByteCode: invokespecial
	    case -72: //ByteCode: invokestatic
	    case -71: //ByteCode: invokeinterface
	    case -69: //ByteCode: new
	    case -67: //ByteCode: anewarray
	    case -64: //ByteCode: checkcast
	    case -63: //ByteCode: instanceof
	    case -59: //ByteCode: multianewarray
	    case 19:  //ByteCode: ldc_w
	    case 20:  //ByteCode: ldc2_w
		if (ClassLinker.byteOrder == ClassLinker.LSB) {
		    // Under LSB the index is written low byte first, otherwise high byte first.
		    // For invokeinterface and multianewarray only bytes 1-2 change.
		    bc.BData[1] = (byte) bc.PoolData.Index;
		    bc.BData[2] = (byte) (bc.PoolData.Index >> 8);
		}
		else {
		    bc.BData[1] = (byte) (bc.PoolData.Index >> 8);
		    bc.BData[2] = (byte) bc.PoolData.Index;
		}
		break;
	    case -56: //ByteCode: goto_w
	    case -55: //ByteCode: jsr_w
		if (ClassLinker.byteOrder != ClassLinker.MSB)
		    swapFour(bc.BData, 1);
		break;
	    case 17: //ByteCode: sipush
	    case 21: //ByteCode: loads
	    case 22:
	    case 23:
	    case 24:
	    case 25:
	    case 54: //ByteCode: stores
	    case 55:
	    case 56:
	    case 57:
	    case 58:
		// Only the three-byte forms carry a two-byte operand; shorter forms are left as they are.
		if (ClassLinker.byteOrder == ClassLinker.LSB && bc.Length == 3) {
		    byte tmp = bc.BData[1];
		    bc.BData[1] = bc.BData[2];
		    bc.BData[2] = tmp;
		}
		break;
	    case 18: //ByteCode: ldc
		// ldc has one index byte, so only the low 8 bits of Index are kept.
		bc.BData[1] = (byte) bc.PoolData.Index;
		break;
	    default:
		break;
	    }
	}
    }

    /**
     * LSW exchanges the two 16-bit halves (b0 b1 b2 b3 becomes b2 b3 b0 b1); any other
     * order reverses all four bytes.
     */
    private void swapFour(byte el[], int s) {
	byte tmp;
	if (ClassLinker.byteOrder == ClassLinker.LSW) {
	    tmp = el[s+0];    el[s+0] = el[s+2];    el[s+2] = tmp;
	    tmp = el[s+1];    el[s+1] = el[s+3];    el[s+3] = tmp;
	}
	else {
	    tmp = el[s+0];    el[s+0] = el[s+3];    el[s+3] = tmp;
	    tmp = el[s+1];    el[s+1] = el[s+2];    el[s+2] = tmp;
	}
    }

    public void setStringOperand(int codeStart) {
	if (BCode.size() == 0) {
	    return;
	}
	
	for (int i = 0; i < BCode.size(); i++) {
	    ByteCode bc = (ByteCode) BCode.elementAt(i);

	    switch (bc.BData[0]) {
	    case -103: //Bytecode: if<cond> - etc.
	    case -102:
	    case -101:
	    case -100:
	    case -99:
	    case -98:
	    case -97:
	    case -96:
	    case -95:
	    case -94:
	    case -93:
	    case -92:
	    case -91:
	    case -90:
	    case -89: //Bytecode: goto
	    case -88: //Bytecode: jsr
	    case -58: //Bytecode: ifnull
	    case -57: //Bytecode: ifnonnull
		// Target printed as codeStart + PC + signed Index; e.g. 0x100 + 0x10 + 0x08 gives 0x118.
		bc.Operand.append("PC=" + Convert.Int2HexStr(codeStart + bc.PC + (short) bc.Index, 6));
		break;
	    case -78: //ByteCode: getstatic
	    case -77: //ByteCode: putstatic
	    case -76: //ByteCode: getfield
	    case -75: //ByteCode: putfield
	    case -74: //ByteCode: invokevirtual
	    case -73: //ByteCode: invokespecial
	    case -72: //ByteCode: invokestatic
	    case -71: //ByteCode: invokeinterface
	    case -69: //ByteCode: new
	    case -67: //ByteCode: anewarray
	    case -64: //ByteCode: checkcast
	    case -63: //ByteCode: instanceof
	    case -59: //ByteCode: multianewarray
	    case 18:  //ByteCode: ldc
	    case 19:  //ByteCode: ldc_w
	    case 20:  //ByteCode: ldc2_w
		bc.Operand.append(bc.PoolData.toString());
		if (bc.BData[0] == -59)
		    bc.Operand.append(" [" + bc.BData[3] + "]");
		break;
	    case -56: //ByteCode: goto_w
	    case -55: //ByteCode: jsr_w
		bc.Operand.append("PC=" + Convert.Int2HexStr(codeStart + bc.PC + bc.Index, 8));
		break;
	    default:
		break;
	    }
	}
    }
    
    /**
     * Each slot counts as 4 bytes: MaxStack 2 and MaxLocals 3 give 20.
     */
    int frameSize() {
	return (MaxStack + MaxLocals) * 4;
    }

    int stackSize() {
        return MaxStack*4;
    }

    int localsSize() {
	return MaxLocals*4;
    }

    int codeSize() {
	int length = data.length;
	if (ClassLinker.getMemoryModel() == ClassLinker.LINEAR_16M) {
	    // Rounds up to a multiple of 4 under LINEAR_16M, else to an even size: 13 bytes give
	    // 16 or 14.
	    int v = (data.length & 0x03); if (v > 0) length += 4 - v;
	}
	else {
	    int v = (data.length & 0x01); if (v > 0) length += 1;
	}
	return length;
    }

    void write(BORandomAccessFile dos, OutputFileDefinition ofd) throws IOException, Exception {
	int pad, i;

	for (i = 0; i < BCode.size(); i++)
	    dos.write(((ByteCode) BCode.elementAt(i)).BData);

	// Padding mirrors codeSize so the written code length agrees with the computed size.
	if (ofd.getMemoryModel() == ClassLinker.LINEAR_16M) {
	    pad = (data.length &0x03);
	    if (pad > 0) {
		pad = 4 - pad;
		while (pad-- > 0)
		    dos.write(0);
	    }
	}
	else {
	    pad = (data.length & 0x01);
	    if (pad > 0) {
		dos.write(0);
	    }
	}

	if (ExceptionTable != null && ExceptionTable.length != 0) {
	    ofd.write("meth_excep_count",ExceptionTable.length,0,dos);
	    for (i = 0; i < ExceptionTable.length; i++)
		ExceptionTable[i].write(dos);
	}
	else
	    ofd.write("meth_excep_count",0,0,dos);
    }
    
    int excepTableSize() {
	int size = 0;
	if (ExceptionTable != null && ExceptionTable.length != 0) {
	    // Assumes every entry has the same dataSize as the first.
	    size += ExceptionTable.length * ExceptionTable[0].dataSize();
	}
	return size;
    }
}
