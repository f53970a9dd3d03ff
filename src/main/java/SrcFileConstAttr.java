/*
 * Reads a two-byte attribute body holding a constant pool index and stores both that index and the
 * pool entry it selects; toString prints that entry.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class SrcFileConstAttr extends AttributeInfo {

    public SrcFileConstAttr(ConstantPoolInfo nameItem) {
		this.name = nameItem;
    }

	public String toString(ConstantPoolInfo cpItem) {
		return this.PoolItem.toString();
	}
    public boolean read(DataInputStream stream,
    ConstantPoolInfo cpItems[]) throws IOException {
		int length = stream.readInt();
		// The body length must be exactly 2, otherwise reading fails before the index is read.
		if (length != 2) return false;
		short index = stream.readShort();
		if (index >= cpItems.length) return false;
        PoolIndex = index;
        PoolItem = cpItems[index];
    	return true;
	}

   
}
/* end of file */
