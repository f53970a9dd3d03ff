/*
 * Parses a binary Java class file into an in-memory model for a linker and answers lookups, counts
 * and layout questions about it. read fills the constant pool, interfaces, fields, methods and
 * attributes, resolving pool cross-references after every entry is loaded. Later steps mark
 * entries as required, and setPoolIndexes then numbers the kept pool entries and gives fields
 * locations, with static fields laid out through a counter shared by every instance. printListFile
 * combines the line tables of required methods with the source text to write a plain or HTML
 * listing. The name accessors dereference thisClass, so they need a successful read first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class ClassFile
{
  int magic;
  short majorVersion;
  short minorVersion;
  short accessFlags = 0;	// Class flags
  ConstantPoolInfo thisClass = null;
  ConstantPoolInfo superClass = null;

  /**
   * Set only on the last step of read, so false means read was never called or returned early.
   */
  boolean isValidClass = false;


  int Offset = 0;
  int superOffset = 0;
  int superBankNo = 0;
  int clinitOffs = 0;
  int runOffs = 0;

  int StaticOffs = 0;
  int methTableOffset = 0;
  int fieldTableOffset = 0;
  int interfacesOffset = 0;
  int classSize = 0;
  /**
   * Static, so every ClassFile shares it: each setPoolIndexes call places its static fields after
   * those of classes laid out earlier.
   */
  static int StatLoc = 0;


  short arrayType = 0;
  String arrayTypeClass = null;
  int arrayTypeClassOffs = 0;
  int arrayTypeBankNo = 0;

  int bankNo = 0;		// the number of the bank this class is in
  /**
   * Zero means unknown, and getLastModified then returns an empty string.
   */
  long lastModified = 0;          // last modified time of this class
  boolean isRunnable = false;
  /**
   * Filled only when read succeeds. Slot 0 holds a placeholder, and the slot after each long or
   * double holds a copy of that entry, so vector positions match class-file pool indexes.
   */
  private Vector constantPool = new Vector();
  private Vector interfaces = new Vector();
  private Vector fields = new Vector();
  private Vector methods = new Vector();
  private Vector attributes = new Vector();

  private Vector req_methods = new Vector();

  // flags
  public static final int ACC_PUBLIC = 1;
  public static final int ACC_PRIVATE = 2;
  public static final int ACC_PROTECTED = 4;
  public static final int ACC_STATIC = 8;
  public static final int ACC_FINAL = 16;
  public static final int ACC_SYNCHRONIZED = 32;
  public static final int ACC_THREADSAFE = 64;
  public static final int ACC_TRANSIENT = 128;
  public static final int ACC_NATIVE = 256;
  public static final int ACC_INTERFACE = 512;
  public static final int ACC_ABSTRACT = 1024;
  /**
   * Besides its use in flags, read sets ACC_DEBUG on the class when any method has both
   * local-variable and line-number data.
   */
  public static final int ACC_DEBUG = 8192;
  public static final int ACC_RETVAL = 16384;
  public static final int ACC_ARRAY_TYPE = 32768;

  /**
   * Reads the sections in class-file order and returns false, after printing a message, on a bad
   * magic number or an unreadable item. IOExceptions from method parsing propagate to the caller.
   */
  public boolean read(InputStream stream) throws IOException, Exception
  {
    DataInputStream ds = new DataInputStream(stream);

    ConstantPoolInfo cpi[],tempCpi;
    int i;
    short cnt;
    MethodInfo methInfo;
    FieldInfo fldInfo;

    // read the magic number
    magic = ds.readInt();
    // A wrong magic number is reported by the return value, not by an exception.
    if(magic != ClassLinker.MAGIC)return false;
    // read the versions
    majorVersion = ds.readShort();
    minorVersion = ds.readShort();
    // read the constant pool size
    cnt = ds.readShort();
    // The count includes the unused slot 0, so a count of 10 means entries 1 to 9.
    cpi = new ConstantPoolInfo[cnt];
    // contant pool item zero is never used
    cpi[0] = new ConstantPoolInfo();
    for(i = 1; i < cnt; i++)
    {
      tempCpi = new ConstantPoolInfo();
      tempCpi.cpIndex = i;
      cpi[i] = tempCpi;
      try
      {
        tempCpi.read(ds);
      }
      catch(Exception e)
      {
        System.out.println("\nError: Reading constant pool item at "+i);
        System.out.println("       "+e.getMessage());
        return false;
      }


      // A long or double uses two slots. For example, a long read at index 5 also fills 6, and the
      // next entry read becomes 7.
      if((tempCpi.type == ConstantPoolInfo.LONG) ||
          (tempCpi.type == ConstantPoolInfo.DOUBLE))
      {
        // LONG and DOUBLE are special, eg they take up 2
        // constant pool positions
        i++;
        // The copy in the second slot keeps later index lookups aligned and non-null.
        cpi[i] = new ConstantPoolInfo(tempCpi);
      }
    }
    // now set up all the CP links
    // ( we have to do this, cos there can be forward ref's etc )
    for(i = 1; i < cnt; i++)
    {
      // Links are resolved in a second pass because an entry may refer to an index read after it.
      tempCpi = cpi[i];
      if(tempCpi == null)continue;
      if(tempCpi.index1 > 0)
        tempCpi.arg1 = cpi[tempCpi.index1];
      if(tempCpi.index2 > 0)
        tempCpi.arg2 = cpi[tempCpi.index2];
    }
    accessFlags = ds.readShort();
    thisClass = cpi[ds.readShort()];
    superClass = cpi[ds.readShort()];
    cnt = ds.readShort();
    if(cnt != 0)
    {
      for(i = 0; i < cnt; i++)
      {
        short idx = ds.readShort();
        // Interface indexes are range-checked; one outside 1 to length-1 makes read return false.
        if((idx < 1) || (idx >= cpi.length))
        {
          System.out.println("\nError: Reading interface item "+i);
          return false;
        }
        tempCpi = cpi[idx];
        interfaces.addElement(tempCpi);
      }
    }
    // For the String class, the value, count and offset fields are always marked required, so they
    // are kept in the layout even if no code refers to them.
    boolean handleStringClass = false;
    if(thisClass.arg1.strValue.compareTo("java/lang/String") == 0)
      handleStringClass = true;
    cnt = ds.readShort();
    if(cnt != 0)
    {
      for(i = 0; i < cnt; i++)
      {
        fldInfo = new FieldInfo();
        fields.addElement(fldInfo);
        if(fldInfo.read(ds,cpi))
        {
          if(handleStringClass)
          {
            if( (fldInfo.name.strValue.compareTo("value") == 0) ||
                (fldInfo.name.strValue.compareTo("count") == 0) ||
                (fldInfo.name.strValue.compareTo("offset") == 0))
               fldInfo.required = true;
          }
        }
        else
        {
          System.out.println("\nError: Reading field item "+i);
          return false;
        }
      }
    }
    cnt = ds.readShort();
    if(cnt != 0)
    {
      for(i = 0; i < cnt; i++)
      {
        methInfo = new MethodInfo();
        methods.addElement(methInfo);
        try
        {
          if(methInfo.read(ds,cpi))
          {
            // Once the flag is set, later methods are not checked again.
            if(((accessFlags & ACC_DEBUG) != ACC_DEBUG) &&
                (methInfo.localVarSize() > 0) && (methInfo.lineNoSize() > 0))
            {
              accessFlags |= ACC_DEBUG;
            }
          }
          else
          {
            System.out.println("\nError: Reading method item "+i);
            return false;
          }
        }
        catch(IOException ie)
        {
          // I/O failures go to the caller, while any other exception is printed and turns into a
          // false return.
          throw ie;
        }
        catch(Exception e)
        {
          System.out.println(e);
          return false;
        }
      }
    }
    cnt = ds.readShort();
    if(cnt != 0)
    {
      for(i = 0; i < cnt; i++)
      {
        // A SourceFile attribute gets its own subclass so that sourceFileName can find it by type.
        ConstantPoolInfo attrName = cpi[ds.readShort()];
        AttributeInfo attr;
        if(attrName.strValue.compareTo("SourceFile") == 0)
          attr = new SrcFileConstAttr(attrName);
        else
          attr = new AttributeInfo(attrName);
        attributes.addElement(attr);
        if(!attr.read(ds,cpi))
        {
          System.out.println("\nError: Reading class attribute item "+i+" ("+attrName.strValue+")");
          return false;
        }
      }
    }
    // create our CP from the local cp array
    for(i = 0; i < cpi.length; i++)
        constantPool.addElement(cpi[i]);
    // say i'm a valid class ;)
    isValidClass = true;
    return true;
  }

  /**
   * Appends a keyword and a trailing space for each set bit, in a fixed order. For example, flags
   * 9 (public and static) give "public static ". Bits above ACC_ABSTRACT are ignored.
   */
  public static String accessString(short flags)
  {
    StringBuffer sb = new StringBuffer();
    if((flags & ACC_PUBLIC) != 0)
      sb.append("public ");
    if((flags & ACC_PRIVATE) != 0)
      sb.append("private ");
    if((flags & ACC_PROTECTED) != 0)
      sb.append("protected ");
    if((flags & ACC_STATIC) != 0)
      sb.append("static ");
    if((flags & ACC_FINAL) != 0)
      sb.append("final ");
    if((flags & ACC_SYNCHRONIZED) != 0)
      sb.append("synchronized ");
    if((flags & ACC_THREADSAFE) != 0)
      sb.append("threadsafe ");
    if((flags & ACC_TRANSIENT) != 0)
      sb.append("transient ");
    if((flags & ACC_NATIVE) != 0)
      sb.append("native ");
    if((flags & ACC_INTERFACE) != 0)
      sb.append("interface ");
    if((flags & ACC_ABSTRACT) != 0)
      sb.append("abstract ");
    return sb.toString();
  }

  /**
   * Turns a type descriptor and a name into a declaration. Each leading '[' becomes a "[]" after
   * the name, so "[[Ljava/lang/String;" with "args" gives "java.lang.String args[][]". An
   * unrecognised type letter adds nothing before the name.
   */
  public static String typeString(String str,String methodName)
  {
    char c;
    int i = 0;
    int d = 0;
    StringBuffer sb = new StringBuffer();

    while(str.charAt(i) == '[')
    {
       d++;
       i++;
    }
    switch (str.charAt(i))
    {
      case 'V':
        sb.append("void ");
      break;
      case 'I':
        sb.append("int ");
      break;
      case 'J':
        sb.append("long ");
      break;
      case 'F':
        sb.append("float ");
      break;
      case 'D':
        sb.append("double ");
      break;
      case 'B':
        sb.append("byte ");
      break;
      case 'S':
        sb.append("short ");
      break;
      case 'C':
        sb.append("char ");
      break;
      case 'Z':
        sb.append("boolean ");
      break;
      case 'L':
      {
        // Copies up to the first ';' in the string, converting slashes to dots.
        for(int k = i + 1;k < str.indexOf(';');k++)
        {
           c = str.charAt(k);
           // convert "/" to "."
           if(c != '/')
             sb.append(c);
           else
             sb.append('.');
        }
        // dont forget the space
        sb.append(" ");
      }
    }
    sb.append(methodName);
    while(d > 0)
    {
      sb.append("[]");
      d--;
    }
    return sb.toString();
  }

  /**
   * Scans the bits from 0x8000 down to 0x0001, so names come out highest bit first. For example,
   * 0x4009 gives "RET_VAL STATIC PUBLIC". Bits without a case, including ACC_DEBUG's 0x2000, print
   * as UNKNOWN.
   */
  String flagsToString(short Flags)
  {
    String S = "";
    if(Flags == 0)return S;
    StringBuffer sb = new StringBuffer("");
    int bit = 0;
    // Flags is a short but is widened to int for the AND. Testing one bit at a time keeps the
    // result to a single flag value, which the switch matches exactly.
    int test = 0x8000;
    while(bit < 16)
    {
      S = null;
      switch(Flags & test)
      {
        case ACC_RETVAL:
          S = "RET_VAL";
          break;
        case ACC_ARRAY_TYPE:
          S = "ARRAY_TYPE";
          break;
        case ACC_ABSTRACT:
          S = "ABSTRACT";
          break;
        case ACC_INTERFACE:
          S = "INTERFACE";
          break;
        case ACC_NATIVE:
          S = "NATIVE";
          break;
        case ACC_TRANSIENT:
          S = "TRANSIENT";
          break;
        case ACC_THREADSAFE:
          S = "THREADSAFE";
          break;
        case ACC_SYNCHRONIZED:
          S = "SYNCHRONIZED";
          break;
        case ACC_FINAL:
          S = "FINAL";
          break;
        case ACC_STATIC:
          S = "STATIC";
          break;
        case ACC_PROTECTED:
          S = "PROTECTED";
          break;
        case ACC_PRIVATE:
          S = "PRIVATE";
          break;
        case ACC_PUBLIC:
          S = "PUBLIC";
          break;
        case 0:       // skip
          break;
        default:
          S = "UNKNOWN";
          break;
      }
      if(S != null)
      {
        if(sb.length() > 0)
          sb.append(' ');
        sb.append(S);
      }
      bit++;
      test = test >> 1;
    }
    return sb.toString();
  }

  /**
   * Writes the class's required code interleaved with its source lines, each source line appearing
   * just before the code compiled from it. reader must be positioned at the start of the source,
   * and it is read to the end.
   */
  public void printListFile(PrintWriter writer,LineNumberReader reader,
                            boolean HTML, int baseAddr,
                            OutputFileDefinition outF)
                            throws Exception
  {
    // create a line no table, for all methods that are required
    // we create a copy of the line table entry here, and add a method ref
    // that way we dont destroy the lines table in the method info
    Vector lineNoTable = new Vector();
    LineTableData lineNo;
    MethodInfo methInfo;
    int i,k;
    // pass 1: create the table
    for(i = 0; i < methodsSize(); i++)
    {
      // Each copy is tagged with the method's index, so after sorting each entry can still find
      // its MethodInfo through Method.
      methInfo = Method(i);
      if(methInfo.required && (methInfo.lineNoSize() > 0))
      {
        for(k = 0; k < methInfo.lineNoSize(); k++)
        {
          // get a copy, (not reference)
          lineNo = methInfo.lineNoItem(k);
          if(lineNo == null) continue;
          lineNo = new LineTableData(lineNo.StartPC,lineNo.Line);
          // attach method ref
          lineNo.MethID = i;
          lineNoTable.addElement(lineNo);
        }
      }
    }
    // pass 2: sort the table
    if(lineNoTable.size() > 1)
    {
       boolean flag;
       do
       {
         flag = false;
         // A bubble sort on source line that swaps the contents of entries rather than the vector
         // slots. It repeats until a full pass makes no swap.
         for(i = 0; i < lineNoTable.size() - 1; i++)
         {
           LineTableData cur;
           LineTableData next;
           cur = (LineTableData)lineNoTable.elementAt(i);
           next = (LineTableData)lineNoTable.elementAt(i + 1);
           if(next.Line < cur.Line)
           {
             int l,s,m;
             l = cur.Line;
             s = cur.StartPC;
             m = cur.MethID;
             cur.Line = next.Line;
             cur.StartPC = next.StartPC;
             cur.MethID = next.MethID;
             next.Line = l;
             next.StartPC = s;
             next.MethID = m;
             flag = true;
           }
         }
       } while (flag);
       // pass 3: remove duplicates
       do
       {
         flag = false;
         // After each removal the scan restarts from the beginning. An entry is dropped if it
         // repeats the previous entry's method and line, or if its StartPC is not below the next
         // entry of the same method, which would leave it an empty or backwards code range.
         for(i = 0; i < lineNoTable.size() - 2; i++)
         {
            LineTableData pre = (LineTableData)lineNoTable.elementAt(i);
            LineTableData cur = (LineTableData)lineNoTable.elementAt(i + 1);
            LineTableData nex = (LineTableData)lineNoTable.elementAt(i + 2);
            // remove all entries that go beyond the next methods code
            if( ((pre.MethID == cur.MethID) && (pre.Line == cur.Line)) ||
                ((cur.MethID == nex.MethID) && (cur.StartPC >= nex.StartPC)))
            {
              lineNoTable.removeElementAt(i + 1);
              // have to start again...
              flag = true;
              break;
            }
         }
       }
       while(flag);
    }
    // now do all the printing
    if( HTML == true)
    {
      writer.println("<html>\r\n");
      writer.println("<head>");
      writer.println("<title>List file of class "+
                      className()+"</title>");
      writer.println("</head>\r\n");
      writer.println("<body bgcolor=\"#FFFFFF\">\r\n");
      writer.println("<pre>");
    }
    // method name
    StringBuffer sb = new StringBuffer();
    String S = "";
    boolean first = false;
    for(i = 0; i < lineNoTable.size(); i++)
    {
      lineNo = (LineTableData)lineNoTable.elementAt(i);
      // Stays -1 when the next entry belongs to another method or there is none, which printCode
      // is given as the end of the range.
      int lnNext = -1;
      // get the next line table in list
      if(i + 1 < lineNoTable.size())
      {
        LineTableData nexData = (LineTableData)lineNoTable.elementAt(i + 1);
        // useful if the method ID is the same
        if(nexData.MethID == lineNo.MethID)
          lnNext = nexData.StartPC;
      }
      // print all the source files out
      int srcLine = reader.getLineNumber();
      while(srcLine < lineNo.Line)
      {
        sb.setLength(0);
        sb.append(Convert.Tab(14));
        if(HTML == true)
          sb.append("<b><i><font color=\"#0000FF\">  ");
        else
          sb.append("//");
        String srcText = reader.readLine();
        srcLine = reader.getLineNumber();
        if(srcText != null)
        {
          sb.append(HTML ? ClassLinker.replaceLtGt(srcText) : srcText);
          if( HTML == true )
            sb.append("</font></b></i>");
          writer.println(sb.toString());
        }
        else
          break; // the source ends before this line
      }
      methInfo = Method(lineNo.MethID);
      int curStart = lineNo.StartPC;
      // Methods are compared by name only, so consecutive overloads with one name count as one
      // method here. On a new name, printing starts from PC 0 so that code before the first line
      // entry is not lost, and the header flag is reset.
      if(methInfo.name.strValue.compareTo(S) != 0)
      {
        first = false;

        if(lineNo.StartPC != 0)
          curStart = 0;
      }

      S = methInfo.name.strValue;
      boolean clinit = (methInfo.name.strValue.compareTo("<clinit>") == 0);
      boolean init = (methInfo.name.strValue.compareTo("<init>") == 0);
      // Constructors and static initialisers get a one-time header for each run of entries, plus
      // purple colouring in HTML.
      if(clinit || init)
      {
        if(HTML == true)
          writer.println("<font color=\"#800080\">");
        if(first == false)
        {
          if(clinit)
          {
            if(HTML == true)
              writer.println("<b>[Class initialisation method: &ltclinit&gt]</b>");
            else
              writer.println("[Class initialisation method: <clinit>]");
          }
          else
          {
            if(HTML == true)
              writer.println("<b>[Instance initialisation method: &ltinit&gt]</b>");
            else
              writer.println("[Instance initialisation method: <init>]");
          }
          first = true;
        }
      }

      // print
      methInfo.printCode(writer,curStart,lnNext,constantPool,baseAddr,outF,HTML);
      if((clinit || init) && HTML)
        writer.println("</font>");

    }
    // Writes whatever source text follows the last line that has code.
    do
    {
      sb.setLength(0);
      sb.append(Convert.Tab(14));
      if( HTML == true)
        sb.append("<b><i><font color=\"#0000FF\">");
      else
        sb.append("//");
      S = reader.readLine();
      if(S != null)
      {
        if( HTML == true )
          S = ClassLinker.replaceLtGt(S);
        sb.append(S);
        if( HTML == true )
          sb.append("</font></b></i>");
        writer.println(sb.toString());
      }
    } while(S != null);
    if( HTML == true )
    {
      writer.println("\r\n</pre>");
      writer.println("</body>");
      writer.println("</html>");
    }
  }

  /**
   * Returns the index of the first method with both that name and that signature, or -1 if none
   * matches. The index can be passed to Method.
   */
  public int findMethod(String Name, String Signature)
  {
    MethodInfo methInfo;
    int i;
    for(i = 0; i < methods.size(); i++)
    {
      methInfo = (MethodInfo)methods.elementAt(i);
      if( (methInfo.name.strValue.compareTo(Name) == 0) &&
          (methInfo.signature.strValue.compareTo(Signature) == 0))
         return i;
    }
    return -1;
  }

  /**
   * Matches on name alone, so for overloads the first one declared wins.
   */
  public int findMethod(String Name)
  {
    MethodInfo methInfo;
    int i;
    for(i = 0; i < methods.size(); i++)
    {
      methInfo = (MethodInfo)methods.elementAt(i);
      if(methInfo.name.strValue.compareTo(Name) == 0)
         return i;
    }
    return -1;
  }

  /**
   * Static cursor shared by every instance: a scan on one class continues from the position left
   * by the last call on any class unless restart is true.
   */
  static int Pos = 0;
  /**
   * Returns the next CLASS pool entry's name on each call, and null after the last one, which also
   * rewinds the cursor. Object arrays yield their element class, so "[[Ljava/lang/String;" gives
   * "java/lang/String". Arrays of primitives are skipped.
   */
  public String findClass(boolean restart)
  {
    String className;
    ConstantPoolInfo CpItem;
    int i,k;
    StringBuffer sb;

    if(restart == true)
      Pos = 0;
    if(Pos < constantPool.size())
    {
      for(i = Pos; i < constantPool.size(); i++)
      {
        CpItem = (ConstantPoolInfo)constantPool.elementAt(i);
        if(CpItem.type == ConstantPoolInfo.CLASS)
        {
          sb = new StringBuffer();
          className = new String(CpItem.arg1.strValue);
          if(className.charAt(0) == '[')
          {
            k = 0;
            while (className.charAt(k) == '[')
              k++;
            if(className.charAt(k) == 'L')
            {
              k++;
              while(k < className.lastIndexOf(';'))
                sb.append(className.charAt(k++));
              Pos = i + 1;
              return sb.toString();
            }
          }
          else
          {
            sb.append(className);
            Pos = i + 1;
            return sb.toString();
          }
        }
      }
    }
    Pos = 0;
    return null;
  }

  /**
   * Returns the dotted class name. An array class goes through typeString with an empty name, so
   * "[I" gives "int []". A null name gives "".
   */
  public String getClassName()
  {
    StringBuffer sb = new StringBuffer();
    String S = thisClass.arg1.strValue;
    int k;

    if(S == null) return "";
    if(S.charAt(0) == '[')
     return typeString(S,"");
    // convert all '/' to '.'
    for(k = 0; k < S.length(); k++)
    {
      if(S.charAt(k) == '/')
        sb.append('.');
      else
        sb.append(S.charAt(k));
    }
    return sb.toString();
  }

  String className()
  {
    return thisClass.arg1.strValue;
  }

  // eg strips 'java/lang' from 'java/lang/String'
  String pureClassName()
  {
    int i;
    String S = thisClass.arg1.strValue;
    i = S.lastIndexOf('/');
    if(i != -1)
      i++;
    else
      i = 0;
    return S.substring(i,S.length());
  }

  /**
   * Only required methods count, so a native method that was not marked required does not make
   * this true.
   */
  boolean haveNativeMethods()
  {
    for(int i = 0; i < methodsSize(); i++)
    {
      MethodInfo methInfo = Method(i);
      if(!methInfo.required)continue;
      if((methInfo.accessFlags & ACC_NATIVE) > 0)
        return true;
    }
    return false;
  }

//------------------------------------
// accessors
//------------------------------------

  int interfacesSize()
  {
    return interfaces.size();
  }

  ConstantPoolInfo Interface(int i)
  {
    // Out-of-range indexes return null instead of throwing, like the other indexed accessors
    // below.
    if((i < 0) || (i >= interfaces.size()))
      return null;
    return (ConstantPoolInfo)interfaces.elementAt(i);
  }

  FieldInfo Field(int fieldIndex)
  {
    if(fieldIndex < 0 || fieldIndex >= fields.size())
      return null;
    return (FieldInfo)fields.elementAt(fieldIndex);
  }

  public int findField(String Name, String Signature)
  {
    FieldInfo fieldInfo;
    int i;
    for(i = 0; i < fields.size(); i++)
    {
      fieldInfo = (FieldInfo)fields.elementAt(i);
      if( (fieldInfo.name.strValue.compareTo(Name) == 0) &&
          (fieldInfo.signature.strValue.compareTo(Signature) == 0))
         return i;
    }
    return -1;
  }

  MethodInfo Method(int methodIndex)
  {
    if(methodIndex < 0 || methodIndex >= methods.size())
      return null;
    return (MethodInfo)methods.elementAt(methodIndex);
  }

  AttributeInfo Attribute(int attributeIndex)
  {
    if(attributeIndex < 0 || attributeIndex >= attributes.size())
      return null;
    return (AttributeInfo)attributes.elementAt(attributeIndex);
  }

  ConstantPoolInfo Pool(int poolIndex)
  {
    if(poolIndex < 0)return null;
    if(poolIndex >= constantPool.size())
      return null;
    return (ConstantPoolInfo)constantPool.elementAt(poolIndex);
  }

  /**
   * Counts the pool entries that will be kept. This is the number of Index values setPoolIndexes
   * hands out.
   */
  int countPool()
  {
    int i,k = 0;
    for(i = 0; i < constantPool.size(); i++)
      if(Pool(i).required == true) k++;
    return k;
  }

  int fieldsSize()
  {
    return fields.size();
  }

  int poolSize()
  {
    return constantPool.size();
  }

  int methodsSize()
  {
    return methods.size();
  }

  Vector getPool()
  {
    return constantPool;
  }

  /**
   * A flags value of -1 sums the Size of every required field. Otherwise a field counts if it has
   * any of the bits in flags.
   */
  int getFieldsSize(int flags)
  {
    if(fieldsSize() == 0)return 0;
    int i,k = 0;
    FieldInfo fieldInfo;
    for(i = 0; i < fieldsSize(); i++)
    {
      fieldInfo = Field(i);
      // Unrequired fields are skipped even when flags is -1.
      if((fieldInfo.required == false) ||
          ((flags != -1) && ((fieldInfo.accessFlags & flags) == 0)))
         continue;
      k += fieldInfo.Size;
    }
    return k;
  }

  /**
   * Counts required methods regardless of flags, the same as countMethods(-1).
   */
  public int countMethods()
  {
    int i,k = 0;
    MethodInfo methInfo;
    for(i = 0; i < methods.size(); i++)
    {
      methInfo = (MethodInfo)methods.elementAt(i);
      if(methInfo.required)
	++k;
    }
    return k;
  }  

  /**
   * Follows the getFieldsSize rule: -1 counts every required method, and otherwise a method counts
   * if it has any of the given bits.
   */
  int countMethods(int flags)
  {
    if(methodsSize() == 0)return 0;
    int i,k = 0;
    MethodInfo methInfo;
    for(i = 0; i < methodsSize(); i++)
    {
      methInfo = Method(i);
      if((methInfo.required == false) ||
          ((flags != -1) && ((methInfo.accessFlags & flags) == 0)))
         continue;
      k++;
    }
    return k;
  }

  /**
   * Required pool entries get consecutive Index values 0, 1, 2 in pool order, skipping the rest,
   * so Index is the position in the compacted pool. Then each required field gets a Location and
   * an Index equal to Location divided by Size, rounded down, so Size must be nonzero. Instance
   * fields start at clsSiz; for example, clsSiz 4 with sizes 2 then 4 gives locations 4 and 6, and
   * indexes 2 and 1. Static fields continue from the shared StatLoc.
   */
  void setPoolIndexes(int clsSiz)
  {
    int i,idx = 0;
    ConstantPoolInfo CpInfo;
    FieldInfo fieldInfo;

    for( i = 0; i < poolSize(); i++)
    {
      CpInfo = (ConstantPoolInfo)constantPool.elementAt(i);
      if(CpInfo.required == false)continue;
      CpInfo.Index = idx++;
    }
    for(i = 0; i < fieldsSize(); i++)
    {
      fieldInfo = (FieldInfo)fields.elementAt(i);
      if(fieldInfo.required == false)continue;
      if((fieldInfo.accessFlags & ACC_STATIC) > 0)
      {
        fieldInfo.Location = StatLoc;
        fieldInfo.Index = fieldInfo.Location / fieldInfo.Size;
        StatLoc += fieldInfo.Size;
      }
      else
      {
        // clsSiz is a local copy, so the caller's value does not change.
        fieldInfo.Location = clsSiz;
        fieldInfo.Index = fieldInfo.Location / fieldInfo.Size;
        clsSiz += fieldInfo.Size;
      }
    }
  }

  /**
   * Sums the sizes of required non-static fields, the same space the instance-field branch of
   * setPoolIndexes steps through.
   */
  int instanceFieldsSize()
  {
    int i,n = 0;
    FieldInfo fieldInfo;
    for(i = 0; i < fields.size(); i++)
    {
      fieldInfo = Field(i);
      if(fieldInfo.required == false)continue;
      if((fieldInfo.accessFlags & ACC_STATIC) > 0)continue;
      n += fieldInfo.Size;
    }
    return n;
  }

  // coded bank number: (bankNo << 9) ^ 0x0985
  int getCodedBankNo()
  {
    // For example, bankNo 1 gives 0x200 ^ 0x985 = 0xB85, and bankNo 0 gives 0x985.
    int i = (bankNo << 9);
    return ((i ^ 0x0985));
  }

  /**
   * Returns the name from the first SourceFile attribute, or null when the class has none.
   */
  String sourceFileName()
  {
    int i;
    Object attr;
    for(i = 0; i < attributes.size(); i++)
    {
      attr = attributes.elementAt(i);
      if(attr instanceof SrcFileConstAttr)
        return ((SrcFileConstAttr)attr).PoolItem.strValue;
    }
    return null;
  }

  /**
   * Returns the smallest bytecode start among required methods that have code, or 0 when there are
   * none; 0 also marks "nothing found yet" during the scan.
   */
  int getMinPC()
  {
    int i;
    int min = 0;
    MethodInfo methInfo;
    for(i = 0; i < methodsSize(); i++)
    {
      methInfo = Method(i);
      if((methInfo.required == false) ||
         (methInfo.hasCodeAttr() == false))continue;
      if((methInfo.bcStart < min) || (min == 0))
        min = methInfo.bcStart;
    }
    return min;
  }

  int getMaxPC()
  {
    int i;
    int max = 0;
    MethodInfo methInfo;
    CodeAttr codeAttr;
    for(i = 0; i < methodsSize(); i++)
    {
      methInfo = Method(i);
      if((methInfo.required == false) ||
         (methInfo.hasCodeAttr() == false))continue;
      codeAttr = methInfo.getCodeAttr();
      // The last byte of the method's code. For example, bcStart 100 with 20 bytes of code gives
      // 119.
      int s = methInfo.bcStart + codeAttr.codeSize() - 1;
      if(s > max)
        max = s;
    }
    return max;
  }

  /**
   * Returns an empty string when there is no superclass entry or it has no linked name.
   */
  String getSuperName()
  {
    if((superClass != null) && (superClass.arg1 != null))
      return superClass.arg1.strValue;
    return "";
  }

  /**
   * Formats the time in the default time zone as day:month:year:hour:minute:second. Calendar.MONTH
   * counts from zero, so January prints as 0.
   */
  String getLastModified()
  {
    if(lastModified == 0)
      return "";
    StringBuffer sb = new StringBuffer();
    Calendar c = new GregorianCalendar();

    c.setTime(new Date(lastModified));
    sb.append(c.get(Calendar.DAY_OF_MONTH));
    sb.append(':');
    sb.append(c.get(Calendar.MONTH));
    sb.append(':');
    sb.append(c.get(Calendar.YEAR));
    sb.append(':');
    sb.append(c.get(Calendar.HOUR_OF_DAY));
    sb.append(':');
    sb.append(c.get(Calendar.MINUTE));
    sb.append(':');
    sb.append(c.get(Calendar.SECOND));
    return sb.toString();
  }

}
