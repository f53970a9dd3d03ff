public class IntelFormattedOutput extends FormattedOutput {

   // constructor
   IntelFormattedOutput(String fileNoExt, String fileExt,
                        int memModel) throws Exception {
      // The file name is built as fileNoExt + "." + fileExt, so "app" and "hex" give "app.hex".
      super(fileNoExt + "." + fileExt, memModel);
   }

	// write the Intel Hex Format open record
	void writeOpenRec() {
	}

	// write the Intel Hex Format close record
	void writeCloseRec() {
		outLine.setLength(0);
		outLine.append(':');
		// End record: count 00, offset 0000, type 01. FF is its checksum, 0x100 - 0x01.
		outLine.append("00000001");
		outLine.append("FF");
		fmtStream.println(outLine);
	}

	// write tokens in Intel Hex Format 
	void writeRecs(BORandomAccessFile binfile, int Address) throws Exception {
		int bytesRemaining = 0, rCount = 0;
		int ulAddr = 0;

		// write the first record containing the upper address limit
		block[0] = (byte)(Address >> 24);
		block[1] = (byte)(Address >> 16);
		fmtStream.println(setIntelBlock(2, 0, 4, block));

		// calc number of bytes to write and write them
		bytesRemaining = (int)binfile.length();
		while (bytesRemaining > 0) {
			rCount = 32;
			if (bytesRemaining < rCount) rCount = bytesRemaining;
			// check for upper addresss limit modification 64k boundary crossing
			// (memory model 3 = 16M)
			ulAddr = 0;
			// In LINEAR_16M, a record that would reach a 64k boundary is cut to end exactly there,
			// and a new type 4 record follows. Example: Address 0x1FFF0 with 32 bytes left gives
			// rCount 0x10 and ulAddr 2.
			if ((memModel == ClassLinker.LINEAR_16M) && (((Address & 0xFFFF) + rCount) >= 0x00010000)) {
				ulAddr = (Address + rCount) >> 16;
				rCount = 0x00010000 - (Address & 0x0000FFFF);
			}

			binfile.read(block, 0, rCount);
			fmtStream.println(setIntelBlock(rCount, Address, 0, block));			

			// modify upper address limit?
			if (ulAddr > 0) {
				block[0] = (byte)(ulAddr >> 8);
				block[1] = (byte)ulAddr;
				fmtStream.println(setIntelBlock(2, 0, 4, block));
			}
			bytesRemaining -= rCount;
			Address += rCount;
		}
	}

	// build checksum for an Intel Hex Format record
	private int getIntelSum(byte[] data, int count, int address, int recType) {
		int result;

		// sum the record bytes
        result = count + recType + (address >> 8) + (address & 0xFF);
		for(int i=0; i<count; i++) result += data[i];
		// Two's complement of the low byte, so all record bytes plus the checksum add up to 0 mod
		// 256.
		return (0 - result) & 0xFF;
	}

	// build an Intel Hex Format record
	private String setIntelBlock(int count, int address, int recType, byte[] data) {
		StringBuffer buff;

		buff = new StringBuffer(128);
		buff.append(":");	// start byte
		buff.append(Convert.Int2HexStr(count, 2));	// number of bytes of data
		buff.append(Convert.Int2HexStr(address & 0xFFFF, 4));	// offset
		buff.append(Convert.Int2HexStr(recType, 2));	// record type
		for (int i=0; i<count; i++) buff.append(Convert.Int2HexStr(data[i], 2));
		buff.append(Convert.Int2HexStr(getIntelSum(data, count, address, recType), 2));

		return buff.toString();
	}
}

// end of IntelFormattedOutput class.
