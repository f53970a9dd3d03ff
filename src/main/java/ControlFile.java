import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

//*****************************************************************************
//      CONTROL FILE CLASS
//
//      Provides access to control file parameter values.
//
//*****************************************************************************

public class ControlFile
{
	private Vector Lines = new Vector();
	private boolean Ok = false;
	private boolean ignoreCase = true;
	private String fileName;

	/**
	 * The delegated constructor reads the file before ignoreCase is set, so reading never depends
	 * on it.
	 */
	ControlFile(String TheFile,boolean ignoreCase, String zipFileName)
		throws IOException, ZipException
	{
		this(TheFile,zipFileName);
		this.ignoreCase = ignoreCase;
	}

	ControlFile(String TheFile,String zipFileName) throws IOException, ZipException
	{
		if(TheFile==null||TheFile.length()==0)return;
		StringBuffer FN = new StringBuffer(TheFile);
		// ".control" is appended unless the name already ends with it. A name of 8 chars or fewer
		// always gets it, so ".control" becomes ".control.control".
		if( TheFile.length() > 8 )
		{   if(!TheFile.substring(TheFile.length() - 8).equals(".control"))
			FN.append(".control");
		}
		else
		{   // TheFile too short
			FN.append(".control");
		}
		BufferedReader inFile = null;
		ZipFile zf = null;
		fileName = FN.toString();
		// A zip entry is looked up under the suffixed name, and a missing entry leaves Ok false.
		// Without a zip, FileReader throws if the file is missing.
		if (zipFileName != null && zipFileName.length() != 0) {
			zf = new ZipFile(zipFileName);
			ZipEntry ze = zf.getEntry(FN.toString());
			if (ze != null)
				inFile = new BufferedReader(new InputStreamReader(zf.getInputStream(ze)));
			else
			{	zf.close();
				return;
			}
		} else {
			inFile = new BufferedReader(new FileReader( fileName ));   
			if(inFile == null)return;
		}
		
		// Lines are trimmed, and blank and "//" lines are dropped. Line numbers in getKey/getParam
		// therefore count only the kept lines.
		String line;
		while((line = inFile.readLine())!=null)
		{   line = line.trim();
			if(!line.startsWith("//")&&line.length()!=0)
				Lines.addElement(line);
		}
		inFile.close();
		if (zf != null) zf.close();
	
		// With no kept lines, Ok stays false, so lookups return -1, "" or null.
		if(Lines.size()>0)Ok = true;
	}// Control file


	//***************************************************************
	//      "isOk"      : was control file read in ok ?
	//***************************************************************
	boolean isOk(){ return Ok; }

	String getFileName()
	{
		if(fileName == null) return "";
		return fileName;
	}

	//***************************************************************
	//      "hasParam" : returns the line number that starts with InName
	//                   where the string after the equals sign matches
	//                   otherwise returns -1, Error control file not read.
	//***************************************************************
	int hasParam(String InName,String InValue)
	{
		if(!Ok)return -1;

		// The value compare ignores case but keeps spaces around '=', so "A = b" has key "A " and
		// value " b".
		int LineNum = findLine(InName,0);
		
		while(LineNum!=-1)
		{
			String SVal = (String)Lines.elementAt(LineNum);
			int EqLoc = SVal.indexOf('=');
			if(EqLoc!=-1)
				if(InValue.equalsIgnoreCase(SVal.substring(EqLoc+1)))break;
			LineNum = findLine(InName,LineNum + 1);
		}
		return LineNum;
	}

	//***************************************************************
	//      "hasParam" : returns the line number that starts with InName.
	//                   Error control file not read returns -1.
	//***************************************************************
	int hasParam(String InName)
	{
		if(!Ok)return -1;
		
		return findLine(InName,0);

	}

	//***************************************************************
	//      "getParam" : returns the control file parameter.
	//                   returns "" if Error control file not read.
	//***************************************************************
	String getParam(String InName)
	{
		// Only the first matching key counts, and a key without '=' gives "".
		if(!Ok)return "";

		int LineNum = findLine(InName,0);
		
		if(LineNum==-1)return "";
		String SVal = (String)Lines.elementAt(LineNum);
		int EqLoc = SVal.indexOf('=');
		if(EqLoc==-1)return "";
		SVal = SVal.substring(EqLoc+1);
		SVal.toUpperCase();

		return SVal;
	}
	

	//***************************************************************
	//      "countLines" : returns the number of lines of text, in the
	//                     control file.
	//***************************************************************
	int countLines()
	{
		if(!Ok)return 0;
		return Lines.size();
	}
	
	//***************************************************************
	//      "getKey"    : returns the KeyName for LineNum index. 
	//***************************************************************
	String getKey(int LineNum)
	{
		if(!Ok||LineNum<0||LineNum>Lines.size()-1)return null;

		String SVal = (String)Lines.elementAt(LineNum);
		int EqLoc = SVal.indexOf('=');
		if(EqLoc==-1)return SVal;

		return SVal.substring(0,EqLoc);
	}

	//***************************************************************
	//      "getParam"  : returns the ParamValue for LineNum index. 
	//***************************************************************
	String getParam(int LineNum)
	{
		if(!Ok||LineNum<0||LineNum>Lines.size()-1)return null;

		String SVal = (String)Lines.elementAt(LineNum);
		int EqLoc = SVal.indexOf('=');
		if(EqLoc==-1)return "";

		return SVal.substring(EqLoc+1);
	}

    //***************************************************************
    //      "findLine" : returns the line number that starts with InName,
    //                   Error control file not read returns -1.
    //***************************************************************
	private int findLine(String InName,int st)
	{
		if(!Ok||st>=Lines.size())return -1;
		
		for(int i = st;i<Lines.size();i++)
		{
			String SVal = (String)Lines.elementAt(i);
			// A line without '=' is matched whole as its key.
			int EqLoc = SVal.indexOf('=');
			if(EqLoc!=-1)SVal = SVal.substring(0,EqLoc);
			if(ignoreCase)
			{
				if(InName.equalsIgnoreCase(SVal))return i;
			}
			else
			{
				if(InName.equals(SVal))return i;
			}
		}

		return -1;
	}
	
}// control file
