import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * One method entry from a class file, plus the sizes and offsets used when it is written to the
 * output image.
 */
public class MethodInfo {
	short accessFlags;
	ConstantPoolInfo name;
	ConstantPoolInfo signature;
	AttributeInfo attributes[];
	boolean required;
	int Offset;
	int MethodSize;
	int NativeOffset;
	int FrameSize;
	int LocalsSize;
	int CodeSize;
	short nArgs;
	int padCount;
	short hashcode;
	boolean written;
    int bcStart;

    public MethodInfo() {
		attributes = null;
		required = false;
		Offset = 0;
		MethodSize = 0;
		NativeOffset = 0;
		nArgs = 0;
		padCount = 0;	
		hashcode = 0; 
		written = false;
    }


	/**
	 * Read the method info and its attributes from the class file stream
	 */
    public boolean read(DataInputStream stream, ConstantPoolInfo cpItems[])
                          throws Exception, IOException {
		int attribCount;

		// Reads follow method_info order: flags, name index, descriptor index, attribute count.
		// Each is read as a signed short.
		accessFlags = stream.readShort();
		name = cpItems[stream.readShort()];
		signature = cpItems[stream.readShort()];
		attribCount = stream.readShort();
		if (attribCount > 0) {
			attributes = new AttributeInfo[attribCount];
			for (int i=0; i < attribCount; i++) {
				// attributes[i] stays null only when the name is neither Code nor Exceptions,
				// which sends it to the generic AttributeInfo reader.
				attributes[i] = null;
				ConstantPoolInfo attname = cpItems[stream.readShort()];
				// attribute name = CODE
				if (attname.strValue.compareTo("Code") == 0) {
					CodeAttr cattr = new CodeAttr(attname);
					if(!cattr.read(stream, cpItems)) return false;
					attributes[i] = cattr;
				}

				// exception attribute
				if (attname.strValue.compareTo("Exceptions") == 0) {
					ExceptionsAttr eattr = new ExceptionsAttr(attname);
					if(!eattr.read(stream, cpItems)) return false;
					attributes[i] = eattr;
				}

				// unknown attribute
				if (attributes[i] == null) {
					attributes[i] = new AttributeInfo(attname);
					if(!attributes[i].read(stream, cpItems)) return false;
				}
			}
		}
		// Both calls need signature, so they must run after it is read. setRetValFlag may add
		// ACC_RETVAL to accessFlags, which write then emits.
		nArgs = countArgs();
		setRetValFlag();
		return true;
	}

	/**
	 * Write this instance, taking into consideration what features of the
	 * output format are present.
	 */
	public void write(ClassFile cf, BORandomAccessFile aFile,
					  OutputFileDefinition fd) 
                      throws IOException, Exception {
        CodeAttr cattr;

		// The write order follows the "methh_" element order that methodHdrSize sums.
		// meth_excep_count falls outside that prefix and is counted separately in getSize.
		fd.write("methh_class", cf.Offset, cf.bankNo, aFile);
		// access flags
		fd.write("methh_flags", accessFlags, 0, aFile);
		// native method?
		if ((accessFlags & ClassFile.ACC_NATIVE) > 0) {
			fd.write("methh_locals_sz", 0, 0, aFile);
			fd.write("methh_hash", hashcode, 0, aFile);
			fd.write("methh_nargs", nArgs, 0, aFile);
			fd.write("methh_blen_idx", NativeOffset, 0, aFile);
			fd.write("methh_pad", 0, 0, aFile);
			fd.write("meth_excep_count", 0, 0, aFile);
            return;
		}

		// not native method
		if (attributes == null || !hasCodeAttr()) {
			fd.write("methh_locals_sz", 0, 0, aFile);
			fd.write("methh_hash", hashcode, 0, aFile);
			fd.write("methh_nargs", nArgs, 0, aFile);
			fd.write("methh_blen_idx", NativeOffset, 0, aFile);
			fd.write("methh_pad", 0, 0, aFile);
			fd.write("meth_excep_count", 0, 0, aFile);
            return;
        }
        
        // write method data & attributes
        for(int i=0; i<attributes.length; i++) {
            if(attributes[i].name.strValue.compareTo("Code") == 0) {
                cattr = (CodeAttr) attributes[i];
                fd.write("methh_locals_sz", cattr.localsSize(), 0, aFile);
                fd.write("methh_hash", hashcode, 0, aFile);
                fd.write("methh_nargs", nArgs, 0, aFile);
                fd.write("methh_blen_idx", cattr.codeSize(), 0, aFile);
                fd.write("methh_pad", 0, 0, aFile);
                // This only warns; the method is still written unaligned.
                if(aFile.getFilePointer() % 4 != 0) {
                    System.out.println("Warning: '" + cf.className() + "." +
                        name + "' not aligned on four byte boundary");
                }
                cattr.write(aFile, fd);
                cattr.setStringOperand(bcStart + ((fd.getMemoryModel() != ClassLinker.BANKED_64K) ? ClassLinker.BaseAddr : ClassLinker.BankAddr));
                break;
            }
        }
        
		return;
	}
	/**
	 * Calculate the size of this method header, in bytes
	 */
	public int getSize(OutputFileDefinition fd)
                              throws Exception {
		// Example: a native method is 12 + 2 = 14 bytes in model 1, 14 + 2 = 16 in model 2 (the
		// banked class field), and 16 + 4 = 20 in model 3. Also caches MethodSize, and for code
		// methods FrameSize, LocalsSize and CodeSize.
		int size = fd.methodHdrSize();

		// native method?
		if (((accessFlags & ClassFile.ACC_NATIVE) > 0) || (attributes == null)) {
			size += fd.size("meth_excep_count");
			MethodSize = size;
			return size;
		}
		// not native method
		if (!hasCodeAttr()) {
			size += fd.size("meth_excep_count");
			MethodSize = size;
			return size;
		}
		for(int i=0; i<attributes.length; i++) {
			if(attributes[i].name.strValue.compareTo("Code") == 0) {
				CodeAttr cattr = (CodeAttr) attributes[i];
				size += cattr.codeSize();
				size += fd.size("meth_excep_count");
				size += cattr.excepTableSize();
				FrameSize = cattr.frameSize();
				LocalsSize = cattr.localsSize();
				CodeSize = cattr.codeSize();
				break;
			}
		}
		MethodSize = size;
		return size;
    }

	/**
	 * Print the method code in human-readable format
	 * @param pw output writer
	 * @param top code offset of the first instruction to print
	 * @param bottom code offset to stop at, or -1 for the end of the code
	 * @param pool the class's constant pool
	 * @param baseAddr address the image is loaded at
	 * @param fd is the output format
	 * @param HTML HTML output
	 */
	void printCode(PrintWriter pw, int top, int bottom,
		           Vector pool, int baseAddr, OutputFileDefinition fd,
                   boolean HTML)
		           throws IOException, Exception {
		int i = 0;

		if(attributes == null) return;
		int methodHdrSize = fd.methodHdrSize();
		for(; i<attributes.length; i++)
		{
			if(attributes[i].name.strValue.compareTo("Code") == 0)
			{
				CodeAttr cattr = (CodeAttr) attributes[i];
				// The address passed is where this method's header ends in the output image.
				cattr.printCode(pw, top, bottom, pool,
						 Offset + baseAddr + methodHdrSize, HTML);
			}
		}
    }

	/**
	 * Local variable table data read method
	 * @return count of local variable table entries
	 */
	int localVarSize()
	{
		CodeAttr cattr = getCodeAttr();
		// -1 rather than 0 means there is no Code attribute or no local variable table.
		if (cattr == null) return -1;
		LocalVarTableAttr lvattr = cattr.getLocalVarAttr();
		if(lvattr == null) return -1;
		return lvattr.variableTable.length;
	}

	/**
	 * Local variable table data read method
	 * for a requested item in the local variable table
	 * @param item to read
	 * @return LocalVarItem
	 */
    LocalVarTableData localVarItem(int i) {
		LocalVarTableAttr lvattr;
		CodeAttr cattr = getCodeAttr();
		// Returns null for a missing table or an index outside 0..length-1.
		if (cattr == null) return null;
		lvattr = cattr.getLocalVarAttr();
		if (lvattr == null) return null;
		if (lvattr.variableTable.length <= 0) return null;
		if (i < 0 || i >= lvattr.variableTable.length) return null;
		return lvattr.variableTable[i];
	}

	/**
	 * Get lineNoAttr entries
	 * @return line no attr entries
	 */
	int lineNoSize()
	{
		CodeAttr cattr = getCodeAttr();
		// -1 rather than 0 means there is no Code attribute or no line number table.
		if(cattr == null) return -1;
		LineNumberTableAttr lnattr = cattr.getLineNoAttr();
		if(lnattr == null) return -1;
		return lnattr.LineTable.length;
	}

	/**
	 * Get line no entry for a requested item, or null if there is no
	 * such entry.
	 * @return line no entry class
	 */
	LineTableData lineNoItem(int i)
	{
		LineNumberTableAttr lnattr;

		CodeAttr cattr = getCodeAttr();
		// Returns null for a missing table or an index outside 0..length-1.
		if (cattr == null) return null;
		lnattr = cattr.getLineNoAttr();
		if (lnattr == null) return null;
		if (lnattr.LineTable.length <= 0) return null;
		if (i < 0 || i >= lnattr.LineTable.length) return null;
		return lnattr.LineTable[i];
	}

	/**
	 * Fetch the CodeAttr (attribute) from this method info
	 * @return the CodeAttr attribute
	 */
	CodeAttr getCodeAttr()
	{
		// Only the first Code attribute is ever returned.
		if(attributes == null) return null;
		for(int itemCount=0; itemCount<attributes.length; itemCount++)
		{
			if(attributes[itemCount].name.strValue.compareTo("Code") == 0)
			{
				return (CodeAttr) attributes[itemCount];
			}
		}
		return null;
	}
	
	/**
	 * Has the CodeAttr attribute?
	 * @return true if the CodeAttr attribute is present, else false
	 */
	boolean hasCodeAttr()
	{
		CodeAttr cattr = getCodeAttr();
		if (cattr == null) return false;
		return true;
	}

	/**
	 * Get the exception table entries count
	 * @return the exception counter
	 */
	 int countExcepTableEntries()
	 {
		if(attributes == null) return 0;
		for(int i=0; i<attributes.length; i++)
		{
			if(attributes[i].name.strValue.compareTo("Code") == 0)
			{
				CodeAttr cattr = (CodeAttr)attributes[i];
				// 0 is returned both for no Code attribute and for an empty table.
				if(cattr.ExceptionTable == null) return 0;
				return cattr.ExceptionTable.length;
			}
		}
		return 0;
	}
				 

	/**
	 * Get a request exception table entry for this method
	 * @parm the request exception table entry
	 * @return the exception table entry
	 */
	ExceptionTableData getExcepTableEntry(int entry)
	{
       for(int i=0; i<attributes.length; i++)
       {
            if(attributes[i].name.strValue.compareTo("Code") == 0)
			{
				CodeAttr cattr = (CodeAttr)attributes[i];
                if(cattr.ExceptionTable == null) break;
                // An out-of-range entry or a missing table falls through to null.
                if(entry < 0 || entry >= cattr.ExceptionTable.length) break;
				return cattr.ExceptionTable[entry]; 
            }
        }
		return null;
    }

	/**
	 * Fetch the ExceptionsAttr attribute from this method info
	 * @return the ExceptionsAttr attribute
	 */
	ExceptionsAttr getExceptionsAttr()
	{
		if(attributes == null) return null;
		if(attributes.length <= 0) return null;
		for(int itemCount=0; itemCount<attributes.length; itemCount++)
		{
			if(attributes[itemCount].name.strValue.compareTo("Exceptions") == 0)
			{
				return (ExceptionsAttr) attributes[itemCount];
			}
		}
		return null;
	}

	/**
	 * Flag native methods that return a value (ACC_RETVAL)
	 */
	void setRetValFlag()
	{
		// native method?
		if((accessFlags & ClassFile.ACC_NATIVE) > 0)
		{
			// The return type follows ')'. Example: "(I)V" leaves the flags unchanged, and "(I)J"
			// sets ACC_RETVAL.
			int rIndex = signature.strValue.indexOf(')');
			String rVal = signature.strValue.substring(rIndex + 1);
			if(rVal.charAt(0) != 'V') accessFlags |= ClassFile.ACC_RETVAL;
		}
	}

	/**
	 * Count method arguments from the signature string.
	 * @return number of arguments
	 */
	short countArgs()
	{
		short num = 0;
		String signatStr = signature.strValue;

		// Starts at 1 to skip '('. Each long or double counts 2, and any other type counts 1.
		// Example: "(IJ[Ljava/lang/String;D)V" gives 1+2+1+2 = 6.
		for(int i=1; true; i++)
		{
			if(signatStr.charAt(i) == ')' || i >= signatStr.length()) break;
			else
			{
				if((signatStr.charAt(i) == 'J') ||
					 (signatStr.charAt(i) == 'D'))
				{
					// compensate for 64bit double words
					num++;
					num++;
				}else{
					num++;
				}
				// reference?
				if((signatStr.charAt(i) == 'L') ||
                                    (signatStr.charAt(i) == '['))
				{
					// array ref?
					if(signatStr.charAt(i) == '[')
					{
						// process reference dimensions
						while(signatStr.charAt(i) == '[') i++;
					}
					if(signatStr.charAt(i) == 'L')
					{
						// process object reference
						while(signatStr.charAt(i) != ';') i++;
					}
				}
			}
		}
		return num;
	}

	/**
	 * Return this method's name
	 * @return the method's name
	 */	
	String methodName()
	{
		return name.strValue;
	}

	/**
	 * Return this method signature string
	 * @return the signature string handle
	 */	
	String methodSignat()
	{
		return signature.strValue;
	}
}
// end of MethodInfo class

/* end of file */
