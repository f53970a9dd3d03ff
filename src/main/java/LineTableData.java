public class LineTableData {
	int StartPC;
	int Line;
	int MethID;

	LineTableData(int StartPC, int Line) {
	    // don't pull in signed extension from sign bit
		this.StartPC = StartPC & 0xFFFF;
		this.Line = Line & 0xFFFF;
	}
}

// end of LineTableData class
