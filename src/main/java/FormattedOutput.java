import java.io.FileWriter;
import java.io.PrintWriter;

//*****************************************************************************
//      "FormattedOutput" : abstract base class of the data
//                  formatted outputs {Java and C}
//
//*****************************************************************************
abstract public class FormattedOutput
{
	// NOTE: the 32 in block[32] is the (maximum) line size
	// that Hex output data will be printed.
	protected static final int MAX_BLOCK_SIZE = 32;

	/////////////// Data Members ///////////////////
	
	protected PrintWriter fmtStream = null;

	protected byte[] block;

	// What type of hex data line size to generate ...
	// ie. how many bytes are written on a hex output data line
	protected StringBuffer outLine = new StringBuffer( "" );	

	protected int memModel;
	protected String name;

	/////////// Methods //////////////////////


	// [ constructor ] open description output file
	FormattedOutput( String outputfileName, int memModel) throws Exception 
	{
		// block holds one hex output line of at most MAX_BLOCK_SIZE (32) bytes.
		block = new byte[ MAX_BLOCK_SIZE ];
		// FileWriter creates or truncates the file. If opening fails, the constructor throws.
		fmtStream = new PrintWriter( new FileWriter(outputfileName));
		this.memModel = memModel;
		this.name = outputfileName;
	}


	abstract void writeOpenRec();

	abstract void writeRecs(BORandomAccessFile file,int Address) throws Exception;

	abstract void writeCloseRec();

	void close()
	{
		// A close failure only prints a warning and is not rethrown.
		try { 
			fmtStream.close();
		}
		catch(Exception e)
		{
			System.out.println("\nWarning: Unable to close "+name+" output file.\n");
		}
	}

}// FormattedOutput
