import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

//*****************************************************************************
//
//      "BORandomAccessFile" : output file whose "T" methods write 16 and 32
//                             bit values in the target's byte order:
//                             ClassLinker.MSB - big endian,
//                             ClassLinker.LSB - little endian,
//                             ClassLinker.LSW - low word first, each word
//                                               big endian.
//
//*****************************************************************************
public class BORandomAccessFile extends RandomAccessFile
{
	private int byteOrder;

	BORandomAccessFile(File file, String mode, int byteOrder)
		throws FileNotFoundException
	{
		super(file, mode);
		this.byteOrder = byteOrder;
	}

	// write the low 16 bits of v
	void writeShortT(int v) throws IOException
	{
		if(byteOrder == ClassLinker.LSB)
		{	write(v);
			write(v >> 8);
		}
		else
			writeShort(v);
	}

	// write 32 bits of v
	void writeIntT(int v) throws IOException
	{
		if(byteOrder == ClassLinker.MSB)
			writeInt(v);
		else
		{	// low word first
			writeShortT(v);
			writeShortT(v >> 16);
		}
	}

	// write the IEEE 754 bits of v
	void writeFloatT(float v) throws IOException
	{
		writeIntT(Float.floatToIntBits(v));
	}
}
