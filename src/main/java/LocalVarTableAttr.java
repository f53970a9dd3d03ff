import java.io.DataInputStream;
import java.io.IOException;

public class LocalVarTableAttr extends AttributeInfo {
    LocalVarTableData[] variableTable;

    public LocalVarTableAttr(ConstantPoolInfo nameItem) {
        this.name = nameItem;
    }

    public String toString(ConstantPoolInfo cpItem) {
		return name.toString() + " <" + variableTable.length + " items>";
    }
	public boolean read(DataInputStream stream, ConstantPoolInfo cpItems[])
			                       throws IOException {
		// The entry count is read as a signed short. Less than zero leaves variableTable null.
		short rLength = 0;
		// skip the attribute length (= 2 + items * 5 * 2)
		stream.readInt();
        // local var table entry count
        rLength = stream.readShort();

		// set the local var table count >= 0
		if(rLength >= 0)
		{
			variableTable = new LocalVarTableData[rLength];
			// read the local var table entries
			for (int i=0; i < rLength; i++)
			{
				// Arguments come in class-file entry order (start pc, length, name index,
				// descriptor index, slot), which matches the LocalVarTableData constructor.
				variableTable[i] =
					 new LocalVarTableData(stream.readShort(),
											  stream.readShort(),
					                          stream.readShort(),
                                              stream.readShort(),
											  stream.readShort(),
											  cpItems);
				// Reading stops at the first entry whose pool indexes fall outside cpItems. The
				// rest of the table is left unread in the stream.
				if(variableTable[i].Ok == false) return false;
			}
		}
        return true;
	}
}

// end of LocalVarTableAttr class
