import java.io.PrintWriter;

//*****************************************************************************
//      "Convert" : static utility functions
//*****************************************************************************

public class Convert

{
	
	//***************************************************************
	//      "Tab"       : returns a spaces string length "num"
	//***************************************************************
	public static String Tab(int num)
	{	StringBuffer SB = new StringBuffer();
		for(int i=0;i<num;i++)SB.append(" ");
		return SB.toString();
	}

	//***************************************************************
	//      "Int2Str"   : converts integers to chars in a StringBuffer
	//                    "num" is int to convert
	//                    "len" is the number of chars to generate
	//***************************************************************
	public static String  Int2Str(int num, int len,char pad)
	{	StringBuffer SB = new StringBuffer();
		// Zero yields one digit, then pad chars. Digits beyond len are dropped, so
		// Int2Str(1234,2,' ') gives "34" and Int2Str(7,3,'0') gives "007".
		if(len>0)
		for(int i = 0;i<len;i++)
		{	if(i>0&&num==0)
				// pad with pad 
				SB.insert(0,pad); 
			else
				// put the digit at the beginning of SB
				// rather than at the end because the digits 
				// are being generated starting with the least
				// significant.
				SB.insert(0,(char)(num%10+'0'));
			num/=10;
		}
		return SB.toString();
	}

	//***************************************************************
	//      "Int2HexStr" : converts integers to a hex  StringBuffer 
	//                     "num" is int to convert
	//                     "len" is the number of chars to generate
	//***************************************************************
	public static String  Int2HexStr(int num, int len)
	{
		StringBuffer SB = new StringBuffer();
		if(len>0)
		for(int i = 0;i<len;i++)
		{   SB.insert(0,ToHex(num&0x0F));
			// This is a signed shift, so Int2HexStr(-1,3) gives "FFF". Int2HexStr(255,4) gives
			// "00FF".
			num>>=4;
		}
		return SB.toString();
	}

	//***************************************************************
	//      "ToHex"      : converts LSB of num to hex char
	//***************************************************************
	public static char ToHex(int num)
	{	char ch = (char)(num+'0');
		// Adding 7 jumps from the char after '9' to 'A', so 10 gives 'A' and 15 gives 'F'.
		if(num>9)ch+=7;
		return ch;
	}

	//***************************************************************
	//      "Outputln"    : prints a line of ch, len chars, ends line
	//***************************************************************
	public static void    Outputln(PrintWriter File,char ch,int Len)
	{	if(Len<0)return;
		try 
		{
			// Exceptions are swallowed, and PrintWriter itself reports I/O errors only through
			// checkError.
			for(int i=0;i<Len;i++)File.print(ch);
			File.println("");
        	} 
		catch(Exception e)
		{}
	}



}// Convert
