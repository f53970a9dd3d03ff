import java.io.DataInputStream;
import java.io.IOException;

//*****************************************************************************
//
//      "ConstantPoolInfo" : this class is used to contain the entries in the
//                           constant pool.
//
//*****************************************************************************

// Class Data usage:
//  This class is written to handle the following constant pool entry
//  types:
//      case 8 :  // String
//      case 7 :  // class
//      case 3 :  // Integer
//      case 4 :  // Float
//      case 12 : // NameAndType
//      case 9 :  // FieldRef
//      case 10 : // MethodRef
//      case 11 : // InterfaceMethodRef
//      case 1 :  // Utf8
//      case 2 :  // Unicode
//
//  Long ( 5 ) and Double ( 6 ) entries are read but rejected as
//  unsupported data types.
//
public class ConstantPoolInfo
{

    /**
     * Copy constructor. It copies every field except cpIndex, which stays 0. arg1 and arg2 are
     * shared with the source, not duplicated.
     */
    public ConstantPoolInfo(ConstantPoolInfo copy)
    {
        name = copy.name;
        index1 = copy.index1;
        index2 = copy.index2;
        arg1 = copy.arg1;
        arg2 = copy.arg2;
        type = copy.type;
        strValue = copy.strValue;
        intValue = copy.intValue;
        longValue = copy.longValue;
        floatValue = copy.floatValue;
        doubleValue = copy.doubleValue;
        Size = copy.Size;
        required = copy.required;
        Index = copy.Index;
        ConstOffset = copy.ConstOffset;
        hashcode = copy.hashcode;

    }   

    /**
     * An index1/index2 of -1 marks "no reference", and an Index of -1 means no written position
     * yet. ConstOffset ends up 0 here because constructor code runs after the field initializer of
     * -1.
     */
    public ConstantPoolInfo()
    {
        index1 = -1; 
        index2 = -1; 
        arg1 = null; 
        arg2 = null;
        type = -1; 
        Size = 0; 
        required = false;
        Index = -1;
        ConstOffset = 0;
        hashcode = 0;
    }   


    /////////// Data Members ///////////////////
    String name; // type name

    short index1; // (if any)
    short index2; // (if any)

    // pointers to constants that make up this entry
    ConstantPoolInfo arg1; // (if any)
    ConstantPoolInfo arg2; // (if any)

    // allowed DataType values are:
    // CLASS, FIELDREF, etc.
    int type; // data type for this constant

    int cpIndex = 0;

    // constant data values when they apply
    String strValue; // string value
    int intValue; // Integer data
    long longValue; // Long integer data
    float floatValue; // Floating point data
    double doubleValue; // Double precision data

    int Size; // size of data for this entry.
    // (ie. size of the string when it is written to disk)

    // some extra data used when writing out the class file.
    int Index = -1; // index number this entry is written under
    int ConstOffset = -1; // file offset of this entry
    // (just when saved to disk)
    boolean required = false; // flag if this item is to be written to the file
    short hashcode; // used when this item is written to disk

    //////////// NOTES //////////////////
    //  When an entry is a reference, only the Index values are used
    //  to hold its data.
    //
    //  When a reference does not apply to an entry (FieldRef, etc. ), 
    //  its corresponding Index values are set to -1.
    //
    ///////////////////////////////////////

    // Entry Types:
    public static final int CLASS = 7; // Id for a Class 
    public static final int FIELDREF = 9; // Id for a Field reference
    public static final int METHODREF = 10; // Id for a Method reference
    public static final int INTERFACE = 11; // Id for an InterfaceRef
    public static final int STRING = 8; // Id for a String constant
    public static final int INTEGER = 3; // Id for an Integer constant
    public static final int FLOAT = 4; // Id for a Float constant
    public static final int LONG = 5; // Id for a Long constant
    public static final int DOUBLE = 6; // Id for a Double constant
    public static final int NAMEANDTYPE = 12; // Id for a name&type

    public static final int Utf8 = 1;   // Id for an Utf8 String
    public static final int UNICODE = 2; // Id for a Unicode String

    // Type bits placed in the high order bits of the constant header.
    public static final int INT_TYPE = (1 << 14); // 0100 0000 0000 0000
    public static final int FLOAT_TYPE = (1 << 15); // 1000 0000 0000 0000
    public static final int STRING_TYPE = (3 << 14); // 1100 0000 0000 0000


     //////////// Methods ///////////////////


    // *******************************************************************
    //      "read"      : reads one pool entry ( in class file
    //                      format) from the input stream.
    //                      Returns success indicator.
    //      Parameters:
    //        DataInputStream file : data stream for the '.class' file.
    // *******************************************************************
    public boolean read(DataInputStream file) throws Exception, IOException
    {
        int strSize;  // string data size.

        // readByte is signed, so a tag byte above 127 comes back negative and falls to the default
        // case.
        type = file.readByte();

        switch (type)
        {
            case STRING :
                name = "String";
                // Indexes are read as signed shorts, so a pool index above 32767 comes back
                // negative.
                index1 = file.readShort();
                index2 = -1;
                break;
            case CLASS :
                name = "Class";
                index1 = file.readShort();
                index2 = -1;
                break;

            case INTEGER :
                name = "Integer";
                // Integer and Float also fill strValue with their text, so 42 gives "42". Size is
                // the 4 data bytes that write emits.
                intValue = file.readInt();
                strValue = Integer.toString(intValue);
                Size = 4;
                break;
            case FLOAT :
                name = "Float";
                floatValue = file.readFloat();
                strValue = Float.toString(floatValue);
                Size = 4;
                break;
            case NAMEANDTYPE :
                name = "NameAndType";
                index1 = file.readShort();
                index2 = file.readShort();
                break;

            case FIELDREF :
                name = "FieldRef";
                index1 = file.readShort();
                index2 = file.readShort();
                break;
            case METHODREF :
                name = "MethodRef";
                index1 = file.readShort();
                index2 = file.readShort();
                break;
            case INTERFACE :
                name = "InterfaceMethodRef";
                index1 = file.readShort();
                index2 = file.readShort();
                break;

            // The length is a 16-bit prefix, and each following byte becomes one char. Multi-byte
            // UTF-8 sequences stay as separate chars and are not decoded. Size keeps the byte
            // count, which STRING entries use through arg1. A length with the top bit set reads
            // negative, and then nothing is read.
            case Utf8 :
            case UNICODE :
                if(type==Utf8)
					name = "Utf8";
				else
					name = "UNICODE";
				StringBuffer strBuf = new StringBuffer();
				strSize = file.readShort();
				Size = strSize;
                while(strSize>0)
                {
                	strBuf.append((char)file.readByte());
                	strSize--;
                }
				strValue = strBuf.toString();
                break;
            // Long and Double still consume their 8 bytes and fill name and value before throwing,
            // so the message can name the type.
            case LONG :
				name = "Long";
				longValue = file.readLong();
				strValue = Long.toString(longValue);
				Size = 8;
				throw new Exception("Unsupported data type: " + type + " ("+name+")");
            case DOUBLE :
				name = "Double";
				doubleValue = file.readDouble();
				strValue = Double.toString(doubleValue);
				Size = 8;
				throw new Exception("Unsupported data type: " + type + " ("+name+")");

            default :
                throw new Exception (
                        "Unknown constant pool type: " + type );
                
        }
        return true;
    }// read

    /**
     * Only STRING, INTEGER and FLOAT entries are written as constants. Other types keep their
     * ConstOffset.
     */
    public void setConstOffset(int offset)
    {   if(type==STRING||type==INTEGER||type==FLOAT)
		   ConstOffset = offset;
	}
	
    //***************************************************************
    //    "getSize"       : returns the size ( in bytes ), of this entry
    //                      when it is written to disk.(not its memory
    //                      requirement !)
    //***************************************************************
    public int getSize(OutputFileDefinition Out) throws Exception
    {
    	// The size is the "cons_type_len" header plus, for a String, a "cons_str_hash" field and
    	// the string bytes, then padding. With a 2-byte header, 2-byte hash and 5 bytes, sz is 9,
    	// which rounds to 10, or to 12 when the memory model is LINEAR_16M.
    	int sz = 0;
		if(type==STRING||type==INTEGER||type==FLOAT)
		{	sz = Out.size("cons_type_len"); // the element length
			if(type==STRING)
			{	sz += Out.size("cons_str_hash") + arg1.Size;
				if(Out.getMemoryModel()==ClassLinker.LINEAR_16M)
				{	int rb = sz&0x3;
					if(rb>0)sz += 4 -rb; // round up to 4 bytes
				}
				else
				{	if((sz&1)>0) sz++; // round up to 2 bytes
				}
			}
			else
			{	// integer/float
				// Integer and Float add their 4 data bytes.
				sz += Size;
			}   
		}
		return sz;
	}
	
    /**
     * Only STRING, INTEGER and FLOAT entries produce output. Their file position is recorded in
     * ConstOffset first, which FieldInfo.getSize later copies.
     */
    public void write (BORandomAccessFile file, OutputFileDefinition Out)
		throws IOException, Exception
	{
		if(type==STRING||type==INTEGER||type==FLOAT)
		{	ConstOffset = (int)file.getFilePointer();
			if(type==STRING)
			{	
				// The header packs the type into bits 14-15 and the length into the low 14 bits,
				// so a 5-byte string gives 0xC005. A length of 0x4005 would be stored as 5.
				Out.write("cons_type_len",STRING_TYPE|(arg1.Size&0x03fff),0,file);
				// hashcode is written as held; this class never computes it.
				Out.write("cons_str_hash",hashcode,0,file);
				file.writeBytes(arg1.strValue);
				// The padding keeps the next entry aligned: to 4 bytes for LINEAR_16M,
				// otherwise to 2.
				if(Out.getMemoryModel()==ClassLinker.LINEAR_16M)
				{	int rb = (Out.size("cons_str_hash")+arg1.Size)&0x3;
					if(rb>0)while(rb++<4)file.write(0); // round up to 4 bytes
				}
				else
				{	if((arg1.Size&1)>0)file.write(0); // round up to 2 bytes
				}
			}
			else
			{	// integer/float
				// This uses the same 14-bit length field as strings. With Size 4, an Integer
				// header is 0x4004 and a Float header is 0x8004.
				int sz = Size&0x03fff;
				if(type==INTEGER)
				{	// integer
					Out.write("cons_type_len",sz|INT_TYPE,0,file);
					file.writeIntT(intValue);
				}   
				else
				{   // floatValue
					Out.write("cons_type_len",sz|FLOAT_TYPE,0,file);
					file.writeFloatT(floatValue);
				}   
			}   
		}
	}
    //***************************************************************
    //      "toString"     : fabricates a string of what this entry
    //                       represents for its data values.
    //***************************************************************
    public String toString()
    {
        StringBuffer Str = new StringBuffer();
		// Reference types read through arg1/arg2, which must already be linked. NAMEANDTYPE and
		// unlisted types give "".
		switch(type)
		{	
			case Utf8 :
			case UNICODE :
				Str.append(strValue);
				break;
			case CLASS:
				Str.append(arg1.strValue);
				break;
			case STRING:
				Str.append("\""+arg1.strValue+"\"");
				break;
			case INTEGER :
				Str.append(intValue);
				break;
			case FLOAT :
				Str.append(floatValue);
				break;
			case LONG :
				Str.append(longValue);
				break;
			case DOUBLE :
				Str.append(doubleValue);
				break;
			case METHODREF :
			case INTERFACE :
				
				// For member refs, arg1 is the Class entry and arg2 the NameAndType. So arg1.arg1
				// is the class name, arg2.arg1 the member name and arg2.arg2 the descriptor.
				Str.append(methodType() +" "+arg1.arg1.strValue +"." +
						  	arg2.arg1.strValue);
				Str.append(methodArgs());
				break;
			case NAMEANDTYPE :
				// probably won't be here
				break;
			case FIELDREF:
				Str.append(fieldType() +" "+arg1.arg1.strValue +"." +
						  	arg2.arg1.strValue);
				// One "[]" is appended per leading '[' of the descriptor, so "[[I" adds "[][]".
				for(int i = 0;arg2.arg2.strValue.charAt(i++)=='[';)Str.append("[]");
				break;
		}
        
		return Str.toString();


    }// toString

	/**
	 * 'L' alone has no class name to cut out, so it is named here. Other ids go through the String
	 * form.
	 */
	static String strType(char id)
	{	
		if(id=='L')return "Class object";
		return strType(String.valueOf(id));
	}

	static String strType(String type)
	{
		if(type == null || type.length() == 0) return "";
		switch(type.charAt(0)) {
		case 'B' : return "byte";
		case 'C' : return "char";
		case 'S' : return "short";
		case 'I' : return "int";
		case 'F' : return "float";
		case 'D' : return "double";
		case 'Z' : return "boolean";
		case 'V' : return "void";
		case '[' : return "array";
		case 'J' : return "long";
		// The name is cut between 'L' and ';', so "Ljava/lang/String;" gives "java/lang/String". A
		// missing ';' throws.
		case 'L' : return type.substring(1,type.indexOf(';'));
		default  : return "unknown";
		}

	}

	// maps a descriptor to the output file's primitive type code
	int convertType(String type)
	{
		// The result is at most 7 and is shifted into bits 12-14 in FieldInfo.write. 'D', 'J',
		// unlisted ids and empty input all map to 0, like 'B'.
		if(type == null || type.length() <= 0) return 0;
		switch(type.charAt(0)) {
		case 'B' : return 0;
		case 'C' : return 1;
		case 'S' : return 2;
		case 'I' : return 3;
		case 'F' : return 4;
		case 'Z' : return 5;
		case 'L' : return 6;
		case '[' : return 7;
		default  : return 0;
		}

	}


	String fieldType()
	{	//	Array type CP entries have the [ chars at the beginning of the string
		// Array dimensions are skipped so the element type is named.
		int i = 0;
		while(arg2.arg2.strValue.charAt(i)=='[')i++;
		return strType(arg2.arg2.strValue.substring(i));
	}

	
	String methodType()
	{	StringBuffer SB = new StringBuffer();

		// The return type follows ')', so "(I)[Ljava/lang/String;" gives "java/lang/String[]".
		int idx = arg2.arg2.strValue.indexOf(')');
		//	Array type CP entries have the [ chars at the beginning of the string
		int i = ++idx;
		while(arg2.arg2.strValue.charAt(i)=='[')i++;
		SB.append(strType(arg2.arg2.strValue.substring(i)));
		for(i = idx;arg2.arg2.strValue.charAt(i)=='[';i++)SB.append("[]");
		return SB.toString();
	}
	
	String methodArgs()
    {   StringBuffer type = new StringBuffer("(");
        // Each pass handles one parameter type, starting after '('. For object types, i jumps to
        // the ';' so that i++ lands on the next type. For example, "(I[JLjava/lang/Object;)V"
        // gives "(int, long[], java/lang/Object)".
        for(int i=1;arg2.arg2.strValue.charAt(i)!=')';i++)
		{	if(i>1)type.append(", ");
			//	Array type CP entries have the [ chars at the beginning of the string
			int j = i;
			while(arg2.arg2.strValue.charAt(j)=='[')j++;
			type.append(strType(arg2.arg2.strValue.substring(j)));
			for(j = i;arg2.arg2.strValue.charAt(j)=='[';)
			{	type.append("[]");
				// For a primitive array this consumes the element char; an object element is
				// skipped through its ';' below.
				if(arg2.arg2.strValue.charAt(++j)!='L')i++;
			}
			if(arg2.arg2.strValue.charAt(j)=='L')
				i = arg2.arg2.strValue.indexOf(';',i);

		}   
        return type.append(')').toString();
    }
	
	/**
	 * These accessors return "" instead of throwing when a link is not set.
	 */
	String getName()
	{
		if(arg2==null||arg2.arg1==null||arg2.arg1.strValue==null)return "";
		return arg2.arg1.strValue;
	}
	
	String getDesc()
	{
		if(arg2==null||arg2.arg2==null||arg2.arg2.strValue==null)return "";
		return arg2.arg2.strValue;
	}
	
	String getClassName()
	{
		if(arg1==null||arg1.arg1==null||arg1.arg1.strValue==null)return "";
		return arg1.arg1.strValue;
	}

}// ConstantPoolInfo
