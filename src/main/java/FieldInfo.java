import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class FieldInfo 
{
	//	REAL_SIZE uses the actual size as reported by the JVM, rather than
	//	what will be used in the new format.
	static final boolean REAL_SIZE = false;

	/////////////// Members ///////////////////////////
	short accessFlags; // access flags of the field
	ConstantPoolInfo name; // CP entry for field's name
	ConstantPoolInfo signature; 
	AttributeInfo[] attributes = null;

	boolean required = false;
	int Size = 4;
	int Offset = 0;
	int ConstOffset = -1;
	int Location;
	int Index;

	public FieldInfo()
	{
	}

	public boolean read(DataInputStream input, ConstantPoolInfo pool[])
		throws Exception, IOException  
	{
		short attrCount;

		accessFlags = input.readShort();

		// Pool indexes are used unchecked, so the whole pool must be read first.
		name = pool[ input.readShort() ];
		signature = pool[ input.readShort() ];

		attrCount = input.readShort();
		if( attrCount != 0 )
		{
			attributes = new AttributeInfo[attrCount];
			for( int i = 0; i < attrCount; i++ )
			{
				ConstantPoolInfo attrInfo;

				attrInfo = pool[ input.readShort() ];
				// Only a ConstantValue attribute becomes SrcFileConstAttr. If any attribute read
				// returns false, the whole field fails.
				if ( attrInfo.strValue.compareTo( "ConstantValue" ) == 0 )
				{
					// It is the value of an expression
					attributes[i] = new 
						SrcFileConstAttr( attrInfo );
				}
				else
					// [ else ] it is any other attribute
					attributes[i] = new AttributeInfo( attrInfo );

				// read in this specific attribute
				if ( attributes[i].read( input, pool ) == false )
					return false;
			}
		}
		return true;
	}// read

	public String toString(Vector pool)
	{
		StringBuffer SB = new StringBuffer();
	
		SB.append(ClassFile.accessString(accessFlags));
		SB.append(ClassFile.typeString(signature.toString(),name.toString()));

		// Only the first attribute's PoolItem is shown.
		if(attributes!=null&&attributes[0].PoolItem!=null)
			SB.append(" "+attributes[0].PoolItem.toString());
		return SB.toString();
	}



	//
	//	"hasConstAttr"	: does the ConstantValue attribute exist?
	public boolean hasConstAttr()
	{
    	if ( attributes == null ) return false;
		for ( int i = 0; i < attributes.length; i++)
			if(attributes[i].name.strValue.compareTo("ConstantValue") == 0)return true;
		return false;
	}
	
	public ConstantPoolInfo getConstAttr()
	{
    	if ( attributes == null ) return null;
    	for ( int i = 0; i < attributes.length; i++)
        	if ( attributes[i].name.strValue.compareTo( "ConstantValue" ) == 0 )
				return attributes[i].PoolItem;
		return null;
	}
	
    public void write (BORandomAccessFile file, OutputFileDefinition Out) throws IOException,Exception
    {
        // The index goes in the low 12 bits, the convertType code in bits 12-14, and static
        // (0x0008) in bit 15. A static int at Index 5 gives 5|3<<12|0x8000 = 0xB005, and an Index
        // above 4095 wraps.
        int val = (Index&0x0fff)|(signature.convertType(signature.strValue)<<12);
        if((accessFlags & ClassFile.ACC_STATIC) == ClassFile.ACC_STATIC) val |= 0x08000; // static: set high order bit
        else val = val & 0x07fff; // clear high order bit
		Out.write("fld_type_idx",val,0,file);
    }

    public int getSize(OutputFileDefinition Out) throws Exception
    {
		// As a side effect this copies the constant's ConstOffset, so it must be called after that
		// offset is set.
		if(hasConstAttr())
    	{	ConstantPoolInfo Item = getConstAttr();
    		if(Item != null) ConstOffset = Item.ConstOffset;
		}
        return Out.size("fld_type_idx");
    }
    
}
