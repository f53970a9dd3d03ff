import java.io.DataInputStream;
import java.io.IOException;

public class ExceptionsAttr extends AttributeInfo
{

	//////////////// data members ///////////////
	ConstantPoolInfo[] Exceptions; // exception class entries

	///////////////// Methods //////////////////

	//********************************************************************
	//      "ExceptionsAttr" : constructor.
	//********************************************************************
	public ExceptionsAttr(ConstantPoolInfo InName)
	{	Exceptions = null;
		name = InName;
	}
	//********************************************************************
	//      "toString" :  for verbose output only.
	//********************************************************************
	public String toString(ConstantPoolInfo Info)
	{	
		return name.toString() + " <"+Exceptions.length+" exceptions>";
	}


	//********************************************************************
	//      "read"     : 
	//********************************************************************
	public boolean read(DataInputStream file, ConstantPoolInfo[] PoolData)
		throws IOException
	{
		// skip the attribute length
		file.readInt();
		int NumExceptions = file.readShort();  // number of exceptions

		if( NumExceptions >= 0 )
		{
			Exceptions = new ConstantPoolInfo[ NumExceptions ];
			for(int i=0 ;i<NumExceptions ;i++)
			{
				short ClassNumber;

				ClassNumber = file.readShort();
				// Only the upper bound is checked. An index past the pool ends reading with false,
				// part way through the attribute.
				if(ClassNumber<PoolData.length)
					Exceptions[i] = PoolData[ClassNumber];
				else
					return false;
					
			}
		}// So class has exceptions
		return true;
	}// read

	//********************************************************************
	//      "write"         : writes the number of exceptions followed
	//                        by the index of each exception class.
	//********************************************************************
	public void write(BORandomAccessFile file)
		throws IOException, Exception 
	{
		// The output is the count, then each class's written Index, 2 bytes each.
		if(Exceptions!=null&&Exceptions.length!=0)
		{
			file.writeShortT(Exceptions.length);

			for(int i = 0;i<Exceptions.length;i++)
				file.writeShortT(Exceptions[i].Index);
		}
		else
			file.writeShortT(0);
	}   

	/**
	 * For example, 3 exceptions take 2 + 3*2 = 8 bytes.
	 */
	public int getSize()
	{
		if(Exceptions!=null&&Exceptions.length!=0)
			return 2 + Exceptions.length*2; // allow space for # exceptions
		return 2; // the zero count that write emits
	}   

}
