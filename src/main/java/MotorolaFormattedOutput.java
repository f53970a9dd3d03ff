public class MotorolaFormattedOutput extends FormattedOutput {

    // constructor
    MotorolaFormattedOutput(String fileNoExt, String fileExt,
                            int memModel) throws Exception {
      super(fileNoExt + "." + fileExt, memModel);
    }

	// write the Motorola Srec Format open record
	void writeOpenRec() {
         // null file name recs + checksum
	     outLine.setLength(0);
		 // S0 header with count 03, address 0000 and no data. FC is 255 - 3.
		 outLine.append("S0030000FC");
		 fmtStream.println(outLine);
	}

	// write the Motorola Srec Format close record
	void writeCloseRec() {
	     // S9 + addrLen + addr + sum
	     outLine.setLength(0);
		 // S9 end record, with the same count, address and checksum as the S0 record.
		 outLine.append("S9030000");
		 outLine.append("FC");
		 fmtStream.println(outLine);
	}

	// write tokens in Motorola Srec Format
	void writeRecs(BORandomAccessFile binfile, int Address) throws Exception {
	    int bytesRemaining = 0, rCount = 0;

	    // calc number of bytes to write and write them
		bytesRemaining = (int)binfile.length();
		while(bytesRemaining > 0) {
			rCount = 32;
			if(bytesRemaining < rCount) rCount = bytesRemaining;
			//fill outLine
			outLine.setLength(0);
            binfile.read(block, 0, rCount);
			// Count = data + address bytes + 1 checksum byte: S1 has 2 address bytes (+3), S2 has
			// 3 (+4), S3 has 4 (+5).
			if(memModel == ClassLinker.LINEAR_64K)
			{
				    outLine.append('S');		// 64k mode
					outLine.append('1');
                    outLine.append(Convert.Int2HexStr(rCount + 3, 2));
                    outLine.append(Convert.Int2HexStr(Address, 4));
            }else{
					// S3 is used only when this record's end passes 0xFFFFFF. getSum repeats this
					// test so its count byte matches.
					if((Address + rCount) > 0x00ffffff) {
                         // enable 32bit addressing
                         outLine.append('S');
                         outLine.append('3');
                         outLine.append(Convert.Int2HexStr(rCount + 5, 2));
                         outLine.append(Convert.Int2HexStr(Address, 8));
                     }else{
                         // use 24 bit addressing
                         outLine.append('S');
				    	 outLine.append('2');
                     	 outLine.append(Convert.Int2HexStr(rCount + 4, 2));
                   	     outLine.append(Convert.Int2HexStr(Address, 6));
                     }
            }
            for(int i=0; i<rCount; i++) outLine.append(Convert.Int2HexStr(this.block[i], 2));
            // The checksum must come from the same block just read, before the next read
            // overwrites it.
            outLine.append(Convert.Int2HexStr(getSum(this.block, rCount, Address), 2));
		    fmtStream.println(outLine);
			Address += rCount;
			bytesRemaining -= rCount;
		}
		return;
	}

	// get record count, handle addr type & content
	private int getSum(byte[] data, int dataSize, int Address)
	{
        int addSize = 3;
        int aSum = 0, result = 0;

		// memory model 1 = 64k
		if(this.memModel == ClassLinker.LINEAR_64K){
				addSize = 3;
				aSum = (Address >> 8) & 0x00FF;
				aSum += (Address & 0x00FF);
		}else{
            if((Address + dataSize) > 0x00ffffff) {
                 addSize = 5;
                 aSum = (Address >> 24) & 0x00FF;
             }
			 else addSize = 4;
             aSum += ((Address >> 16) & 0x00FF);
             aSum += (Address >> 8) & 0x00FF;
             aSum += (Address & 0x00FF);
        }
		// addSize + dataSize is the record's count byte. Example: S1 with 32 bytes gives 3 + 32 =
		// 35.
		result = addSize + dataSize + aSum;
		for(int i=0; i<dataSize; i++) result += data[i];
		// Keeps the low byte only. Example: a sum of 0x113 becomes 0x13, giving checksum 0xEC.
		result = (result & 0x00FF);
		// one's complement of the sum
		return ((255 - result) & 0xFF);
	}
}

// end of MotorolaFormattedOutput class
