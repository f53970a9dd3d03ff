import java.io.DataInputStream;
import java.io.IOException;

public class LineNumberTableAttr extends AttributeInfo {
    LineTableData[] LineTable;

    LineNumberTableAttr(ConstantPoolInfo nameItem) {
        this.name = nameItem;
    }

    public String toString(ConstantPoolInfo cpItem) {
		// Gives the attribute name followed by the entry count in angle brackets.
		return name.toString() + " <" + LineTable.length + " items>";
    }
	
    public boolean read(DataInputStream stream, ConstantPoolInfo cpItems[])
		              throws IOException {

		// The entry count is read as a signed short.
		short rLength = 0;
		
		// skip the attribute length (= 2 + (items * 4))
		stream.readInt();
		// line no. table entry count
        rLength = stream.readShort();

		// allocate the line no table
		if((rLength >= 0))
		{
			// Each entry is two 16-bit values, start pc then line. LineTableData masks them back
			// to unsigned.
			LineTable = new LineTableData[rLength];
		}
		// read the line no table entries
		for (int i=0; i < rLength; i++) {
			LineTable[i] = new LineTableData(stream.readShort(),
											  stream.readShort());
		}
	    return true;
	
	}
}

// end of LineNumberTableAttr class
