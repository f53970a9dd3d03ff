/**
 * Holds one local variable table entry: start offset, length and slot as raw shorts, plus the
 * constant pool entries for its name and descriptor. Ok is true only when both indexes are below
 * the pool length.
 */
public class LocalVarTableData {

    short startPC;
    short length;
    short slot;
    ConstantPoolInfo name;
    ConstantPoolInfo desc;
    boolean Ok;

    LocalVarTableData(short startPC, short length,
                      short nameIndex, short descIndex,
                      short slot, ConstantPoolInfo cpItems[]) {	
        this.startPC = startPC;                 
        this.length = length;
        this.slot = slot;
        Ok = false;
        if(nameIndex >= cpItems.length ||
           descIndex >= cpItems.length)
        {
          return;
        }
        name = cpItems[nameIndex];
        desc = cpItems[descIndex];
        Ok = true;
    }
}

// end of LocalVarTableData class
