import java.io.DataInputStream;

//*****************************************************************************
//
//      "AttributeInfo" : base class of the class file attributes; an
//                        attribute the linker doesn't know is read as
//                        raw data.
//
//*****************************************************************************
public class AttributeInfo
{
	/////////////// Data Members ///////////////////
	ConstantPoolInfo name; // CP entry for the attribute's name
	byte[] data; // attribute data (the bytecodes, for CodeAttr)
	short PoolIndex; // pool index of a SourceFile/ConstantValue item
	ConstantPoolInfo PoolItem; // the pool item at PoolIndex

	/////////////////// Methods ////////////////////

	public AttributeInfo()
	{
	}

	public AttributeInfo(ConstantPoolInfo nameItem)
	{
		name = nameItem;
	}

	//********************************************************************
	//      "read"  : reads the attribute length and that many bytes.
	//********************************************************************
	public boolean read(DataInputStream stream, ConstantPoolInfo cpItems[])
		throws Exception
	{
		data = new byte[stream.readInt()];
		stream.readFully(data);
		return true;
	}
}
