import java.io.IOException;

public class ExceptionTableData
{
	//////////////// Data Members ///////////////////////////
	short StartPC;
	short EndPC;
	short HandlerPC;
	ConstantPoolInfo CatchType; //  may be null
	boolean Ok; // entry parsed ok

	/////////////////// Methods ////////////////////////////////

	//********************************************************************
	//      "ExceptionTableData"    : resolve the CP pointers
	//********************************************************************
	ExceptionTableData( short InStartPC, short InEndPC, short InHandlerPC,short InCatchType,ConstantPoolInfo ConstantPool[])
	{
		StartPC = InStartPC;
		EndPC = InEndPC;
		HandlerPC = InHandlerPC;
		CatchType = null; // CatchType exception, or null = 'any'
		Ok = false; // entry parsed ok 

		// Index 0 means catch-all and leaves CatchType null. An out-of-range index leaves Ok
		// false.
		if (InCatchType < 0 || InCatchType >= ConstantPool.length )
		{
			return;
		}
		else if(InCatchType>0)
			CatchType = ConstantPool[InCatchType];
		
		Ok = true;

	}
	
	/**
	 * The size is four 2-byte fields, matching write.
	 */
	int dataSize(){return 8;}
	
	// write the exception table data
	void write(BORandomAccessFile file)
		throws IOException, Exception 
	{
		file.writeShortT(StartPC);
		file.writeShortT(EndPC);
		file.writeShortT(HandlerPC);
		// -1 marks catch-all. Otherwise the class's written Index is used, so indexes must be
		// assigned before writing.
		if(CatchType==null)
			file.writeShortT(-1); //indicates 'any'
		else
			file.writeShortT(CatchType.Index);
	}

}
