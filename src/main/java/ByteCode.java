/**
 * Decodes one JVM instruction at a given offset of a method's code array into its mnemonic, total
 * byte length, operand text, numeric operand and, for instructions that name a constant-pool
 * entry, that entry. The constructor dispatches on the opcode byte and reads big-endian operands
 * through GetIndex. It then checks Length against the bytes left in the array and copies the
 * instruction's raw bytes into BData. Since Length counts every byte consumed, the following
 * instruction begins at pc + Length. A wide prefix decodes as its own one-byte instruction and
 * sets the static isWide flag, which the instance built next consumes. Instructions on long or
 * double values, opcode 0xba and undefined opcodes raise an exception instead.
 */
public class ByteCode 
{
	/**
	 * Mnemonic chosen by the opcode switch; it also goes into both exception messages.
	 */
	String Name;
	/**
	 * Numeric operand: a constant-pool index, a branch offset or a signed bipush/sipush immediate.
	 * It stays 0 for the load, store, ret, iinc, newarray and switch cases, whose operands go only
	 * into Operand or Length.
	 */
	int Index=0;
	/**
	 * Total instruction size in bytes including the opcode; 1 unless a case sets it.
	 */
	int Length;
	/**
	 * Readable operand text for immediates, local-variable indexes, iinc pairs and newarray types;
	 * empty for every other instruction.
	 */
	StringBuffer Operand;
	/**
	 * Constant-pool entry looked up with Index, or null for instructions that do not reference the
	 * pool.
	 */
	ConstantPoolInfo PoolData;
	/**
	 * Exactly Length bytes copied from the code array starting at PC, so undecoded operand bytes
	 * are still kept here.
	 */
	byte[] BData;
	/**
	 * Offset of this instruction's opcode within the code array.
	 */
	int PC=0;
	
	
	/**
	 * Static so that a "wide" prefix decoded by one instance reaches the instance built for the
	 * following instruction. It is cleared only by iinc and by the load/store and ret cases that
	 * call checkWide.
	 */
	static boolean isWide = false;
	/**
	 * Values of newarray's atype operand byte, matched by arrType.
	 */
	static final int T_BOOLEAN = 4;
	static final int T_CHAR = 5;
	static final int T_FLOAT = 6;
	static final int T_DOUBLE = 7;
	static final int T_BYTE = 8;
	static final int T_SHORT = 9;
	static final int T_INT = 10;
	static final int T_LONG = 11;
	static final int T_OBJREF=100;
	
	
	/**
	 * Precondition: pc indexes an opcode inside code, and ConstantPool is indexed directly by the
	 * raw pool index read from the operands. The result also depends on isWide as left by the
	 * previous instance.
	 */
	ByteCode(byte[] code, int pc, ConstantPoolInfo[] ConstantPool) throws Exception
	{
		PoolData=null;
		Operand=new StringBuffer("");
		Length=1;
		PC=pc;
		boolean isnotImplemented=false;
		
		// code[pc] is a signed byte, so opcodes from 0x80 up are matched through (byte) casts;
		// (byte) 0x80 is -128, and an uncast 0x80 would be 128 and never match.
		switch(code[pc])
		{
			case 0x00:
				Name = new String("nop");
				break;
			case 0x01:
				Name = new String("aconst_null");
				break;
			case 0x02:
				Name = new String("iconst_m1");
				break;
			case 0x03:
				Name = new String("iconst_0");
				break;
			case 0x04:
				Name = new String("iconst_1");
				break;
			case 0x05:
				Name = new String("iconst_2");
				break;
			case 0x06:
				Name = new String("iconst_3");
				break;
			case 0x07:
				Name = new String("iconst_4");
				break;
			case 0x08:
				Name = new String("iconst_5");
				break;
			case 0x09:
				Name = new String("lconst_0");
				isnotImplemented=true;
				break;
			case 0x0a:
				Name = new String("lconst_1");
				isnotImplemented=true;
				break;
			case 0x0b:
				Name = new String("fconst_0");
				break;
			case 0x0c:
				Name = new String("fconst_1");
				break;
			case 0x0d:
				Name = new String("fconst_2");
				break;
			case 0x0e:
				Name = new String("dconst_0");
				isnotImplemented=true;
				break;
			case 0x0f:
				Name = new String("dconst_1");
				isnotImplemented=true;
				break;
			case 0x10:
				Name = new String("bipush");
				Length=2;
				// The byte cast sign-extends the unsigned read: operand 0xFF gives -1 and 0x7F
				// gives 127.
				Index = (byte) GetIndex(code,pc+1,1);
				Operand.append(Index);
				break;
			case 0x11:
				Name = new String("sipush");
				Length=3;
				// The short cast sign-extends: bytes 0xFF 0x38 read as 65336 and become -200.
				Index = (short) GetIndex(code,pc+1,2);
				Operand.append(Index);
				break;
			case 0x12:
				Name = new String("ldc");
				Length=2;
				// A one-byte index reaches only pool entries up to 255; ldc_w below reads two
				// bytes.
				Index = GetIndex(code,pc+1,1);
				// "index1" points into a constant pool, ...
				PoolData = ConstantPool[Index];
				break;
			case 0x13:
				Name = new String("ldc_w");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				// "indexbyte1 indexbyte2" points into a constant pool, ...
				PoolData = ConstantPool[Index];
				break;
			case 0x14:
				Name = new String("ldc2_w");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				// "indexbyte1, indexbyte2" points into a constant pool, ...
				PoolData = ConstantPool[Index];
				isnotImplemented=true;
				break;
			case 0x15:
				Name = new String("iload");
				// checkWide both returns the length and appends the local-variable index to
				// Operand.
				Length=this.checkWide(code, pc);
				break;
				
			case 0x16:
				Name = new String("lload");
				Length=this.checkWide(code, pc);
				isnotImplemented=true;
				break;
			case 0x17:
				Name = new String("fload");
				Length=this.checkWide(code, pc);
				break;
			case 0x18:
				Name = new String("dload");
				Length=this.checkWide(code, pc);
				isnotImplemented=true;
				break;
			case 0x19:
				Name = new String("aload");
				Length=this.checkWide(code, pc);
				break;
			case 0x1a:
				Name = new String("iload_0");
				break;
			case 0x1b:
				Name = new String("iload_1");
				break;
			case 0x1c:
				Name = new String("iload_2");
				break;
			case 0x1d:
				Name = new String("iload_3");
				break;
			case 0x1e:
				Name = new String("lload_0");
				isnotImplemented=true;
				break;
			case 0x1f:
				Name = new String("lload_1");
				isnotImplemented=true;
				break;
			case 0x20:
				Name = new String("lload_2");
				isnotImplemented=true;
				break;
			case 0x21:
				Name = new String("lload_3");
				isnotImplemented=true;
				break;
			case 0x22:
				Name = new String("fload_0");
				break;
			case 0x23:
				Name = new String("fload_1");
				break;
			case 0x24:
				Name = new String("fload_2");
				break;
			case 0x25:
				Name = new String("fload_3");
				break;
			case 0x26:
				Name = new String("dload_0");
				isnotImplemented=true;
				break;
			case 0x27:
				Name = new String("dload_1");
				isnotImplemented=true;
				break;
			case 0x28:
				Name = new String("dload_2");
				isnotImplemented=true;
				break;
			case 0x29:
				Name = new String("dload_3");
				isnotImplemented=true;
				break;
			case 0x2a:
				Name = new String("aload_0");
				break;
			case 0x2b:
				Name = new String("aload_1");
				break;
			case 0x2c:
				Name = new String("aload_2");
				break;
			case 0x2d:
				Name = new String("aload_3");
				break;
			case 0x2e:
				Name = new String("iaload");
				break;
			case 0x2f:
				Name = new String("laload");
				isnotImplemented=true;
				break;
			case 0x30:
				Name = new String("faload");
				break;
			case 0x31:
				Name = new String("daload");
				isnotImplemented=true;
				break;
			case 0x32:
				Name = new String("aaload");
				break;
			case 0x33:
				Name = new String("baload");
				break;
			case 0x34:
				Name = new String("caload");
				break;
			case 0x35:
				Name = new String("saload");
				break;
			case 0x36:
				Name = new String("istore");
				Length=this.checkWide(code, pc);
				break;
			case 0x37:
				Name = new String("lstore");
				Length=this.checkWide(code, pc);
				isnotImplemented=true;
				break;
			case 0x38:
				Name = new String("fstore");
				Length=this.checkWide(code, pc);
				break;
			case 0x39:
				Name = new String("dstore");
				Length=this.checkWide(code, pc);
				isnotImplemented=true;
				break;
			case 0x3a:
				Name = new String("astore");
				Length=this.checkWide(code, pc);
				break;
			case 0x3b:
				Name = new String("istore_0");
				break;
			case 0x3c:
				Name = new String("istore_1");
				break;
			case 0x3d:
				Name = new String("istore_2");
				break;
			case 0x3e:
				Name = new String("istore_3");
				break;
			case 0x3f:
				Name = new String("lstore_0");
				isnotImplemented=true;
				break;
			case 0x40:
				Name = new String("lstore_1");
				isnotImplemented=true;
				break;
			case 0x41:
				Name = new String("lstore_2");
				isnotImplemented=true;
				break;
			case 0x42:
				Name = new String("lstore_3");
				isnotImplemented=true;
				break;
			case 0x43:
				Name = new String("fstore_0");
				break;
			case 0x44:
				Name = new String("fstore_1");
				break;
			case 0x45:
				Name = new String("fstore_2");
				break;
			case 0x46:
				Name = new String("fstore_3");
				break;
			case 0x47:
				Name = new String("dstore_0");
				isnotImplemented=true;
				break;
			case 0x48:
				Name = new String("dstore_1");
				isnotImplemented=true;
				break;
			case 0x49:
				Name = new String("dstore_2");
				isnotImplemented=true;
				break;
			case 0x4a:
				Name = new String("dstore_3");
				isnotImplemented=true;
				break;
			case 0x4b:
				Name = new String("astore_0");
				break;
			case 0x4c:
				Name = new String("astore_1");
				break;
			case 0x4d:
				Name = new String("astore_2");
				break;
			case 0x4e:
				Name = new String("astore_3");
				break;
			case 0x4f:
				Name = new String("iastore");
				break;
			case 0x50:
				Name = new String("lastore");
				isnotImplemented=true;
				break;
			case 0x51:
				Name = new String("fastore");
				break;
			case 0x52:
				Name = new String("dastore");
				isnotImplemented=true;
				break;
			case 0x53:
				Name = new String("aastore");
				break;
			case 0x54:
				Name = new String("bastore");
				break;
			case 0x55:
				Name = new String("castore");
				break;
			case 0x56:
				Name = new String("sastore");
				break;
			case 0x57:
				Name = new String("pop");
				break;
			case 0x58:
				Name = new String("pop2");
				break;
			case 0x59:
				Name = new String("dup");
				break;
			case 0x5a:
				Name = new String("dup_x1");
				break;
			case 0x5b:
				Name = new String("dup_x2");
				break;
			case 0x5c:
				Name = new String("dup2");
				break;
			case 0x5d:
				Name = new String("dup2_x1");
				break;
			case 0x5e:
				Name = new String("dup2_x2");
				break;
			case 0x5f:
				Name = new String("swap");
				break;
			case 0x60:
				Name = new String("iadd");
				break;
			case 0x61:
				Name = new String("ladd");
				isnotImplemented=true;
				break;
			case 0x62:
				Name = new String("fadd");
				break;
			case 0x63:
				Name = new String("dadd");
				isnotImplemented=true;
				break;
			case 0x64:
				Name = new String("isub");
				break;
			case 0x65:
				Name = new String("lsub");
				isnotImplemented=true;
				break;
			case 0x66:
				Name = new String("fsub");
				break;
			case 0x67:
				Name = new String("dsub");
				isnotImplemented=true;
				break;
			case 0x68:
				Name = new String("imul");
				break;
			case 0x69:
				Name = new String("lmul");
				isnotImplemented=true;
				break;
			case 0x6a:
				Name = new String("fmul");
				break;
			case 0x6b:
				Name = new String("dmul");
				isnotImplemented=true;
				break;
			case 0x6c:
				Name = new String("idiv");
				break;
			case 0x6d:
				Name = new String("ldiv");
				isnotImplemented=true;
				break;
			case 0x6e:
				Name = new String("fdiv");
				break;
			case 0x6f:
				Name = new String("ddiv");
				isnotImplemented=true;
				break;
			case 0x70:
				Name = new String("irem");
				break;
			case 0x71:
				Name = new String("lrem");
				isnotImplemented=true;
				break;
			case 0x72:
				Name = new String("frem");
				break;
			case 0x73:
				Name = new String("drem");
				isnotImplemented=true;
				break;
			case 0x74:
				Name = new String("ineg");
				break;
			case 0x75:
				Name = new String("lneg");
				isnotImplemented=true;
				break;
			case 0x76:
				Name = new String("fneg");
				break;
			case 0x77:
				Name = new String("dneg");
				isnotImplemented=true;
				break;
			case 0x78:
				Name = new String("ishl");
				break;
			case 0x79:
				Name = new String("lshl");
				isnotImplemented=true;
				break;
			case 0x7a:
				Name = new String("ishr");
				break;
			case 0x7b:
				Name = new String("lshr");
				isnotImplemented=true;
				break;
			case 0x7c:
				Name = new String("iushr");
				break;
			case 0x7d:
				Name = new String("lushr");
				isnotImplemented=true;
				break;
			case 0x7e:
				Name = new String("iand");
				break;
			case 0x7f:
				Name = new String("land");
				isnotImplemented=true;
				break;
			
			case (byte) 0x80:
				Name = new String("ior");
				break;
			case (byte) 0x81:
				Name = new String("lor");
				isnotImplemented=true;
				break;
			case (byte) 0x82:
				Name = new String("ixor");
				break;
			case (byte) 0x83:
				Name = new String("lxor");
				isnotImplemented=true;
				break;
			case (byte) 0x84:
				Name = new String("iinc");
				// After a wide prefix, the index and the increment take two bytes each. For
				// example, 0x84 0x01 0x00 0xFF 0xFF gives Operand "256, -1" and Length 5.
				if (isWide){
					Length=5;
					Operand.append(GetIndex(code,pc+1,2)+ ", ");
					Operand.append((short) GetIndex(code,pc+3,2));
					isWide=false;
				}
				else{
					// Plain form: the index is unsigned and the increment a signed byte, so 0x84
					// 0x03 0xFF gives "3, -1" and Length 3.
					Length=3;
					Operand.append(GetIndex(code,pc+1,1)+ ", ");
					Operand.append((byte) GetIndex(code,pc+2,1));
				}
				break;
			case (byte) 0x85:
				Name = new String("i2l");
				isnotImplemented=true;
				break;
			case (byte) 0x86:
				Name = new String("i2f");
				break;
			case (byte) 0x87:
				Name = new String("i2d");
				isnotImplemented=true;
				break;
			case (byte) 0x88:
				Name = new String("l2i");
				isnotImplemented=true;
				break;
			case (byte) 0x89:
				Name = new String("l2f");
				isnotImplemented=true;
				break;
			case (byte) 0x8a:
				Name = new String("l2d");
				isnotImplemented=true;
				break;
			case (byte) 0x8b:
				Name = new String("f2i");
				break;
			case (byte) 0x8c:
				Name = new String("f2l");
				isnotImplemented=true;
				break;
			case (byte) 0x8d:
				Name = new String("f2d");
				isnotImplemented=true;
				break;
			case (byte) 0x8e:
				Name = new String("d2i");
				isnotImplemented=true;
				break;
			case (byte) 0x8f:
				Name = new String("d2l");
				isnotImplemented=true;
				break;
			case (byte) 0x90:
				Name = new String("d2f");
				isnotImplemented=true;
				break;
			case (byte) 0x91:
				Name = new String("int2byte");
				break;
			case (byte) 0x92:
				Name = new String("int2char");
				break;
			case (byte) 0x93:
				Name = new String("int2short");
				break;
			case (byte) 0x94:
				Name = new String("lcmp");
				isnotImplemented=true;
				break;
			case (byte) 0x95:
				Name = new String("fcmpl");
				break;
			case (byte) 0x96:
				Name = new String("fcmpg");
				break;
			case (byte) 0x97:
				Name = new String("dcmpl");
				isnotImplemented=true;
				break;
			case (byte) 0x98:
				Name = new String("dcmpg");
				isnotImplemented=true;
				break;
			case (byte) 0x99:
				Name = new String("ifeq");
				Length=3;
				// Branch offsets are read unsigned as 16 bits, so 0x00 0x0A yields 10 and 0xFF
				// 0xF6 yields 65526; the same holds for every two-byte branch case below.
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0x9a:
				Name = new String("ifne");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0x9b:
				Name = new String("iflt");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0x9c:
				Name = new String("ifge");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0x9d:
				Name = new String("ifgt");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0x9e:
				Name = new String("ifle");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0x9f:
				Name = new String("if_icmpeq");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa0:
				Name = new String("if_icmpne");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa1:
				Name = new String("if_icmplt");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa2:
				Name = new String("if_icmpge");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa3:
				Name = new String("if_icmpgt");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa4:
				Name = new String("if_icmple");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa5:
				Name = new String("if_acmpeq");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa6:
				Name = new String("if_acmpne");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa7:
				Name = new String("goto");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa8:
				Name = new String("jsr");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xa9:
				Name = new String("ret");
				// The local index takes two bytes after a wide prefix, as for the loads and stores.
				Length=this.checkWide(code, pc);
				break;
			case (byte) 0xaa:
				Name = new String("tableswitch");
				// operands start at the next 4-byte boundary
				int padding=3-pc%4;
				// With pc=5, 5%4=1 gives padding 2. The default offset sits at 8, low at 12 and
				// high at 16, all measured from the start of the code array.
				int low=GetIndex(code,pc+1+padding+4,4);
				int high=GetIndex(code,pc+1+padding+8,4);
				// Computed in long so that extreme low/high values cannot overflow int; low=0 and
				// high=2 give 3 entries.
				long distance=(long)high-low+1;
				// Rejects a range where high is below low, and a jump table that would run past
				// the end of code. The sum is kept in long so it cannot wrap before the cast
				// below.
				if(distance<0 || 1L+padding+12+distance*4 > code.length-pc){
					throw (new Exception("Invalid bytecode operands: "+Name+" ["+ (0xFF & code[pc] )+"]"));
				}
				// 1 opcode byte, then padding, then 12 bytes for default, low and high, then 4 per
				// entry. For pc=5, low=0 and high=2 this gives 1+2+12+12=27.
				Length=(int)(1+padding+12+(distance)*4);
				
				break;
			case (byte) 0xab:
				Name = new String("lookupswitch");
				// Same alignment as tableswitch. npairs follows the 4-byte default offset, and
				// match/offset pairs of 8 bytes each follow npairs.
				padding=3-pc%4;
				int npairs=GetIndex(code,pc+1+padding+4,4);
				// npairs*8 is widened to long so a huge count fails this check instead of wrapping
				// to a small length.
				if(npairs<0 || 1L+padding+8+(long)npairs*8 > code.length-pc){
					throw (new Exception("Invalid bytecode operands: "+Name+" ["+ (0xFF & code[pc] )+"]"));
				}
				// For pc=0 and npairs=2: padding 3, so Length is 1+3+8+16=28.
				Length=1+padding+8+npairs*8;
				break;
			case (byte) 0xac:
				Name = new String("ireturn");
				break;
			case (byte) 0xad:
				Name = new String("lreturn");
				isnotImplemented=true;
				break;
			case (byte) 0xae:
				Name = new String("freturn");
				break;
			case (byte) 0xaf:
				Name = new String("dreturn");
				isnotImplemented=true;
				break;
			case (byte) 0xb0:
				Name = new String("areturn");
				break;
			case (byte) 0xb1:
				Name = new String("return");
				break;
			case (byte) 0xb2:
				Name = new String("getstatic");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xb3:
				Name = new String("putstatic");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xb4:
				Name = new String("getfield");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xb5:
				Name = new String("putfield");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xb6:
				Name = new String("invokevirtual");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xb7:
				Name = new String("invokespecial");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xb8:
				Name = new String("invokestatic");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xb9:
				Name = new String("invokeinterface");
				// Two pool-index bytes plus two further operand bytes. Those last two are not
				// decoded and appear only in BData.
				Length=5;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xba:
				Name = new String("<unused opcode>");
				isnotImplemented=true;
				break;
			case (byte) 0xbb:
				Name = new String("new");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xbc:
				Name = new String("newarray");
				Length=2;
				// The atype byte is passed to arrType as it stands. 10 gives "T_INT", and any
				// unmatched value gives "unknown".
				Operand.append(this.arrType(code[pc+1]));
				break;
			case (byte) 0xbd:
				Name = new String("anewarray");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xbe:
				Name = new String("arraylength");
				break;
			case (byte) 0xbf:
				Name = new String("athrow");
				break;
			case (byte) 0xc0:
				Name = new String("checkcast");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xc1:
				Name = new String("instanceof");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xc2:
				Name = new String("monitorenter");
				break;
			case (byte) 0xc3:
				Name = new String("monitorexit");
				break;
			case (byte) 0xc4:
				// Length stays 1. Only the flag carries the prefix to the next instance, whose
				// checkWide or iinc case then reads a two-byte index.
				isWide=true;
				Name = new String("wide");
				break;
			case (byte) 0xc5:
				Name = new String("multianewarray");
				// Two-byte pool index plus one dimension-count byte, which is kept only in BData.
				Length=4;
				Index = GetIndex(code,pc+1,2);
				PoolData = ConstantPool[Index];
				break;
			case (byte) 0xc6:
				Name = new String("ifnull");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xc7:
				Name = new String("ifnonnull");
				Length=3;
				Index = GetIndex(code,pc+1,2);
				break;
			case (byte) 0xc8:
				Name = new String("goto_w");
				Length=5;
				// Four bytes fill the whole int, so a high first byte yields a negative value:
				// 0xFF 0xFF 0xFF 0xF6 gives -10.
				Index = GetIndex(code,pc+1,4);
				break;
			case (byte) 0xc9:
				Name = new String("jsr_w");
				Length=5;
				Index = GetIndex(code,pc+1,4);
				break;
			default:
				Name = new String("<unused opcode>");
				isnotImplemented=true;
				break;
		}
		
		// Checked after the switch so that Name is already set for the message.
		if(isnotImplemented){
			// Masking prints the opcode unsigned: lreturn (0xad) is reported as 173, not -83.
			throw (new Exception("Unsuported bytecode: "+Name+" ["+ (0xFF & code[pc] )+"]"));
		}
		
		// Final bound for every case: sipush found in the last two bytes of code needs Length 3
		// but only 2 remain, so this throws.
		if(Length<1 || Length>code.length-pc){
			throw (new Exception("Invalid bytecode operands: "+Name+" ["+ (0xFF & code[pc] )+"]"));
		}
		
		// Copied only after every check has passed, so BData never extends past the code array.
		BData=new byte[Length];
		for(int j=0; j<BData.length; j++){
			BData[j]=code[pc+j];
		}
	}
	/**
	 * Consumes the wide flag. With the flag set it reads a two-byte local index and returns 3;
	 * otherwise it reads one byte and returns 2. For a preceding wide, then iload 0x01 0x00,
	 * Operand becomes "256" and Length 3.
	 */
	private int checkWide(byte[] code, int pc){
		int res;
	
		if (isWide){
			res=3;
			isWide=false;
			Operand.append(GetIndex(code,pc+1,2));
			}
		else{
			res=2;
			Operand.append(GetIndex(code,pc+1,1));
			}
		return res;
		
	}
	/**
	 * Assembles nOfBytes bytes starting at pos as a big-endian unsigned value, shifting left by 8
	 * before each byte after the first. For example, 0x01 0x02 gives 258. With four bytes the top
	 * bit lands in the int sign, so the result can be negative.
	 */
	private int GetIndex(byte[] code, int pos, int nOfBytes){
		int res = 0;
		for (int i=0;i<nOfBytes;i++){
			if (i > 0)
				res <<= 8;
			// The mask is required because bytes are signed. Without it, 0xFF would widen to -1
			// and set every bit of res.
			res |= 0xFF & code[pos+i];
		}
		return res;
	}
	/**
	 * Maps a newarray atype code to its constant's name, and returns "unknown" for any value
	 * outside 4 to 11.
	 */
	private String arrType(int t){
		switch(t){
			case T_BOOLEAN:
				return "T_BOOLEAN";
			case T_CHAR:
				return "T_CHAR";
			case T_FLOAT:
				return "T_FLOAT";
			case T_DOUBLE:
				return "T_DOUBLE";
			case T_BYTE:
				return "T_BYTE";
			case T_SHORT:
				return "T_SHORT";
			case T_INT:
				return "T_INT";
			case T_LONG:
				return "T_LONG";
		}
		return "unknown";
	}
}
