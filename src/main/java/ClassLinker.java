import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ClassLinker
{
/**
 * Byte-order selectors handed to BORandomAccessFile through byteOrder; main switches to LSB or LSW
 * from the ByteOrdering control parameter and keeps MSB otherwise, and addClassDebugInfo reports
 * the chosen one by name.
 */
static final int MSB = 1;
static final int LSB = 2;
static final int LSW = 3;	//Least Significant Word byte ordering

/**
 * File name of the linker's own control file, searched for along class path entries by
 * openLinkerCF; the -c option replaces it before openLinkerControlFile runs, so the override must
 * be parsed first.
 */
static String CLASS_LINKER_CONTROL_FILE = "ClassLinker.control";

  /**
   * Positions in this Vector are the class indexes written into each class header and the order of
   * the classes table; findClass searches it linearly, readClass appends to it, and calcClassSizes
   * swaps in a bank-ordered copy in BANKED_64K mode.
   */
  static Vector Classes = new Vector(); //Collection of ClassFile objects
  /**
   * loadReqItems drains this queue from index 0 while appending to it; checkInheritance and
   * markRunnableClasses empty it before refilling it, so each round only processes its own new
   * items.
   */
  static Vector ReqItems = new Vector(); //Collection of ReqList() objects

/**
 * Created once in main from LinkClassPath; after each successful openClass, readClass takes
 * ClassStream, ClassName and lastModified from it.
 */
static ClassPath Path = null;
/**
 * Set from QuietMode=Y; when true, every progress and summary line on standard output is skipped,
 * while error messages still print.
 */
static boolean QuietMode = false;
/**
 * Turned on by -d or DebugFile=Y; the control file can add it but cannot clear a -d given on the
 * command line.
 */
static boolean CreateDebug = false;

/**
 * AppControlFile is opened from MainFile; LinkerControlFile is found on a class path and supplies
 * the numbered exception class names, SysNativePackages, per-native-method keys and
 * NativeInterfaceVersion.
 */
static ControlFile AppControlFile = null;
static ControlFile LinkerControlFile = null;
/**
 * Hold the application ID and description exactly as written into the binary header, after
 * truncation, so the map writers can show the same text.
 */
static String ApplicID;
static String ApplicDesc;

/**
 * Taken from -f; it is both the class name passed to readClass and the stem of every output name
 * such as .bin, .map and .debug.
 */
static String MainFile = null;
/**
 * The main class's own className(), used by calcOffsets to find the main() offset written into the
 * header.
 */
static String MainClassName;

//Options from command line
static int ListIndex = -1;
/**
 * writeListFile reads the -l value as appArgs[ListIndex], because the parser stores the index of
 * the value rather than the value itself; ListIndex stays -1 when -l is absent.
 */
static String[] appArgs; //Copy of args

/**
 * Checksum range in the base binary file and its XOR value, filled in by writeBinaryFile and shown
 * again by both map writers.
 */
static int ChecksumStart = 0;
static int ChecksumLen = 0;
static int Checksum = 0;

/**
 * Number of consecutive numeric keys "1", "2", ... in the linker control file, counted by
 * openLinkerControlFile; each key names one system exception class.
 */
static int SysExcepCount = 0;

//Method with the largest frame size
static int MaxFrame = 0;
/**
 * Filled by getLargestFrame as "Class.method signature"; writeMapFileHTML splits it at the first
 * space.
 */
static String MaxFrameMethod = "";

//Class with the largest instace size
static int MaxInstance = 0;
/**
 * Class name with the largest total instance size, filled by getLargestInstance.
 */
static String MaxInstanceClass = "";

//Base address and banked memory model settings
static int BaseAddr;
/**
 * Bank window start, window size, physical address of bank 0 and physical step between banks;
 * getBankAddr sets them and they are only read for BANKED_64K.
 */
static int BankAddr;
static int BankSize;
static int BankPhysAddr;
static int BankPhysOffs;

/**
 * Every output stream opened by openOutStream writes multi-byte values in this order.
 */
static int byteOrder = MSB;

//Global offsets

  static int MainOffs = 0;
  /**
   * Offset and bank of main(), written into the header; MainBank is found by matching MainFile,
   * MainOffs by matching MainClassName.
   */
  static int MainBank = 0;

  /**
   * Offset of the exception table, which calcOffsets places directly after the classes offsets
   * table.
   */
  static int excepListOffs = 0;

  /**
   * Offsets and bank numbers of the core classes, recorded by calcOffsets and written into the
   * application header so they can be found without a lookup.
   */
  static int ObjectOffs = 0;
  static int ObjectBank = 0;
  static int ThreadOffs = 0;
  static int ThreadBank = 0;
  static int CloneableOffs = 0;
  static int CloneableBank = 0;
  static int SerializableOffs = 0;
  static int SerializableBank = 0;
  static int StringOffs = 0;
  static int StringBank = 0;

  //java.lang.String field offsets
  static int String_value = 0;
  /**
   * Offsets of java/lang/String's value, count and offset fields, recorded by calcOffsets when it
   * lays out that class.
   */
  static int String_count = 0;
  static int String_offset = 0;

/**
 * Kept as a long so an address near the top of the int range can be compared without going
 * negative; getBaseAddr masks BaseAddr to unsigned before comparing.
 */
final static long LINEAR_16M_LIMIT = 0xC0000000L; //Linear 16MB limit address
final static int LINEAR_64K_LIMIT = 65536;

/**
 * Return codes of readClass; callers only test for LOAD_FAIL, so ALREADY_LOADED is handled the
 * same as LOADED.
 */
final static int LOADED = 0; //Successfuly loaded
final static int LOAD_FAIL = 1; //Cannot load class
final static int ALREADY_LOADED = 2; //Class already loaded

//--> Random Access stream constants
final static int APPID_SIZE = 12;
final static int APPDESC_SIZE = 32;

/**
 * Memory model codes returned by getMemoryModel; they also select the sizes an
 * OutputFileDefinition uses.
 */
final static int LINEAR_64K = 1;
final static int BANKED_64K = 2;
final static int LINEAR_16M = 3;

/**
 * Chunk size used when reading the binary back to compute the checksum.
 */
final static int BUF_SIZE = 8192; //Buffer's size for checksum
final static int MAGIC = 0xCAFEBABE;
/**
 * Packs three version fields into one int: (1 << 8) | (3 << 4) | 3 = 256 + 48 + 3 = 0x133, written
 * as apph_ver and as ClVer in the debug file.
 */
final static int VERSION = (1 << 8) | (3 << 4) | 3; //Version 1.3.3
//<-- Random Access stream constants

final static String DateString = "25-Apr-2006";
/**
 * Three banner lines printed at the top of both the text and HTML map files.
 */
static String Banner_L1 = "simpleRTJ Java class file linker, ver: " + getVersionNo() + " (" +
                          DateString + ")";
static String Banner_L2 = "Copyright (c) 2000-2014 Example Author, All Rights Reserved.";
static String Banner_L3 = "This software is licensed to Sample Customer, Ltd";

/**
 * Class path and separators come from system properties in main, with "/" and ":" as fallbacks,
 * and are used by the control-file and template searches.
 */
static String classPath = null;
static String fSep = null;
static String pSep = null;

/////////////////////
// main() method //
/////////////////////

public static void main(String[] args) {
   // errMsg is reused for both failure paths when opening the application control file, so both
   // report the same text.
   String errMsg = null;
   // Start time for the elapsed-time line printed when the link succeeds.
   long startedAt = System.currentTimeMillis();

   // Kept so writeListFile can read the -l value later by index.
   appArgs = args;
   ClassFile cf;

   classPath = System.getProperty("java.class.path");
   fSep = System.getProperty("file.separator");
   pSep = System.getProperty("path.separator");
   
   // Fallbacks keep the path splitting in openLinkerCF and openCLInputFile working when a property
   // is missing.
   if (fSep == null) fSep = "/";
   if (pSep == null) pSep = ":";
   if (classPath == null) classPath = "";
   
   // Options are case-insensitive; an option that takes a value consumes the next argument through
   // ++i, only the first -f is kept, and unrecognized arguments are passed over.
   if (args.length > 0) {
      for (int i=0; i < args.length; i++) {

         // Stores the position of the value that follows -l, not the value; writeListFile reads
         // appArgs at that position.
         if (args[i].equalsIgnoreCase("-l"))
            ListIndex = ++i;
         else
            if (args[i].equalsIgnoreCase("-f") && MainFile == null)
               MainFile = args[++i];
              else
               if (args[i].equalsIgnoreCase("-d"))
                  CreateDebug = true;
                 else
                    if (args[i].equalsIgnoreCase("-c")) {
                       // Replaces the linker control file name before openLinkerControlFile
                       // searches for it.
                       CLASS_LINKER_CONTROL_FILE = args[++i];

                       System.out.println("Using .control file: " +
                                          CLASS_LINKER_CONTROL_FILE);
                    }
      }
   }

   // Without -f there is nothing to link, so usage is printed and the process exits with status 1.
   if (args.length < 1 || MainFile == null) {
      System.out.println("\nUsage: ClassLinker [-d] [-l <src1;src2;...>] -f <mainclass>");
      System.out.println("Where:");
      System.out.println("  -d - generate debug project file");
      System.out.println("  -l <src1;src2;...> - generate list file(s)");
      System.out.println("  -f <mainclass> - java class file containing the main() method");
      System.exit(1);
   }

   // Empty unless LinkClassPath is set; ClassPath is built from it, so class files are only found
   // where it points.
   String LinkClassPath = new String("");
   errMsg = "\nError: Unable to open/process control file \"" + MainFile + ".control\"\n";

   // A thrown exception and a ControlFile that reports !isOk both end in the same message and exit
   // status 1.
   try {
      AppControlFile = new ControlFile(MainFile, null);
   }
   catch (Exception e) {
      printStack(e);
      System.out.println(errMsg);
      System.exit(1);
   }

   if (AppControlFile == null || !AppControlFile.isOk()) {
      System.out.println(errMsg);
      System.exit(1);
   }

   // Needs AppControlFile open, because its LinkClassPath is searched before java.class.path; it
   // also fills SysExcepCount used below.
   if (!openLinkerControlFile()) System.exit(1);

   //Check for optional parameters
   if (AppControlFile.hasParam("ByteOrdering", "LSB") != -1)
      byteOrder = LSB;
   else
      if (AppControlFile.hasParam("ByteOrdering", "LSW") != -1)
         byteOrder = LSW;

   // The ByteOrdering test just above checks LSB first, so when both LSB and LSW appear, LSB wins.
   if (AppControlFile.hasParam("QuietMode", "Y") != -1)
      QuietMode = true;

   // The control file can only turn debug output on; a -d already given stays in force.
   if (!CreateDebug)
     if (AppControlFile.hasParam("DebugFile", "Y") != -1)
       CreateDebug = true;

   // Overrides the empty default when the application control file defines LinkClassPath.
   if (AppControlFile.hasParam("LinkClassPath") != -1)
      LinkClassPath = AppControlFile.getParam("LinkClassPath");

   //Do the processing
   if (!QuietMode) System.out.println("Class Linker:\n");

   //Check Base Address
   try { getBaseAddr(); }
   catch (Exception e) { System.out.println(e.getMessage()); System.exit(1); }

   // getBaseAddr has already run, which matters because getBankAddr rejects a BaseAddr that falls
   // inside the bank window; bank settings are read only for BANKED_64K.
   if (getMemoryModel() == BANKED_64K) {
      //Check if Bank Address is enabled

      try { getBankAddr(); }
      catch (Exception e) {
         System.out.println(e.getMessage());
         System.exit(1);
      }
   }

   // Any failure building the class path is fatal, since no class could be read without it.
   try { Path = new ClassPath(LinkClassPath); }
   catch (Exception e) {
      printStack(e);
      System.out.println("\nError: Unable to process classpath \"" +
                         LinkClassPath + "\"");
      System.exit(1);
   }

   // Settings are printed only after BaseAddr and the bank values are parsed, so showSettings
   // shows the final numbers.
   if (!QuietMode) {
      System.out.println("");
      showSettings();

      // The five initial reads load Object, Thread, Cloneable, Serializable and then MainFile;
      // each also queues that class's <clinit>, so ReqItems already holds entries before main() is
      // added.
      System.out.print("Adding classes ");
   }

   //First get some required core classes
   if (
     readClass("java/lang/Object") == LOAD_FAIL ||
     readClass("java/lang/Thread") == LOAD_FAIL ||
     readClass("java/lang/Cloneable") == LOAD_FAIL ||
     readClass("java/io/Serializable") == LOAD_FAIL ||
     readClass(MainFile) == LOAD_FAIL
   )
      System.exit(1);

   //Check if main class has 'static void main()' method
   cf = (ClassFile) Classes.lastElement();
   // LINEAR_16M expects main(String[]) and the other models expect main(); the class examined is
   // the last one appended, which is MainFile's when readClass has just loaded it.
   int mainIdx = (getMemoryModel() == LINEAR_16M) ?
                    cf.findMethod("main", "([Ljava/lang/String;)V") :
                       cf.findMethod("main", "()V");

   // The method must both exist and carry ACC_STATIC; otherwise the error names the signature
   // expected for the current model.
   if (mainIdx < 0 || (cf.Method(mainIdx).accessFlags & ClassFile.ACC_STATIC) == 0) {
      System.out.print("\nError: File \"" + Path.ClassName +
                         "\"" + " must contain 'static void ");
      if (getMemoryModel() == LINEAR_16M)
         System.out.print("main(String[] args)");
      else
         System.out.print("main()");
      System.out.println("' method\n");
      System.exit(1);
   }

   // Saved for calcOffsets, which records the main() offset by comparing class names with this
   // value.
   MainClassName = cf.className();

   //The main method is the first required item
   if (getMemoryModel() == LINEAR_16M)
      addReqItem("main", "([Ljava/lang/String;)V", cf);
   else
      addReqItem("main", "()V", cf);

   // Reports an empty queue as a fatal error before any loading starts.
   if (ReqItems.size() == 0) {
      System.out.println("\nError: Unable to start class loading process.");
      System.out.println("         No classes found to process.\n");
      System.exit(1);
   }

   // done is shared by every exception class below, so one class missing either constructor makes
   // the link exit after the loop.
   boolean done = true;

   //Add required methods for system exceptions
   for (int ext=1; ext <= SysExcepCount; ext++) {

      // Exception classes come from the linker control file keys "1" to "SysExcepCount", read in
      // that order.
      if (readClass(LinkerControlFile.getParam(Integer.toString(ext))) == LOAD_FAIL) {
         System.exit(1);
      }

      // Takes the last entry of Classes, which is the exception class when readClass has just
      // appended it.
      cf = (ClassFile) Classes.lastElement();
      boolean pf = false;

      // Each system exception class must declare both a no-argument constructor and a String
      // constructor.
      if (cf.findMethod("<init>", "()V") == -1) {
         done = false;
         if (!pf) {
            pf = true;
            System.out.println("Error: Required class '" + cf.className() + "' doesn't contain constructor:");
         }
         System.out.println("        'void " + cf.pureClassName() + "()'");
      }

      if (cf.findMethod("<init>", "(Ljava/lang/String;)V") == -1) {
         done = false;
         if (!pf) System.out.println("Error: Required class '" + cf.className() + "' doesn't contain constructor:");
         System.out.println("        'void " + cf.pureClassName() + "(String)'");
      }

      // Both constructors are queued only while no class so far has failed the check.
      if (done) {
         addReqItem("<init>", "()V", cf);
         addReqItem("<init>", "(Ljava/lang/String;)V", cf);
      }
   }

   // Every missing constructor has been reported by now, so all problems show in one run before
   // exiting.
   if (!done) System.exit(1);

   // IsOk becomes true only when every phase below succeeds; writeFormattedFile and writeDebugFile
   // return nothing, so their problems print but do not fail the link.
   boolean IsOk = false; //Processing good so far

   // First pass from main() and the queued <clinit> and constructor methods, marking what they
   // reference and reading more classes.
   if (loadReqItems()) { //Load the required classes/methods recursively

      if (checkInheritance()) { //Now do inheritance checking

         // The class count is printed after inheritance and Runnable handling because both can
         // read further classes.
         if (markRunnableClasses()) { //Mark runnable classes

            if (!QuietMode) System.out.println(" " + Classes.size());

            // Pool indexes, bytecode symbol updates and native method numbers are resolved before
            // hash codes and offsets.
            if (resolveSymbols()) { //Resolve constants in method's opcodes

              if (setHashcodes()) {

                 // writeBinaryFile computes all offsets through calcOffsets and sets each method's
                 // written flag, so the map, list and debug outputs after it depend on it.
                 if (writeBinaryFile()) { //Write binary output file

                    // Reads back the .bin files just written, so it must follow writeBinaryFile.
                    writeFormattedFile(); //Write Motorola/Intel formatted output

                    if (writeMapFile()) { //Write memory map file

                        if (writeListFile()) { //Write list file(s)

                           // Debug output is optional and failures inside it only print a stack
                           // trace.
                           writeDebugFile();

                           IsOk = true;

                           if (!QuietMode) {
                              // Elapsed milliseconds split into seconds and a zero-padded
                              // fraction: 2005 ms gives sec 2 and msec 5, printed as "2.005".
                              long elapsed = System.currentTimeMillis() - startedAt;
                              int sec = (int) (elapsed / 1000);
                              int msec = (int) (elapsed % 1000);

                              System.out.println("\nLink complete in " + sec +
                                                 "." + Convert.Int2Str(msec,3,'0') +
                                                 " seconds.\n");
                           }

                        }

                    }

                 }

              }

            }

         }

      }

   }

   // Any failing phase exits with status 1; success returns from main normally.
   if (!IsOk) System.exit(1);
}

//////////////
// Methods //
//////////////

static int getHash(Vector v, String str) {
// Returns the 1-based position of str in v, appending it when absent, so equal strings share a
// code and 0 is never returned; for v = ["a","b"], "b" gives 2 and "c" is appended and gives 3.
int ret = 0;

   for (int i=0; i < v.size(); i++)
       if (((String) v.elementAt(i)).equals(str)) {
          ret = i + 1;
          break;
       }

   if (ret == 0) { v.addElement(str); ret = v.size(); }
   return (ret);
}

/**
 * Numbers two things with getHash: first every required STRING constant across all classes by its
 * text, then every required method by signature plus name; v is cleared between the passes so both
 * numberings start at 1.
 */
static boolean setHashcodes() {
int i, j;
ClassFile cf;
ConstantPoolInfo ci;
MethodInfo mi;
Vector v = new Vector();

   for (i=0; i < Classes.size(); i++) {
       Vector v2 = ((ClassFile) Classes.elementAt(i)).getPool();

       for (j=0; j < v2.size(); j++) {
           ci = (ConstantPoolInfo) v2.elementAt(j);

           if (ci != null) {
              if (ci.required) {
                 if (ci.type == ConstantPoolInfo.STRING) {
                    // Keyed on the string's text, so the same literal used in different classes
                    // gets the same code.
                    int hash = getHash(v, ci.arg1.strValue);

                    // Caps unique strings at 0xFF00 (65280); the code is then stored in a short,
                    // where values above 32767 keep their 16 bits but read as negative.
                    if (hash > 0xFF00) {
                       System.out.println("Error: Number of unique constant strings has exceeded 65280 items");
                       return (false);
                    }

                    // Only required STRING entries get a hashcode; other pool entries keep
                    // whatever they had.
                    ci.hashcode = (short) hash;
                 }
              }
           }
       }
   }

   // Clears the string table so method codes restart at 1 instead of continuing after the strings.
   v.clear();

   for (i=0; i < Classes.size(); i++) {
       cf = (ClassFile) Classes.elementAt(i);
       for (j=0; j < cf.methodsSize(); j++) {
           mi = cf.Method(j);
           if (mi.required) {
              // The key is the signature followed by the name, for example "()V" + "run" =
              // "()Vrun", so every class's run()V shares one code.
              int hash = getHash(v, mi.signature.strValue + mi.name.strValue);

              // Method codes may use the full 16-bit range up to 0xFFFF (65535), one more than the
              // 0xFF00 string limit.
              if (hash > 0xFFFF) {
                 System.out.println("Error: Number of unique method names has exceeded 65535 items");
                 return (false);
              }

              mi.hashcode = (short) hash;
           }
       }
   }

   return (true);
}

/**
 * Builds the dotted version string from the same three numbers packed into VERSION.
 */
static String getVersionNo() { //Returns current version
StringBuffer tmp = new StringBuffer();

   tmp.append(1); tmp.append('.'); tmp.append(3); tmp.append('.');
   tmp.append(3);
   return (tmp.toString());
}

/**
 * Tries each pSep-separated entry of classPath in order and returns a reader on fileName from the
 * first one that has it, or null when none does.
 */
static LineNumberReader openCLInputFile(String classPath, String fileName) {
LineNumberReader lr = null;
StringTokenizer st = new StringTokenizer(classPath,pSep);

   while (st.hasMoreTokens() && lr == null) {
         StringBuffer s = new StringBuffer(st.nextToken());

      try {
         // Entries containing ".zip" or ".jar" anywhere in the name are opened as archives and
         // fileName is looked up as an entry name.
         if (s.toString().indexOf(".zip") != -1 ||
             s.toString().indexOf(".jar") != -1) { //We're dealing with zip/jar file

            // The archive stays open while the returned reader is in use; it is closed here only
            // when the entry is missing.
            ZipFile zf = new ZipFile(s.toString());

            ZipEntry ze = zf.getEntry(fileName);

            if (ze != null)
               lr = new LineNumberReader(new InputStreamReader(zf.getInputStream(ze)));
            else
               zf.close();
         }
         else {
            // Directory entries get a separator appended when missing, so "lib" and "lib/" both
            // yield "lib/" + fileName.
            if (s.charAt(s.length() - 1) != fSep.charAt(0))
               s.append(fSep.charAt(0));

            s.append(fileName);
            lr = new LineNumberReader(new FileReader(s.toString()));
         }
      }
      catch (Exception ex) {
         // Any failure, such as a missing file or unreadable archive, just moves on to the next
         // entry.
         continue;
      }
   }

   return lr;
}

/**
 * Same entry walk as openCLInputFile, but creates a ControlFile for CLASS_LINKER_CONTROL_FILE and
 * returns true at the first entry whose file reports isOk; archives are passed as the third
 * ControlFile argument, directories as a full path.
 */
static boolean openLinkerCF(String classPath) { //Helper
StringTokenizer st = new StringTokenizer(classPath,pSep);

   while (st.hasMoreTokens()) {
      StringBuffer s = new StringBuffer(st.nextToken());

      try {
         if (s.toString().indexOf(".zip") != -1 ||
             s.toString().indexOf(".jar") != -1) { //We're dealing with zip/jar file

            // For archives the plain control file name is passed along with the archive path.
            LinkerControlFile = new ControlFile(CLASS_LINKER_CONTROL_FILE,false,s.toString());
         }
         else {
            if (s.charAt(s.length() - 1) != fSep.charAt(0))
               s.append(fSep.charAt(0));

            LinkerControlFile =
               new ControlFile(s.toString() + CLASS_LINKER_CONTROL_FILE,false,null);
         }
      }
      catch (Exception ex) {
         continue;
      }

      // A ControlFile that was created but is not usable leads to the next entry instead of
      // success.
      if (LinkerControlFile != null && LinkerControlFile.isOk()) {
         return true;
      }
   }

   return false;
}

/**
 * Opens the linker control file and checks it has at least one exception class and a
 * SysNativePackages key; each failure prints its own message and returns false.
 */
static boolean openLinkerControlFile() { //Opens ClassLinker control file
String errMsg = "\nError: Unable to open/process ClassLinker.control file.\n" +
                  "       Make sure that CLASSPATH or LinkClassPath point to its location.";
int i;

   // The application's LinkClassPath is searched first and java.class.path second.
   if (!openLinkerCF(AppControlFile.getParam("LinkClassPath")))
     if (!openLinkerCF(ClassLinker.classPath)) {
       System.out.println(errMsg);
       return false;
     }

   //Get exceptions count
   i=1;
   // Counts consecutive keys starting at "1" and stops at the first missing one: with keys "1",
   // "2" and "4" the count is 2.
   while (LinkerControlFile.hasParam(Integer.toString(i++)) != -1)
     SysExcepCount++;

   // At least one system exception class is required.
   if (SysExcepCount == 0) {
     System.out.println("\nError: No exceptions found in ClassLinker.control file.\n");
     return false;
   }

   // SysNativePackages must be present even for applications without native methods.
   if (LinkerControlFile.hasParam("SysNativePackages") == -1) {
     System.out.println("\nError: Missing 'SysNativePackages' section in ClassLinker.control file.\n");
     return false;
   }

   return (true);
}

/**
 * For each class, walks it and its superclasses looking for a directly listed java/lang/Runnable;
 * the first hit marks the starting class runnable and queues its run()V, then loadReqItems loads
 * those methods and whatever they reference.
 */
static boolean markRunnableClasses() {
//Mark runnable classes (java.lang.Runnable interface and its inheritance tree)
ClassFile cf, s;
ConstantPoolInfo ci;

   // Emptied so loadReqItems, which starts at index 0, only processes the run() methods queued
   // here.
   ReqItems.removeAllElements();

   for (int i=0; i < Classes.size(); i++) {

      cf = (ClassFile) Classes.elementAt(i);
      s = cf;

      // The walk follows superClass through findClass, so it only climbs through classes already
      // in Classes; checkInheritance runs first and loads missing superclasses.
      while (s != null) {

         for (int j=0; j < s.interfacesSize(); j++) {

            ci = s.Interface(j);

            // Only interfaces listed directly on the class or one of its superclasses are
            // compared; interfaces extended by those interfaces are not walked here.
            if (ci.arg1.strValue.compareTo("java/lang/Runnable") == 0) {
               cf.isRunnable = true;
               addReqItem("run","()V", cf);
               break;
            }

         }

         // The inner break only leaves the interface loop, so this check ends the superclass walk
         // once the class is marked.
         if (cf.isRunnable) break;
         // A class with no superclass entry, or whose superclass is not in Classes, ends the walk.
         if (s.superClass == null || s.superClass.arg1 == null) s = null;
         else s = findClass(s.superClass.arg1.strValue);
      }

   }

   // The result of loading the queued run() methods becomes this phase's result.
   return (loadReqItems());
}

/**
 * Repeats rounds until one queues nothing; a failed load or loadReqItems ends the loop with false.
 */
static boolean checkInheritance() {
 //Adds to ReqItems the methods of each class that override methods
 //of its superclasses or of its interfaces, and loads them.
 //Missing superclasses and interfaces are added to the Classes Vector.

 boolean ret = true;

 // Each round clears ReqItems, queues the not-yet-required methods of every class that also appear
 // in a superclass or interface, and loads them; loading marks them required and may read new
 // classes, which the next round then covers.
 do {
   ReqItems.removeAllElements();

   // Classes.size() is read on every iteration, so superclasses appended by readClass during this
   // loop are visited in the same round.
   for (int i=0; i < Classes.size(); i++) {
      ClassFile cf = (ClassFile) Classes.elementAt(i);
      ClassFile q = null;
      ConstantPoolInfo s = cf.superClass;

      while (s != null && s.arg1 != null) {

         q = findClass(s.arg1.strValue); //Check if we already have that class processed

         if (q == null) {

            // A superclass not yet loaded is read on demand; failing to read it ends the whole
            // check.
            if (readClass(s.arg1.strValue) == LOAD_FAIL) {
               ret = false;
               break;
            }

            q = findClass(s.arg1.strValue);

            if (q == null) {
               ret = false;
               break;
            }
         }

         // Only methods not yet required are queued, which is what lets the rounds stop: if B
         // extends A and both declare toString()V, B.toString is queued as a METHODREF of B once
         // and is required after loading.
         for (int j=0; j < cf.methodsSize(); j++) {
            MethodInfo m = cf.Method(j);

            if (!m.required && q.findMethod(m.name.strValue,m.signature.strValue) != -1)
               ReqItems.addElement(new ReqList(m.name.strValue, m.signature.strValue, cf.className(), ConstantPoolInfo.METHODREF));

         }

         // Moves up one level; the walk ends when a class has no superClass entry or its arg1 is
         // null.
         s = q.superClass;
      }

      if (!ret) break;

      // ACC_ARRAY_TYPE is the array-class flag that readClass sets on its stubs.
      if ((cf.accessFlags & (ClassFile.ACC_INTERFACE | ClassFile.ACC_ARRAY_TYPE)) <= 0) { //Skip interfaces and array classes, check application interfaces
         for (int j=0; j < cf.interfacesSize(); j++) {
            if (!checkIfaceInheritance(cf, cf.Interface(j))) {
               ret = false;
               break;
            }
         }

         if (!ret) break;
      }

   }

   if (!ret) break;

   // No new overrides found means every required method's overrides are already loaded, so the
   // loop ends.
   if (ReqItems.size() == 0) break;
   else if (!loadReqItems()) {
     ret = false;
     break;
   }

 } while (true);

 return (ret);
}

/**
 * Queues each not-yet-required method of appl_cf that has the same name and signature in iface,
 * then recurses into iface's own interfaces; it returns false only when iface itself cannot be
 * loaded, and the recursive calls' results are not checked.
 */
static boolean checkIfaceInheritance(ClassFile appl_cf, ConstantPoolInfo iface) {

    if (iface != null && iface.arg1 != null) {
       ClassFile c = findClass(iface.arg1.strValue);

       // An interface that is not loaded yet is loaded here, then compared like the others.
       if (c == null) {
          if (readClass(iface.arg1.strValue) == LOAD_FAIL) return (false);
          c = findClass(iface.arg1.strValue);
          if (c == null) return (false);
       }

       // Methods are matched against the interface by exact name and signature, and queued under
       // appl_cf's class name so the implementation, not the interface method, is loaded.
       for (int i=0; i < appl_cf.methodsSize(); i++) {

           MethodInfo m = appl_cf.Method(i);

           if (!m.required && c.findMethod(m.name.strValue,m.signature.strValue) != -1) //Add it to pool (not loaded yet)
              ReqItems.addElement(new ReqList(m.name.strValue,m.signature.strValue,appl_cf.className(), ConstantPoolInfo.METHODREF));
       }

       // Superinterfaces are compared against the same appl_cf, so methods from interfaces several
       // levels up are queued too.
       for (int i=0; i < c.interfacesSize(); i++) //Check inheritance
           checkIfaceInheritance(appl_cf, c.Interface(i));

       return (true);
    }

    return (true);
}

/**
 * Runs after inheritance and Runnable handling, so every class and required member is already
 * known when pool indexes and native numbers are assigned.
 */
static boolean resolveSymbols() {
//This method resolves all references in opcodes of the loaded
//instance classes.
 if (!QuietMode) System.out.println("Resolving symbolic references...");

  // ClassFile.StatLoc is static and shared by all classes, so it is zeroed before the
  // setPoolIndexes loop walks Classes in order.
  ClassFile.StatLoc = 0;

 for (int i=0; i < Classes.size(); i++) {
     ClassFile cf = (ClassFile) Classes.elementAt(i);
     // The argument is the size of inherited instance fields only, total minus own: own 4, parent
     // 6 and grandparent 2 give 12 - 4 = 8.
     cf.setPoolIndexes(instanceFieldsSize(cf) - cf.instanceFieldsSize());
 }

 // Bytecodes are updated after every class has its pool indexes; native methods are numbered last
 // and their failure fails the link.
 updateBytecodes(); //Resolve symbols in opcodes

 //Resolve native methods & write the native lookup file
 if (!processNativeMethods()) return false;

 return true;
}

/**
 * Re-reads the parameter on every call and compares case-insensitively; any other value, including
 * an empty one, means LINEAR_64K.
 */
static int getMemoryModel() { //Get memory model based on the "MemoryModel" member
String mm = AppControlFile.getParam("MemoryModel");

   if (mm.equalsIgnoreCase("BANKED_64K"))
      return (BANKED_64K);

   if (mm.equalsIgnoreCase("LINEAR_16M"))
      return (LINEAR_16M);

   return (LINEAR_64K); //-> Default memory model
}

/**
 * Best fit: returns the largest class whose classSize fits in size and removes it from v, or null
 * when none fits; with sizes 300, 700 and 500 and size 600 it returns 500.
 */
static ClassFile findClassOfSize(int size, Vector v) {
//Find the largest class that still fits into the
//specified 'size'
ClassFile cf = null;

   for (int i=0; i < v.size(); i++) {
       ClassFile tmp = (ClassFile) v.elementAt(i);

       if (cf == null) {
          if (tmp.classSize <= size) cf = tmp;
       }
       else {
          // The strict > keeps the earlier class when two have equal size.
          if (tmp.classSize > cf.classSize && tmp.classSize <= size)
             cf = tmp;
       }

   }

   if (cf != null) v.removeElement(cf);
   return (cf);
}

/**
 * First pass estimates classSize for every class from the OutputFileDefinition sizes in the same
 * order calcOffsets lays them out; for BANKED_64K a second pass then packs the classes into banks
 * and reorders Classes by bank.
 */
static boolean calcClassSizes(OutputFileDefinition ofd) throws Exception {
ClassFile cf;
int i, j;
boolean IsOk = true;

   for (i=0; i < Classes.size(); i++) {
       cf = (ClassFile) Classes.elementAt(i);

       //Calculate instance class size
       //-----------------------------
       int size = 0;

       //Check for Array class
       if (cf.className().charAt(0) == '[') {
          // Array stubs have a fixed size and no pool, methods or fields.
          size = ofd.arrClassSize();
       }
       else {
          // Class header, then one cls_pool slot per counted pool entry, then a hash plus
          // method-offset pair per counted method.
          size += ofd.classSize();

          //Calculate constant pool size
          size += cf.countPool() * ofd.size("cls_pool");

          //Calculate methods hash table
          int mcnt = cf.countMethods();
          // No hash table space is reserved when the class has no counted methods.
          if (mcnt > 0)
             size += mcnt * (ofd.size("cls_hash") + ofd.size("cls_meth"));

          //Calculate size of required pool items (strings, doubles, longs, ...)
          for (j=0; j < cf.poolSize(); j++)
              if (cf.Pool(j).required) {
                 // Only positive sizes are added, so pool entries that carry no data of their own
                 // take no space.
                 int pi_size = cf.Pool(j).getSize(ofd);
                 if (pi_size > 0) size += pi_size;
              }

          //Calculate instance fields size
          for (j=0; j < cf.fieldsSize(); j++) {
              FieldInfo fi = cf.Field(j);
              if (fi.required) size += fi.getSize(ofd);
          }

          // In LINEAR_16M the running size is rounded up to 4: 13 has 13 & 3 = 1, so 3 is added to
          // give 16.
          if (getMemoryModel() == LINEAR_16M)
             if ((size & 0x3) > 0) size += (4 - (size & 0x3));

          //Methods structure size
          for (j=0; j < cf.methodsSize(); j++)
              if (cf.Method(j).required)
                 size += (2 + //Bytecodes start padding
                             ofd.methodHdrPad()
                         ) + cf.Method(j).getSize(ofd);

          if (getMemoryModel() == LINEAR_16M)
             if ((size & 0x3) > 0) size += (4 - (size & 0x3));

          //Calculate interfaces structure size
          if (cf.interfacesSize() > 0) {
             // The interfaces table is a count field plus one cls_iface slot per interface, and is
             // left out entirely when there are none.
             size += ofd.size("cls_iface_count") + cf.interfacesSize() *
                     ofd.size("cls_iface");
          }

       }

       //Update class size
       cf.classSize = size;

       // Array classes are not checked against the bank window, less the 2-byte bank ID.
       if (cf.className().charAt(0) != '[' && getMemoryModel() == BANKED_64K && cf.classSize > BankSize - 2) {
          // The bank-size error is only recorded here so every oversized class is reported before
          // failing.
          IsOk = false;
          System.out.println("Error: Size of " + cf.getClassName() +
                             " (0x" + Convert.Int2HexStr(size,4) +
                             ") is greater than the bank window.");
       }

   }

   // Packs classes into banks by repeatedly taking the best fit for the space left: with 2046
   // usable bytes and classes of 1500, 900 and 600, bank 0 gets 1500 and bank 1 gets 900 then 600.
   if (IsOk && getMemoryModel() == BANKED_64K) { //Need to divide classes into banks
      Vector v = new Vector();
      int bankCount = 0;
      int bankSize = BankSize - 2; //Bank ID takes the first 2 bytes

      while (Classes.size() > 0) {

        // Removing each chosen class from Classes is what ends the loop once all are placed.
        cf = findClassOfSize(bankSize, Classes);

        // A fresh bank always accepts at least one class, because every non-array class was
        // checked against BankSize - 2 above.
        if (cf == null) { //Continue with next bank
            bankCount++;
            bankSize = BankSize - 2;
        }
        else {
           cf.bankNo = bankCount;
           bankSize -= cf.classSize;
           v.addElement(cf);
        }

      }

      // Classes now holds classes grouped by bank, so class indexes and the order of the classes
      // table follow bank order from here on.
      Classes = v;
   }

   return (IsOk);
}

/**
 * Assigns every class, pool item, field and method its offset in one walk over Classes, recording
 * core class offsets and main() for the header and recomputing classSize from the real advance; a
 * second walk then resolves superclass and array element offsets.
 */
static boolean calcOffsets(OutputFileDefinition ofd) throws Exception {
// This method should be always called after readClass() methods
// because it's sensitive to the internal offsets used in pool
// entries as well as in ClassFile() objects.

int i, j;
ClassFile cf, q;

   //Calculate class sizes / divide them into banks
   if (!calcClassSizes(ofd)) return (false);

   //Calculate 'classes' table offsets
   //---------------------------------
   //Get Application header length
   int offs = ofd.appSize();
   //Size of the 'classes' table
   offs += Classes.size() * ofd.size("app_cls_offs");

   // The exception table follows the classes table: a count plus one class offset per system
   // exception.
   excepListOffs = offs;
   if (SysExcepCount > 0) {
      //'Exception' table size
      offs += ofd.size("app_excep_count") + SysExcepCount * ofd.size("app_cls_offs");
   }

   // Starting at -1 makes the first class start a new bank in BANKED_64K mode.
   int bankNo = -1;

   for (i=0; i < Classes.size(); i++) {
       cf = (ClassFile) Classes.elementAt(i);

       //Check if a new bank starts here
       if (getMemoryModel() == BANKED_64K)
          if (cf.bankNo != bankNo) {
             bankNo = cf.bankNo;
             // Offsets inside a bank count from the start of that bank's file, after its 2-byte
             // ID; the header and tables live in the base file.
             offs = 2; //Skip bank ID (starting at offset 2)
          }

       //Update class offset(s)
       cf.Offset = offs;

       if (cf.className().charAt(0) == '[') { //Process Array Class
          offs += ofd.arrClassSize();
          // Array class size comes from the real advance, which equals arrClassSize().
          cf.classSize = offs - cf.Offset;
       }
       else { //Process regular class
          boolean check_St = false;

          // Core classes are matched by exact name and their offset and bank are saved for the
          // application header.
          if (cf.className().compareTo("java/lang/String") == 0) { //Update String Info
             StringOffs = cf.Offset;
             check_St = true;
             StringBank = cf.bankNo;
          }

          if (cf.className().compareTo("java/lang/Object") == 0) {
             ObjectOffs = cf.Offset;
             ObjectBank = cf.bankNo;
          }

          if (cf.className().compareTo("java/lang/Thread") == 0) {
             ThreadOffs = cf.Offset;
             ThreadBank = cf.bankNo;
          }

          if (cf.className().compareTo("java/lang/Cloneable") == 0) {
             CloneableOffs = cf.Offset;
             CloneableBank = cf.bankNo;
          }

          if (cf.className().compareTo("java/io/Serializable") == 0) {
             SerializableOffs = cf.Offset;
             SerializableBank = cf.bankNo;
          }

          // MainBank uses MainFile, while MainOffs further down uses MainClassName.
          if (cf.className().compareTo(MainFile) == 0)
             MainBank = cf.bankNo;

          offs += ofd.classSize();

          //Get constant pool size
          int poolSize = cf.countPool();

          offs += poolSize * ofd.size("cls_pool");

          //Save methods offsets table position
          int mcnt = cf.countMethods();

          if (mcnt > 0) {
             // The method hash table follows the pool offset table; 0 is stored when there are no
             // methods.
             cf.methTableOffset = offs; //Offset of the methods' hash table

             offs += mcnt * (ofd.size("cls_hash") + ofd.size("cls_meth"));
          }
          else cf.methTableOffset = 0;

          //Update Constant Pool Gaps
          for (j=0; j < cf.poolSize(); j++) {
              if (cf.Pool(j).required) {
                 // Each required pool item is given the address of its data; items with no data
                 // size do not move offs.
                 cf.Pool(j).setConstOffset(offs);
                 int pi_size = cf.Pool(j).getSize(ofd);
                 if (pi_size > 0) offs += pi_size;
              }
          }

          //Update Fields' offset table
          cf.fieldTableOffset = offs;

          for (j=0; j < cf.fieldsSize(); j++) {
              FieldInfo f = cf.Field(j);
              if (f.required) {
                 // Field offsets are absolute positions in the image or bank; for java/lang/String
                 // the value, count and offset fields are also saved for the header.
                 f.Offset = offs;
                 offs += f.getSize(ofd);

                 if (check_St) { //Check if processing java/lang/String's field
                    if (f.name.strValue.compareTo("value") == 0) String_value = f.Offset;
                    else
                       if (f.name.strValue.compareTo("count") == 0) String_count = f.Offset;
                       else
                          if (f.name.strValue.compareTo("offset") == 0) String_offset = f.Offset;
                 }
              }
          }

          // LINEAR_16M aligns the method area to a multiple of 4, matching the padding
          // writeBinaryFile emits.
          if (getMemoryModel() == LINEAR_16M)
             if ((offs & 0x03) > 0) offs += (4 - (offs & 0x03));

          //Methods structure size
          for (j=0; j < cf.methodsSize(); j++) {
              if (cf.Method(j).required) {
                 //Calculate padding for method's header
                 int pad = offs & 0x03;
                 if (pad > 0) pad = 4 - pad;
                 int hpad;

                 if (pad >= ofd.methodHdrPad()) hpad = pad - ofd.methodHdrPad();
                 else hpad = pad + ofd.methodHdrPad();

                 offs += hpad;

                 //Update method's bytecodes offset
                 cf.Method(j).padCount = hpad; //For writeBinaryFile()
                 // Offset marks the method header and bcStart the first bytecode; main() is
                 // matched only by class and method name, not signature.
                 cf.Method(j).Offset = offs;
                 cf.Method(j).bcStart = offs + ofd.methodHdrSize(); //Bytecodes start on word aligned position

                 //Check if it's 'main()' method of the main class
                 if (cf.className().compareTo(MainClassName) == 0 && cf.Method(j).methodName().compareTo("main") == 0)
                    MainOffs = cf.Method(j).Offset;

                 // <clinit> is recorded for every class, run()V only for classes marked runnable,
                 // both by exact name.
                 if (cf.Method(j).name.strValue.compareTo("<clinit>") == 0) cf.clinitOffs = cf.Method(j).Offset;
                 else
                    if (cf.isRunnable) {
                       if (cf.Method(j).name.strValue.compareTo("run") == 0 &&
                           cf.Method(j).signature.strValue.compareTo("()V") == 0)
                           cf.runOffs = cf.Method(j).Offset;
                    }

                 offs += cf.Method(j).getSize(ofd);
              }
          }

          if (getMemoryModel() == LINEAR_16M)
             if ((offs & 0x03) > 0) offs += (4 - (offs & 0x03));

          // Interfaces table placement mirrors the size calculation in calcClassSizes.
          if (cf.interfacesSize() > 0) { //Update Interfaces offset table
             cf.interfacesOffset = offs;
             offs += ofd.size("cls_iface_count") + cf.interfacesSize() *
                    ofd.size("cls_iface");
          }

          //Update class size
          cf.classSize = offs - cf.Offset;

       }

   }

   //Resolve super class and array type class offsets
   for (i=0; i < Classes.size(); i++) {
       cf = (ClassFile) Classes.elementAt(i);

       // arrayTypeClass is set only for object arrays, so primitive arrays keep no element class
       // offset.
       if (cf.arrayTypeClass != null) { //Instance type to classes table offset
          q = findClass(cf.arrayTypeClass);

          if (q != null) {
             cf.arrayTypeClassOffs = q.Offset;
             cf.arrayTypeBankNo = q.bankNo;
          }

       }

       //Get super class offset
       if (cf.className().charAt(0) != '[') {

          //Return offset of its super class
          q = null;

          // Done in a second walk because a superclass or element class may come later in Classes;
          // a class with no superclass name, or one not loaded, gets superOffset 0.
          if (cf.superClass.arg1 != null) q = findClass(cf.superClass.arg1.strValue);

          if (q == null)
             cf.superOffset = 0;
          else {
             cf.superOffset = q.Offset;
             cf.superBankNo = q.bankNo;
          }

       }

   }

   return (true);
}

/**
 * Writes the application header, tables and classes in the byte order chosen by byteOrder, then
 * reopens the base file to compute the XOR checksum over everything after the sum field and patch
 * it in.
 */
static boolean writeBinaryFile() {
//Offsets of all classes are computed by calcOffsets() before writing
ClassFile cf;
int i, j, k;

   if (!QuietMode)
      System.out.print("Creating binary output file... ");

   try {

      //Get default classes/methods etc. offsets and sizes
      //Values are given by general class-file format or defined
      //as constants in appropriate object definitions
      OutputFileDefinition ofd = new OutputFileDefinition(getMemoryModel());

      // calcOffsets is called with the same OutputFileDefinition used for writing, so sizes
      // computed and bytes written agree.
      if (!calcOffsets(ofd)) return (false);

      int fNo = -1;
      StringBuffer sb;

      // Deletes MainFile.bin, then .bin0, .bin1 and so on, stopping at the first missing name,
      // since writeFormattedFile later reads bank files until a number is missing.
      do { //Delete old bins
        if (fNo == -1) sb = new StringBuffer(MainFile + ".bin");
        else sb = new StringBuffer(MainFile + ".bin" + fNo);

        File f = new File(sb.toString());
        if (f == null || !f.exists()) break;
        f.delete();
        fNo++;
      } while (true);

      // openOutStream strips the extension from MainFile and appends the one given.
      BORandomAccessFile f = openOutStream(MainFile, "bin"); //Open base output file

      if (f == null) return (false);

      //Save class file header
      ofd.write("apph_magic", MAGIC, 0, f);

      //Write 'version, sum_start, sum_len, sum'  (VER, SUM_START, SUM_LEN, SUM)
      ofd.write("apph_ver", VERSION, 0, f);
      // The three sum fields are written as zeros now and overwritten at this saved position after
      // the checksum pass; ChecksumStart is the position right after them, so magic, version and
      // sum fields are outside the checksum.
      long sum_pos = f.getFilePointer(); //'sum'
      ofd.write("apph_sum_start", 0, 0, f);
      ofd.write("apph_sum_len", 0, 0, f);
      ofd.write("apph_sum", 0, 0, f);

      //Save 'ChecksumStart' for later computation
      ChecksumStart = (int) f.getFilePointer();

      //Write application ID
      StringBuffer cn = null;
      // NativeInterfaceVersion from the linker control file replaces AppID when it is present and
      // non-empty.
      if (LinkerControlFile.hasParam("NativeInterfaceVersion") != -1)
         cn = new StringBuffer(LinkerControlFile.getParam("NativeInterfaceVersion"));

      if (cn == null || cn.length() == 0)
         cn = new StringBuffer(AppControlFile.getParam("AppID"));

      // The ID is cut to the field size and zero-padded after writing: with a 12-byte field, a
      // 5-character ID is followed by 7 zero bytes.
      if (cn.length() > ofd.size("apph_id")) cn.setLength(ofd.size("apph_id"));
      ApplicID = cn.toString();

      // writeBytes writes the low byte of each char.
      f.writeBytes(cn.toString());

      //Pad unused part of bytes with zeros
      i = cn.length();
      while (i++ < ofd.size("apph_id")) f.writeByte(0);

      cn = new StringBuffer(AppControlFile.getParam("AppDesc"));
      if (cn.length() > ofd.size("apph_desc")) cn.setLength(ofd.size("apph_desc"));
      ApplicDesc = cn.toString();

      f.writeBytes(cn.toString());

      //Pad unused part of bytes with zeros
      i = cn.length();
      while (i++ < ofd.size("apph_desc")) f.writeByte(0);

      // staticFieldsSize also assigns each class's StaticOffs as it totals.
      ofd.write("apph_stat_sz", staticFieldsSize(), 0, f);
      ofd.write("apph_excep_offs", excepListOffs, 0, f);
      ofd.write("apph_main", MainOffs, MainBank, f);
      ofd.write("apph_thread", ThreadOffs, ThreadBank, f);
      ofd.write("apph_object", ObjectOffs, ObjectBank, f);
      ofd.write("apph_cloneable", CloneableOffs, CloneableBank, f);
      ofd.write("apph_serializable", SerializableOffs, SerializableBank, f);
      ofd.write("apph_string", StringOffs, StringBank, f);
      ofd.write("apph_str_val", String_value, 0, f);
      ofd.write("apph_str_count", String_count, 0, f);
      ofd.write("apph_str_offs", String_offset, 0, f);

      int cCount = Classes.size();
      ofd.write("apph_cls_count", cCount, 0, f);

      //Get largest method's frame size
      MaxFrame = getLargestFrame();
      // The frame size is written before the -1 check; on -1 the thrown exception is caught below
      // and reported as an output write error.
      ofd.write("apph_max_frame", MaxFrame, 0, f);
      if (MaxFrame == -1)
         throw new Exception("Unable to deterimine max. frame size.");

      //Get largest instance size
      MaxInstance = getLargestInstance();
      ofd.write("apph_max_inst", MaxInstance, 0, f);

      //Save classes' offsets table
      for (i=0; i < cCount; i++) {
          // Class order here defines each class's index, which is also written as clsh_index
          // below.
          cf = (ClassFile) Classes.elementAt(i);
          ofd.write("app_cls_offs", cf.Offset, cf.bankNo, f);
      }

      //Exception table
      if (SysExcepCount > 0) {
         ofd.write("app_excep_count", SysExcepCount, 0, f);

         for (i=1; i <= SysExcepCount; i++) {
             String className = LinkerControlFile.getParam(Integer.toString(i));

             // Exception classes are written in control-file key order; one that is not loaded
             // stops the write.
             cf = findClass(className);

             if (cf == null) {
               System.out.println("\nError: Unable to find exception class '" + className +
                                  "' specified in ClassLinker control file.");
               f.close();
               return (false);
             }
             else
               ofd.write("app_cls_offs", cf.Offset, cf.bankNo, f);

         }

      }

      // In banked mode the base file holds only the header and tables, so the checksum length is
      // taken now and the bank files are not covered by it.
      if (getMemoryModel() == BANKED_64K) {
         int fLen = (int) f.getFilePointer();
         ChecksumLen = fLen - ChecksumStart; //Number of bytes to calculate the checksum

         // Overlap and size checks here only print warnings.
         if (BaseAddr < BankAddr && BaseAddr + fLen > BankAddr)
            System.out.println("\nWarning: Base ouput file overlaps with bank window.");

         if (BaseAddr + fLen > LINEAR_64K_LIMIT)
            System.out.println("\nWarning: Base output file spans over 64KB limit.");
      }

      // -1 forces the first class to open a bank file in BANKED_64K mode.
      int bankNo = -1;

      //Save class files
      for (i=0; i < cCount; i++) {

          //Get ClassFile object
          cf = (ClassFile) Classes.elementAt(i);

          // Classes are grouped by bank, so a change in bankNo closes the current file and opens
          // MainFile.bin<N>.
          if (getMemoryModel() == BANKED_64K)
             if (cf.bankNo != bankNo) {
                bankNo = cf.bankNo;
                f.close(); //Close current bin
                f = openOutStream(MainFile,"bin" + cf.bankNo);

                if (f == null) return (false);

                // Two zero bytes fill the bank ID slot that calcOffsets skipped by starting each
                // bank at offset 2.
                f.writeByte(0); f.writeByte(0); //Write bank ID (0, 0)
             }

          //Check if it's an array class
          if (cf.className().charAt(0) == '[') {

            // Array classes get only flags, element type code and element class offset.
            ofd.write("acls_flags", cf.accessFlags, 0, f);
            ofd.write("acls_type", cf.arrayType, 0, f);
            ofd.write("acls_class", cf.arrayTypeClassOffs, cf.arrayTypeBankNo, f);
          }
          else {
            ofd.write("clsh_flags", cf.accessFlags, 0, f);
            // i is the class's position in Classes, the same index as in the classes table.
            ofd.write("clsh_index", i, 0, f);
            ofd.write("clsh_inst_size", instanceFieldsSize(cf), 0, f);

            ofd.write("clsh_ifaces_offs", cf.interfacesOffset, 0, f);
            ofd.write("clsh_super", cf.superOffset, cf.superBankNo, f);
            ofd.write("clsh_run", cf.runOffs, 0, f);
            ofd.write("clsh_clinit", cf.clinitOffs, 0, f);
            ofd.write("clsh_meth_count", cf.countMethods(), 0, f);
            ofd.write("clsh_hash_offs", cf.methTableOffset, 0, f);
            ofd.write("clsh_field_offs", cf.fieldTableOffset, 0, f);

            //Save constant pool offsets
            int poolSize = cf.poolSize();

            // Every pool entry is visited but only required ones are written, in the same order
            // calcOffsets assigned them; constant entries point at their own data, CLASS at the
            // target class, and field and method references at the target member.
            for (j=0; j < poolSize; j++) {

                //Get the offset depending on the constant pool type
                int Offs = 0;
                int poolBank = 0;

                if (cf.Pool(j).required) {
                   //Write the corresponding pool entry, depending on the type
                   switch (cf.Pool(j).type) {

                           case ConstantPoolInfo.UNICODE:
                           case ConstantPoolInfo.Utf8:
                           case ConstantPoolInfo.DOUBLE:
                           case ConstantPoolInfo.INTEGER:
                           case ConstantPoolInfo.LONG:
                           case ConstantPoolInfo.FLOAT:
                           case ConstantPoolInfo.STRING:
                                Offs = cf.Pool(j).ConstOffset;
                                poolBank = cf.bankNo;

                                break;

                           case ConstantPoolInfo.CLASS:

                                String q = cf.Pool(j).arg1.strValue;

                                ClassFile c = null;

                                // Array names are looked up whole; other names go through
                                // getClearName first.
                                if (q.charAt(0) == '[') c = findClass(q);
                                else c = findClass(getClearName(q));

                                // A referenced class missing from Classes stops the write.
                                if (c == null) {
                                   System.out.println("Error: Unable to find '" + q + "'");
                                   f.close();
                                   return (false);
                                }

                                Offs = c.Offset;

                                poolBank = c.bankNo;

                                break;

                           case ConstantPoolInfo.METHODREF:
                           case ConstantPoolInfo.FIELDREF:
                           case ConstantPoolInfo.INTERFACE:

                                // A referenced member that cannot be found keeps offset 0 but
                                // takes its class's bank when the class is loaded.
                                ClassFile class_desc = findClass(cf.Pool(j).getClassName());

                                if (class_desc != null) {

                                   if (cf.Pool(j).type == ConstantPoolInfo.FIELDREF) {

                                      int fieldNo = class_desc.findField(cf.Pool(j).getName(), cf.Pool(j).getDesc());

                                      if (fieldNo != -1) Offs = class_desc.Field(fieldNo).Offset;

                                   }
                                   else {
                                      int mNo = class_desc.findMethod(cf.Pool(j).getName(),
                                                                      cf.Pool(j).getDesc());

                                      if (mNo != -1) Offs = class_desc.Method(mNo).Offset;

                                   }

                                   poolBank = class_desc.bankNo;
                                }

                                break;

                   }

                   //Write the offset
                   ofd.write("cls_pool", Offs, poolBank, f);
                }

            }

            //Write methods' hashcode/offset table
            k = cf.findMethod("<init>", "()V"); //Write constructor method first
            // The no-argument and String constructors are written first; the written flag keeps
            // them out of the general loop, and the map writers check the same flag.
            if (k != -1 && cf.Method(k).required) {
               cf.Method(k).written = true;
               ofd.write("cls_hash", cf.Method(k).hashcode, 0, f);
               ofd.write("cls_meth", cf.Method(k).Offset, 0, f);
            }

            k = cf.findMethod("<init>", "(Ljava/lang/String;)V"); //Write constructor method first
            if (k != -1 && cf.Method(k).required) {
               cf.Method(k).written = true;
               ofd.write("cls_hash", cf.Method(k).hashcode, 0, f);
               ofd.write("cls_meth", cf.Method(k).Offset, 0, f);
            }

            // The remaining required methods follow in declaration order.
            for (k=0; k < cf.methodsSize(); k++) {

                if (cf.Method(k).required && !cf.Method(k).written) {
                   ofd.write("cls_hash", cf.Method(k).hashcode, 0, f);
                   ofd.write("cls_meth", cf.Method(k).Offset, 0, f);
                }

            }

            //Write required pool items (double, long, string, ...)
            for (k=0; k < cf.poolSize(); k++) {
                // Pool data is written in the same order calcOffsets assigned ConstOffset values.
                if (cf.Pool(k).required)
                   cf.Pool(k).write(f, ofd);
            }

            //Write instance/static fields
            for (k=0; k < cf.fieldsSize(); k++) {

                FieldInfo fi = cf.Field(k);

                if (fi.required)
                   fi.write(f, ofd);

            }

            // Padding to a multiple of 4 matches the alignment calcOffsets applied at the same
            // point.
            if (ofd.getMemoryModel() == LINEAR_16M)
               if ((f.getFilePointer() & 0x3) > 0) //Pad to word aligned position
                  for (int z = 4 - (int) (f.getFilePointer() & 0x3); z > 0; z--) f.write(0);

            //Write methods
            for (k=0; k < cf.methodsSize(); k++) {

                if (cf.Method(k).required) {

                   //Pad with zero bytes to word aligned position
                   for (int p=0; p < cf.Method(k).padCount; p++) f.writeByte(0);

                   //Save offsets in Opcodes, or any method constants
                   cf.Method(k).write(cf, f, ofd);
                }
            }

            if (getMemoryModel() == LINEAR_16M)
               if ((f.getFilePointer() & 0x3) > 0) //Pad to word aligned position
                  for (int z = 4 - (int) (f.getFilePointer() & 0x3); z > 0; z--) f.write(0);

            //Write interfaces offsets table
            if (cf.interfacesSize() > 0) {
               ofd.write("cls_iface_count", cf.interfacesSize(), 0, f);

               for (k=0; k < cf.interfacesSize(); k++) {

                   // Each interface is written as its class offset and bank number.
                   ClassFile iface = findClass(cf.Interface(k).arg1.strValue);
                   ofd.write("cls_iface", iface.Offset, iface.bankNo, f);

               }

            }

          }

      }

      // In linear models the whole image is in the base file, so its length minus ChecksumStart is
      // the checksum length.
      if (getMemoryModel() != BANKED_64K) {
        int fLen = (int) f.getFilePointer();
        ChecksumLen = fLen - ChecksumStart; //Number of bytes to calculate the checksum

        if (getMemoryModel() == LINEAR_16M) {
           if (BaseAddr + fLen > LINEAR_16M_LIMIT)
              System.out.println("\nWarning: Output file spans over end addr. limit 0x" +
                                 Convert.Int2HexStr((int) LINEAR_16M_LIMIT,8));
        }
        else //Linear 64K
           if (BaseAddr + fLen > LINEAR_64K_LIMIT)
              System.out.println("\nWarning: Output file spans over 64KB limit.");

      }

      //Start bytes file's check sum
      f.close();
      // In banked mode f is the last bank file here, so the base file is opened again for the
      // checksum pass.
      f = openOutStream(MainFile, "bin");

      if (f == null) return (false);

      byte buf[] = new byte[BUF_SIZE];
      // Full chunks plus a shorter last one: ChecksumLen 20000 gives two 8192-byte chunks and a
      // final read of 3616 bytes.
      int chunks = ChecksumLen / buf.length;
      int last_chunk = ChecksumLen % buf.length;
      if (last_chunk > 0) chunks++;
      int bytes = buf.length;

      Checksum = 0;
      f.seek(ChecksumStart);

      for (i=0; i < chunks; i++) {

          if (i + 1 == chunks && last_chunk > 0) //The last chunk?
             bytes = last_chunk;

          f.readFully(buf,0,bytes);

          // XOR of all bytes; sign extension of the byte only sets upper bits of the int, and the
          // & 0xFF when writing keeps the low byte.
          for (j=0; j < bytes; j++)
              Checksum ^= buf[j];

      }

      // Returns to the saved position to overwrite the three zeroed sum fields.
      f.seek(sum_pos);

      ofd.write("apph_sum_start", ChecksumStart, 0, f);
      ofd.write("apph_sum_len", ChecksumLen, 0, f);
      ofd.write("apph_sum", Checksum & 0xFF, 0, f);

      f.close();
      //<-- Checksum ok

      if (!QuietMode) {
         // bankNo holds the last bank number, so ++bankNo is the count: banks 0 to 2 print "3
         // banks".
         if (getMemoryModel() == BANKED_64K)
           System.out.print((++bankNo) + " bank" + ((bankNo > 1) ? "s" : "") + " created");

         System.out.println("");
      }

      return (true);

   }
   catch (Exception e) {
      printStack(e);
      System.out.println("\nError: Unable to write to output binary file");
   }

   return (false);
}

//--------------------
// Map file methods
//--------------------

static boolean writeMapFile() {
//Creates map file listing all offsets
//of the classes, their methods, and correponding
//objects and resources
StringBuffer mapName = new StringBuffer();

   // The map is optional; without MapFile=Y this returns true so the link still succeeds.
   if (AppControlFile.hasParam("MapFile", "Y") == -1) return (true);
   // Name stem is MainFile cut at its last dot, unless that dot follows another dot: "app.Main"
   // gives "app.map", or "app.map.html" with MapFileHtml=Y.
   int j = MainFile.lastIndexOf('.');

   if (j != -1 && (j <= 0 || (j > 0 && MainFile.charAt(j - 1) != '.')))
     mapName.append(MainFile.substring(0, j));
   else mapName.append(MainFile);

   mapName.append(".map");

   if (AppControlFile.hasParam("MapFileHtml", "Y") != -1) mapName.append(".html");

   PrintWriter f;
   try {
         // A 32 KB buffer in front of the FileWriter for the many small writes that follow.
         BufferedWriter bw = new BufferedWriter(new FileWriter(mapName.toString()),32768);
         f = new PrintWriter(bw);
   }
   catch (Exception ex) {
      printStack(ex);
      System.out.println("\nError: Unable to create map file \"" + mapName + "\"\n");
      return (false);
   }

   try {
      // MapFileHtml=Y selects the HTML writer; both read the same static state.
      if (AppControlFile.hasParam("MapFileHtml", "Y") != -1)
         writeMapFileHTML(f);
      else
         writeMapFileText(f);
   }
   catch (Exception ex) {
      printStack(ex);
      System.out.println("\nError: Unable to write class files map info");
      f.close();
      return (false);
   }

   try {
      f.close();
   }
   catch (Exception ex) {
      printStack(ex);
      System.out.println("\nError: Unable to close map file \"" + mapName + "\"\n");
      return (false);
   }

   return (true);
}

/**
 * Formats an 8-digit hex value with a "0x" prefix and two trailing spaces.
 */
static String fmtHex8(int value) {
final String sep = "  ";

   return ("0x" + Convert.Int2HexStr(value,8) + sep);
}

/**
 * Formats a 4-digit hex value with a "0x" prefix and four trailing spaces.
 */
static String fmtHex4(int value) {
final String sep = "    ";

   return ("0x" + Convert.Int2HexStr(value,4) + sep);
}

/**
 * Linear models show BaseAddr + offs; the banked model shows the window address and bank, so offs
 * 0x10 in bank 3 with BankAddr 0x8000 prints "0x8010:03 ".
 */
static String fmtAddr(int offs, int bankNo) {

   if (getMemoryModel() == LINEAR_64K)
      return (fmtHex4(BaseAddr + offs));
   else
      if (getMemoryModel() == LINEAR_16M)
         return (fmtHex8(BaseAddr + offs));
      else
         return ("0x" + Convert.Int2HexStr(BankAddr + offs,4) + ":" +
                       Convert.Int2HexStr(bankNo,2) + " ");
}

/**
 * Eight hex digits in LINEAR_16M, four otherwise.
 */
static String fmtHex(int value) {
   if (getMemoryModel() == LINEAR_16M)
      return (fmtHex8(value));
   else
      return (fmtHex4(value));
}

/**
 * Writes the text map from state left by writeBinaryFile: offsets, hash codes, checksum values and
 * method written flags.
 */
static void writeMapFileText(PrintWriter f) {
int i;

   if (!QuietMode)
      System.out.println("Creating text map file...");

   //Get default classes/methods etc. offsets and sizes
   //Values are given by general class-file format or defined
   //as constants in appropriate object definitions
   OutputFileDefinition ofd = new OutputFileDefinition(getMemoryModel());

   f.println("The map file of \"" + MainFile + "\" application\r\n");
   f.println((new Date()).toString() + "\r\n");
   Convert.Outputln(f, '=',60);
   //Banner
   f.println(Banner_L1);
   f.println(Banner_L2);
   f.println(Banner_L3);
   Convert.Outputln(f,'=',60);
   f.println("\r\n");

   if (getMemoryModel() == LINEAR_64K) f.println("Memory model:   LINEAR 64KB");
   if (getMemoryModel() == LINEAR_16M) f.println("Memory model:   LINEAR 16MB");
   if (getMemoryModel() == BANKED_64K) {
      f.println("Memory model:   BANKED 64KB");
      f.println("  Bank window start:              " + fmtHex4(ClassLinker.BankAddr));
      f.println("  Bank window size:               " + fmtHex4(ClassLinker.BankSize));
      f.println("  Physical addr. of first window: " + fmtHex8(ClassLinker.BankPhysAddr));
      f.println("  Physical offset to next window: " + fmtHex8(ClassLinker.BankPhysOffs));
   }

   f.println("");
   f.println("Formated outputs base address: " + fmtHex(ClassLinker.BaseAddr));
   f.println("");
   Convert.Outputln(f, '*',60);
   f.println("* Magic number:          0x" + Convert.Int2HexStr(MAGIC, 8));
   f.println("* ClassLinker version:   " + getVersionNo());
   f.println("* Checksum");
   // The checksum start is shown as an address by adding BaseAddr, while the length is shown as a
   // plain count.
   f.println("*     Start position:    " + fmtHex(ClassLinker.ChecksumStart + ClassLinker.BaseAddr));
   f.println("*     Length:            " + fmtHex(ClassLinker.ChecksumLen));
   f.println("*     LRC:               0x" + Convert.Int2HexStr(ClassLinker.Checksum,2));
   f.println("* Application ID:        " + '\"' + ApplicID + '\"');
   f.println("* Application Name:      " + '\"' + ApplicDesc + '\"');
   Convert.Outputln(f, '*',60);
   f.println("");
   // staticFieldsSize is recalculated here and assigns each class the same StaticOffs again.
   f.println("Static Fields Size:         " + fmtHex(ClassLinker.staticFieldsSize()));
   f.println("Exception table Offset:     " + fmtHex(excepListOffs + ClassLinker.BaseAddr));
   f.println("main() Method Offset:       " + fmtAddr(MainOffs, MainBank));
   f.println("java/lang/Thread Offset:    " + fmtAddr(ThreadOffs, ThreadBank));
   f.println("java/lang/Object Offset:    " + fmtAddr(ObjectOffs, ObjectBank));
   f.println("java/lang/Cloneable Offset: " + fmtAddr(CloneableOffs, CloneableBank));
   f.println("java/io/Serializable Offset:" + fmtAddr(SerializableOffs, SerializableBank));
   f.println("java/lang/String Offset:    " + fmtAddr(StringOffs, StringBank));
   f.println("String.value Offset:        " + fmtAddr(ClassLinker.String_value, ClassLinker.StringBank));
   f.println("String.count Offset:        " + fmtAddr(ClassLinker.String_count, ClassLinker.StringBank));
   f.println("String.offset Offset:       " + fmtAddr(ClassLinker.String_offset, ClassLinker.StringBank));
   f.println("Number of classes:          " + fmtHex(Classes.size()) +
              " (" + Classes.size() + ")");
   f.println("Max. Frame Size:            " + fmtHex(MaxFrame) +
              " (" + MaxFrame + ")   " + MaxFrameMethod);
   f.println("Max. Instance Size:         " + fmtHex(MaxInstance) +
              " (" + MaxInstance + ")   " + MaxInstanceClass);
   f.println("\r\n");

   //// ** Class offsets table ** ////

   f.println("<< CLASS OFFSETS TABLE >>");
   f.println("Index   Offset             Size   Instance      Name");
   Convert.Outputln(f, '-', 78);

   ClassFile cf;

   for (i=0; i < Classes.size(); i++) {
       // One row per class in Classes order, so the index column matches clsh_index.
       cf = (ClassFile) Classes.elementAt(i);

       f.print(Convert.Int2Str(i, 5, ' ') + Convert.Tab(3));
       f.print(fmtAddr(cf.Offset, cf.bankNo) + Convert.Tab(6));
       f.print(Convert.Int2Str(cf.classSize, 5, ' ') + Convert.Tab(6));
       f.print(Convert.Int2Str(instanceFieldsSize(cf), 5, ' ') + Convert.Tab(6));
       f.println(cf.className());
   }

   //// ** Exception offsets table ** ////

   if (SysExcepCount > 0) {

      f.println("\r\n");
      f.println("<< RUN-TIME EXCEPTION OFFSETS TABLE >>");
      f.println("Index   Offset            Name");
      Convert.Outputln(f, '-', 78);

      // Exception classes not found in Classes are left out of the table.
      for (i=1; i <= SysExcepCount; i++) {
          cf = findClass(LinkerControlFile.getParam(Integer.toString(i)));
          if (cf != null) {
             f.print(Convert.Int2Str(i, 5, ' ') + Convert.Tab(3));
             f.print(fmtAddr(cf.Offset, cf.bankNo) + Convert.Tab(6));
             f.println(cf.className());
          }

      }

   }

   //****** ** Names of classes with their methods, fields, and constants ****** **//

   for (i=0; i < Classes.size(); i++) {
       // Array stubs get a short section; regular classes and interfaces get pool, method,
       // constant, field and interface tables.
       cf = (ClassFile) Classes.elementAt(i);

       //Check if it's an Array class
       if (cf.className().charAt(0) != '[') {
         f.println("\r\n");
         Convert.Outputln(f, '#', 60);
         String kind = "CLASS";
         if ((cf.accessFlags & ClassFile.ACC_INTERFACE) > 0) kind = "INTERFACE";
         f.println("#  " + kind + ": " + cf.className() + "    (" + cf.classSize + " bytes)");
         Convert.Outputln(f, '#',60);
         f.println("Index:              " + i);
         f.println("Offset:             " + fmtAddr(cf.Offset, cf.bankNo));
         f.print("Access flags:       " + fmtHex4(cf.accessFlags));
         if (cf.accessFlags != 0)
            f.print(" (" + cf.flagsToString(cf.accessFlags) + ")");
         f.println("");
         f.println("Interfaces table:   " + fmtAddr(cf.interfacesOffset, cf.bankNo));
         // A superOffset of 0 prints "-", the same value calcOffsets stores when there is no
         // loaded superclass.
         f.print("Super Offset:       " + ((cf.superOffset > 0) ? fmtAddr(cf.superOffset, cf.superBankNo) : "-"));
         f.println((cf.superOffset > 0) ? " (" + cf.superClass.arg1.strValue + ")" : "");
         f.println("run() Offset:       " + ((cf.runOffs > 0) ? fmtAddr(cf.runOffs, cf.bankNo) : "-"));
         f.println("<clinit> Offset:    " + ((cf.clinitOffs > 0) ? fmtAddr(cf.clinitOffs, cf.bankNo) : "-"));
         f.println("Methods Count:      " + fmtHex(cf.countMethods()) + " (" +
                                            cf.countMethods() + ")");
         f.println("Meth. Table Offset: " + fmtAddr(cf.methTableOffset, cf.bankNo) + "\r\n");

         //LIST CONSTANT POOL ITEMS //

         f.println("<< Constant Pool Offsets Table >>");
         f.println("Index       Offset        Type                  Name/Value");
         Convert.Outputln(f,'-',78);

         // The offset calculation repeats writeBinaryFile's pool switch, but an unknown class
         // prints an error text here instead of stopping.
         for (int j=0; j < cf.poolSize(); j++) {

            if (cf.Pool(j).required) {

               f.print(fmtHex4(cf.Pool(j).Index) + Convert.Tab(2));

               int poolOffs, bn;
               poolOffs = bn = 0;
               String q = "";

               switch (cf.Pool(j).type) {

                case ConstantPoolInfo.UNICODE:
                case ConstantPoolInfo.Utf8:

                        poolOffs = cf.Pool(j).ConstOffset;
                        q = '\"' + cf.Pool(j).strValue + '\"';
                        bn = cf.bankNo;

                        break;

                case ConstantPoolInfo.DOUBLE:
                case ConstantPoolInfo.INTEGER:
                case ConstantPoolInfo.LONG:
                case ConstantPoolInfo.FLOAT:

                        poolOffs = cf.Pool(j).ConstOffset;
                        q = cf.Pool(j).strValue;
                        bn = cf.bankNo;

                        break;

                case ConstantPoolInfo.STRING:

                        q = '\"' + cf.Pool(j).arg1.strValue + '\"';
                        poolOffs = cf.Pool(j).ConstOffset;
                        bn = cf.bankNo;

                        break;

                case ConstantPoolInfo.CLASS:

                        String s = cf.Pool(j).arg1.strValue;
                        ClassFile c = null;
                        q = s;

                        if (s.charAt(0) == '[') c = findClass(s);
                        else c = findClass(getClearName(s));

                        // The row still appears, with offset 0 and an error text in place of the
                        // name.
                        if (c == null) {
                           poolOffs = 0;
                           q = "Error: class not found";
                        }
                        else {
                           poolOffs = c.Offset;
                           bn = c.bankNo;
                        }

                        break;

                case ConstantPoolInfo.METHODREF:
                case ConstantPoolInfo.FIELDREF:
                case ConstantPoolInfo.INTERFACE:

                        ClassFile class_desc = findClass(cf.Pool(j).getClassName());

                        if (class_desc != null) {

                           if (cf.Pool(j).type == ConstantPoolInfo.FIELDREF) {

                              int fNo = class_desc.findField(cf.Pool(j).getName(),
                                                             cf.Pool(j).getDesc());

                              if (fNo != -1) {
                                 poolOffs = class_desc.Field(fNo).Offset;
                                 bn = class_desc.bankNo;
                              }

                           }
                           else {
                              int mNo = class_desc.findMethod(cf.Pool(j).getName(),
                                                              cf.Pool(j).getDesc());
                              if (mNo != -1) {
                                 poolOffs = class_desc.Method(mNo).Offset;
                                 bn = class_desc.bankNo;
                              }

                           }

                        }

                        // Member rows show "Class.member" whether or not the member was found.
                        q = cf.Pool(j).getClassName() + "." + cf.Pool(j).getName();

                        break;

               }

               // The type name is padded with spaces then cut to exactly 22 characters so the
               // value column lines up.
               StringBuffer sb = new StringBuffer(cf.Pool(j).name);
               sb.append(Convert.Tab(22)); sb.setLength(22);
               f.print(fmtAddr(poolOffs, bn) + Convert.Tab(2));
               f.print(sb.toString());
               f.println(q);
            }

        }

        f.println("");
        f.println("<< Method Hashcode/Offsets Table >>");
        f.println("Hashcode       Offset          Frame      Name & Signature");
        Convert.Outputln(f, '-', 78);

        MethodInfo mt;

        //'constructor' objects must be loaded in strict order

        int constr_no = cf.findMethod("<init>", "()V"); //Find and save constructor methods first

        // Constructors are listed first, in the same order as the binary hash table.
        if (constr_no != -1 && cf.Method(constr_no).required) {
           mt = cf.Method(constr_no);

           f.print(fmtHex4(mt.hashcode) + Convert.Tab(5));
           f.print(fmtAddr(mt.Offset, cf.bankNo) + Convert.Tab(4));
           f.print(Convert.Int2Str(mt.FrameSize,5,' ') + Convert.Tab(6));
           f.println(cf.getClassName() + "." + mt.methodName() + " " + mt.methodSignat());

        }

        constr_no = cf.findMethod("<init>", "(Ljava/lang/String;)V"); //Find and save constructor methods first

        if (constr_no != -1 && cf.Method(constr_no).required) {
           mt = cf.Method(constr_no);

           f.print(fmtHex4(mt.hashcode) + Convert.Tab(5));
           f.print(fmtAddr(mt.Offset, cf.bankNo) + Convert.Tab(4));
           f.print(Convert.Int2Str(mt.FrameSize,5,' ') + Convert.Tab(6));
           f.println(cf.getClassName() + "." + mt.methodName() + " " + mt.methodSignat());

        }

        for (int j=0; j < cf.methodsSize(); j++) {

            // Depends on the written flags set by writeBinaryFile to leave out the constructors
            // listed above.
            if (cf.Method(j).required && !cf.Method(j).written) {

               mt = cf.Method(j);

               f.print(fmtHex4(mt.hashcode) + Convert.Tab(5));
               f.print(fmtAddr(mt.Offset, cf.bankNo) + Convert.Tab(4));
               f.print(Convert.Int2Str(mt.FrameSize,5,' ') + Convert.Tab(6));

               f.println(cf.getClassName() + "." + mt.methodName() + " " + mt.methodSignat());

            }

        }

        //print required non-system constants
        f.println("");
        f.println("<< Constants >>");
        f.println("Offset        Type          Size      Hashcode      Value");
        Convert.Outputln(f, '-', 78);

        for (int k=0; k < cf.poolSize(); k++) {
            ConstantPoolInfo ci = cf.Pool(k);

            // Only required STRING, INTEGER and FLOAT entries are listed; strings show the size of
            // their Utf8 target and their shared hashcode.
            if (
                ci.required &&
                (ci.type == ConstantPoolInfo.STRING ||
                 ci.type == ConstantPoolInfo.INTEGER ||
                 ci.type == ConstantPoolInfo.FLOAT)
            ) {
               f.print(fmtAddr(ci.ConstOffset, cf.bankNo) + "  ");

              StringBuffer sb = new StringBuffer(ci.name);
              sb.append(Convert.Tab(14)); sb.setLength(14);
              f.print(sb.toString());

              switch (ci.type) {
                 case ConstantPoolInfo.INTEGER:
                                f.print(Convert.Int2Str(ci.Size,4,' ') + Convert.Tab(6));
                                f.print("-" + Convert.Tab(9));
                                f.println(ci.intValue);
                                break;

                 case ConstantPoolInfo.FLOAT:
                                f.print(Convert.Int2Str(ci.Size,4,' ') + Convert.Tab(6));
                                f.print("-" + Convert.Tab(9));
                                f.println(ci.floatValue);
                                break;

                 case ConstantPoolInfo.STRING:
                                // For strings the size comes from arg1, the referenced text entry,
                                // not from the STRING entry itself.
                                f.print(Convert.Int2Str(ci.arg1.Size,4,' ') + Convert.Tab(6));
                                f.print(fmtHex4(ci.hashcode) + Convert.Tab(4));
                                f.println('\"' + ci.arg1.strValue + '\"');
                                break;
              }

            }

        }

        //LIST CLASS FIELDS
        f.println("");
        f.println("<< Fields >>");
        f.println("Offset        Name                 Type     Index    Flags");
        Convert.Outputln(f, '-', 78);

        for (int fi=0; fi < cf.fieldsSize(); fi++) {

                if (!cf.Field(fi).required) continue;

                f.print(fmtAddr(cf.Field(fi).Offset, cf.bankNo) + "  ");

                StringBuffer sb = new StringBuffer(cf.Field(fi).name.strValue);
                sb.append(Convert.Tab(21)); sb.setLength(21);
                f.print(sb.toString());

                f.print(cf.Field(fi).signature.strValue.charAt(0) + Convert.Tab(8));
                // Only the low 13 bits of the field index are shown: 0x2005 prints as 5.
                f.print(Convert.Int2Str((cf.Field(fi).Index & 0x1FFF), 5, ' ') + Convert.Tab(4));
                f.println(cf.flagsToString(cf.Field(fi).accessFlags));
        }

        f.println("");

        if (cf.interfacesSize() > 0) {
           f.println("<< Interfaces offset table >>");
           f.println("Index  Offset      Interface");
           Convert.Outputln(f, '-', 78);

           for (int k=0; k < cf.interfacesSize(); k++) {

              // Each interface's offset and bank are read from the loaded class of that name.
              ClassFile c = findClass(cf.Interface(k).arg1.strValue);

              f.print(Convert.Int2Str(k, 2, ' ') + "     ");
              f.print(fmtAddr(c.Offset, c.bankNo) + "  ");
              f.println(c.className());

           }

           f.println("");
        }

        f.println("<< Methods >>");

        //LIST CLASS METHODS
        for (int meth_i=0; meth_i < cf.methodsSize(); meth_i++) {

            if (!cf.Method(meth_i).required) continue;

            f.println(cf.Method(meth_i).methodName() + " " + cf.Method(meth_i).methodSignat());
            Convert.Outputln(f, '-', 30);
            f.println("    Offset:          " + fmtAddr(cf.Method(meth_i).Offset, cf.bankNo));

            // The native index is shown only for methods with ACC_NATIVE.
            if ((cf.Method(meth_i).accessFlags & ClassFile.ACC_NATIVE) > 0)
               f.println("    Native Index:    " + fmtHex(cf.Method(meth_i).NativeOffset));

            f.print("    Access flags:    " + fmtHex4(cf.Method(meth_i).accessFlags));
            if (cf.Method(meth_i).accessFlags > 0)
               f.print(" (" + cf.flagsToString(cf.Method(meth_i).accessFlags) + ")");
            f.println("");
            f.println("    Locals size:     " + fmtHex(cf.Method(meth_i).LocalsSize));
            f.println("    Bytecodes size:  " + fmtHex(cf.Method(meth_i).CodeSize));
            int size = ofd.methodHdrSize();
            // Bytecodes start methodHdrSize() bytes after the method header, matching bcStart.
            f.println("    Bytecodes start: " + fmtAddr(cf.Method(meth_i).Offset + size, cf.bankNo));
            f.println("    Hashcode:        " + fmtHex4(cf.Method(meth_i).hashcode));
            f.println("    nArgs words:     " + cf.Method(meth_i).nArgs);

            //Exception table
            f.print("    Exception table: ");

            int etCount = cf.Method(meth_i).countExcepTableEntries();

            if (etCount == 0)
               f.println("-");
            else {
               f.println("Start PC  End PC    Handler PC  Catch Type");
               f.print(Convert.Tab(21));
               Convert.Outputln(f, '.', 48);

               for (int k=0; k < etCount; k++) {
                   ExceptionTableData ed = cf.Method(meth_i).getExcepTableEntry(k);

                   // Null entries are passed over without a row.
                   if (ed == null) continue;

                   f.print(Convert.Tab(21) + fmtHex4(ed.StartPC) + fmtHex4(ed.EndPC) + fmtHex4(ed.HandlerPC));

                   // A null CatchType marks a catch-all handler and is printed with index 0xFFFF.
                   if (ed.CatchType == null) //Finally clause? (aka catch all clause)
                      f.println("  0xFFFF      finally clause");
                   else {
                      f.print("  " + fmtHex4(ed.CatchType.Index));
                      ClassFile c = findClass(getClearName(ed.CatchType.arg1.strValue));
                      if (c != null) f.println(c.className());
                   }

               }

            }

            f.println("");

        }

        f.println("");

      }
      else {
         //Array class file
         f.println("\r\n");
         Convert.Outputln(f, '*',60);
         f.println("*  Array Type Class: " + cf.className() + "    (" + cf.classSize + " bytes)");
         Convert.Outputln(f, '*',60);
         f.println("Index:              " + i);
         f.print("Access flags:       " + fmtHex4(cf.accessFlags));
         if (cf.accessFlags != 0)
            f.print(" (" + cf.flagsToString(cf.accessFlags) + ")");
         f.println("");
         f.println("Offset:             " + fmtAddr(cf.Offset, cf.bankNo));
         // arrayType is turned back into its descriptor character before strType names it.
         f.println("Array type:         " + cf.arrayType + " - " + ConstantPoolInfo.strType(convertType(cf.arrayType)));
         f.print("Array class type:   ");
         if (cf.arrayTypeClassOffs > 0)
            f.print(fmtAddr(cf.arrayTypeClassOffs, cf.arrayTypeBankNo) + " (" + cf.arrayTypeClass + ")");
         else
            f.print("-");
         f.println("\n");
      }

   }

}

/**
 * Writes the same content as writeMapFileText as HTML tables, with anchors so names link: classes
 * by class name, fields by class name plus "__fields", and methods by "Class.method" with angle
 * brackets escaped.
 */
static void writeMapFileHTML(PrintWriter f) {
int i;

   // Colour attributes and markup fragments reused throughout the page.
   final String bgCyan = " bgcolor=\"#00FFFF\"";
   final String bgYellow = " bgcolor=\"#FAFECB\"";
   final String bgLavender = " bgcolor=\"#BFC7FD\"";
   final String bgRed = " bgcolor=\"#FF0000\"";
   final String bgBlue = " bgcolor=\"#0000FF\"";

   final String tCyan = "<table border=\"1\" width=\"800\" cellpadding=\"3\"" + bgCyan + ">";
   final String tYellow = "<table border=\"1\" width=\"800\" cellpadding=\"3\"" + bgYellow + ">";
   final String tRed = "<table border=\"0\" width=\"800\" cellpadding=\"5\"" + bgRed + ">";
   final String tBlue = "<table border=\"0\" width=\"800\" cellpadding=\"5\"" + bgBlue + ">";
   final String tEnd = "</table>";
   final String ffs = "<font face=\"Verdana\" size=\"2\">";
   final String tdLe100 = "<td width=\"100\" align=\"left\">";
   final String tdLeft100 = "<td width=\"100\" align=\"left\"" + bgLavender + ">";
   final String tdLe200 = "<td width=\"200\" align=\"left\">";
   final String tdLeft200 = "<td width=\"200\" align=\"left\"" + bgLavender + ">";
   final String tdLe300 = "<td width=\"300\" align=\"left\">";
   final String tdLeft300 = "<td width=\"300\" align=\"left\"" + bgLavender + ">";
   final String tdLe400 = "<td width=\"400\" align=\"left\">";
   final String tdLeft400 = "<td width=\"400\" align=\"left\"" + bgLavender + ">";
   final String tdLeft500 = "<td width=\"500\" align=\"left\"" + bgLavender + ">";
   final String tdLe600 = "<td width=\"600\" align=\"left\">";
   final String tdLeft600 = "<td width=\"600\" align=\"left\"" + bgLavender + ">";
   final String tdLeft800 = "<td width=\"800\" align=\"left\"" + bgLavender + ">";
   // tdEndTr closes a cell, tdTrEnd closes the cell and its row.
   final String tdEndTr = "</font></td>";
   final String trOpen = "<tr>";
   final String tdTrEnd = "</font></td></tr>";
   final String tdEnd = "</td></tr>";
   final String _nbsp = "&nbsp;";
   final String anchOpen = "<a name=\"";
   final String anchClose = "\"></a>";
   final String refOpen = "<a href=\"#";
   final String refClose = "\">";
   final String refEnd = "</a>";

   if (!QuietMode)
      System.out.println("Creating HTML map file...");

   //Get default classes/methods etc. offsets and sizes
   //Values are given by general class-file format or defined
   //as constants in appropriate object definitions
   OutputFileDefinition ofd = new OutputFileDefinition(getMemoryModel());

   f.println("<html>\r\n");
   f.println("<head>");
   f.println("<title>The map file of '" + MainFile + "' application." + "</title>");
   f.println("</head>\r\n");
   f.println("<body bgcolor=\"#DFF7F7\">");
   f.println("<p align=\"center\"><font face=\"Verdana\" size=\"5\">The map file of <strong>" +
                      MainFile + "</strong> application</font>");
   f.println("<p align=\"center\"><font face=\"Verdana\" size=\"3\">(" + (new Date()).toString() + ")</font>");
   //Banner
   f.println("<p align=\"center\"><font face=\"Verdana\" size=\"3\">" + Banner_L1 + "<br>");
   f.println(Banner_L2 + "<br>");
   f.println(Banner_L3 + "</font></p><p>" + _nbsp + "</p>");

   if (getMemoryModel() == LINEAR_64K) f.println("<p><font face=\"Verdana\" size=\"3\"><strong>Memory model: LINEAR 64KB</font></strong><br>");
   if (getMemoryModel() == LINEAR_16M) f.println("<p><font face=\"Verdana\" size=\"3\"><strong>Memory model: LINEAR 16MB</font></strong><br>");
   if (getMemoryModel() == BANKED_64K) {
      f.println("<p><font face=\"Verdana\" size=\"3\"><strong>Memory model: BANKED 64KB</strong></font><br>");
      f.println(_nbsp + _nbsp + "<font face=\"Verdana\" size=\"2\">Bank window start: " + fmtHex4(ClassLinker.BankAddr) + "<br>");
      f.println(_nbsp + _nbsp + "Bank window size: " + fmtHex4(ClassLinker.BankSize) + "<br>");
      f.println(_nbsp + _nbsp + "Physical addr. of first window: " + fmtHex8(ClassLinker.BankPhysAddr) + "<br>");
      f.println(_nbsp + _nbsp + "Physical offset to next window: " + fmtHex8(ClassLinker.BankPhysOffs) + "<br></font>");
   }

   f.println("<p><font face=\"Verdana\" size=\"3\">Formated outputs base address: " + fmtHex(ClassLinker.BaseAddr) + "</font><br>");

   //File header
   f.println("<p><strong><font face=\"Verdana\" size=\"3\">File Header</font></strong><br>");
   f.println(tCyan);

   f.println(trOpen + tdLe200 + ffs + "Magic number:" + tdEndTr);
   f.println(tdLe600 + ffs + "0x" + Convert.Int2HexStr(MAGIC, 8) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "ClassLinker version:" + tdEndTr);
   f.println(tdLe600 + ffs + getVersionNo() + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "Checksum - start offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtHex(ClassLinker.ChecksumStart + ClassLinker.BaseAddr) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "Checksum - length:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtHex(ClassLinker.ChecksumLen) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "Checksum - value:" + tdEndTr);
   f.println(tdLe600 + ffs + "0x" + Convert.Int2HexStr(ClassLinker.Checksum,2) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "Application ID:" + tdEndTr);
   f.println(tdLe600 + ffs + '\"' + ApplicID + '\"' + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "Application description:" + tdEndTr);
   f.println(tdLe600 + ffs + '\"' + ApplicDesc + '\"' + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "Static fields size:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtHex(ClassLinker.staticFieldsSize()) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "Exception table offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtHex(excepListOffs + ClassLinker.BaseAddr) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "main() method offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtAddr(MainOffs, MainBank) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "java/lang/Thread offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtAddr(ThreadOffs, ThreadBank) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "java/lang/Object offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtAddr(ObjectOffs, ObjectBank) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "java/lang/Cloneable offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtAddr(CloneableOffs, CloneableBank) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "java/io/Serializable offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtAddr(SerializableOffs, SerializableBank) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "java/lang/String offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtAddr(StringOffs, StringBank) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "String.value offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtAddr(String_value, StringBank) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "String.count offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtAddr(String_count, StringBank) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "String.offset offset:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtAddr(String_offset, StringBank) + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "Number of classes:" + tdEndTr);
   f.println(tdLe600 + ffs + fmtHex(Classes.size()) + " (" + Classes.size() + ")" + tdTrEnd);

   // Splits MaxFrameMethod, built as name, space, signature, into the qualified method name and
   // the signature.
   String mnh = MaxFrameMethod.substring(0, MaxFrameMethod.indexOf(' '));
   String mns = replaceLtGt(mnh);
   String mts = MaxFrameMethod.substring(MaxFrameMethod.indexOf(' ') + 1);

   f.println(trOpen + tdLe200 + ffs + "Max. Frame Size:" + tdEndTr);
   // Link target: dots before the last one become slashes to match the class anchor, so "a.b.C.m"
   // becomes "a/b/C.m".
   f.println(tdLe600 + ffs + fmtHex(MaxFrame) +
                  " (" + MaxFrame + ")   " + refOpen + mns.substring(0, mns.lastIndexOf('.')).replace('.', '/') +
                  mns.substring(mns.lastIndexOf('.')) + refClose + mns + refEnd +
                  " " + mts + tdTrEnd);
   f.println(trOpen + tdLe200 + ffs + "Max. Instance Size:" + tdEndTr);
   // Dots become slashes so the link matches the class anchor, which uses className().
   f.println(tdLe600 + ffs + fmtHex(MaxInstance) +
                  " (" + MaxInstance + ")   " + refOpen + MaxInstanceClass.replace('.', '/') + refClose +
                  MaxInstanceClass + refEnd + tdTrEnd);
   f.println(tEnd);

   //// ** Class offsets table ** ////

   f.println("<p><strong><font face=\"Verdana\" size=\"3\">Class Offsets Table</font></strong><br>");
   f.println(tCyan);
   f.println(trOpen + tdLeft100 + ffs + "Index" + tdEndTr);
   f.println(tdLeft100 + ffs + "Offset" + tdEndTr);
   f.println(tdLeft100 + ffs + "Class size" + tdEndTr);
   f.println(tdLeft200 + ffs + "Instance size" + tdEndTr);
   f.println(tdLeft400 + ffs + "Name" + tdTrEnd);

   ClassFile cf;

   for (i=0; i < Classes.size(); i++) {
       cf = (ClassFile) Classes.elementAt(i);

       f.println(trOpen + tdLe100 + ffs + i + tdEndTr);
       f.println(tdLe100 + ffs + fmtAddr(cf.Offset, cf.bankNo) + tdEndTr);
       f.println(tdLe100 + ffs + cf.classSize + tdEndTr);
       f.println(tdLe200 + ffs + instanceFieldsSize(cf) + tdEndTr);
       // Each class row links to that class's section anchor.
       f.println(tdLe600 + ffs + refOpen + cf.className() + refClose + cf.className() + refEnd + tdTrEnd);
   }

   f.println(tEnd);

   //// ** Exception offsets table ** ////

   if (SysExcepCount > 0) {

      f.println("<p><strong><font face=\"Verdana\" size=\"3\">Runtime Exceptions Offsets Table</font></strong><br>");
      f.println(tCyan);
      f.println(trOpen + tdLeft100 + ffs + "Index" + tdEndTr);
      f.println(tdLeft100 + ffs + "Offset" + tdEndTr);
      f.println(tdLeft600 + ffs + "Name" + tdTrEnd);

      for (i=1; i <= SysExcepCount; i++) {
          cf = findClass(LinkerControlFile.getParam(Integer.toString(i)));
          if (cf != null) {
             f.println(trOpen + tdLe100 + ffs + i + tdEndTr);
             f.println(tdLe100 + ffs + fmtAddr(cf.Offset, cf.bankNo) + tdEndTr);
             f.println(tdLe600 + ffs + refOpen + cf.className() + refClose + cf.className() + refEnd + tdTrEnd);
          }

      }

      f.println(tEnd);

   }

   //****** ** Names of classes with their methods, fields, and constants ****** **//

   for (i=0; i < Classes.size(); i++) {
       String mName;

       cf = (ClassFile) Classes.elementAt(i);

       //Check if Array Class
       if (cf.className().charAt(0) != '[') {
          //Regular class file

          f.println("<p>" + _nbsp + "</p>");
          // Anchor named by className(), the target of class links throughout the page.
          f.println(anchOpen + cf.className() + anchClose);

          String kind = "CLASS";
          if ((cf.accessFlags & ClassFile.ACC_INTERFACE) > 0) kind = "INTERFACE";
          f.println(tRed);

          f.print("<tr><td><font color=\"#FFFFFF\" face=\"Verdana\"><strong><small>" + kind +
                     ": " + "</small><size=\"3\">" + cf.className());
          f.println("<small>   (" + cf.classSize + " bytes</small>)</strong></font></td></tr>");
          f.println(tEnd);

          //File info
          f.println(tYellow);
          f.println(trOpen + tdLe200 + ffs + "Index:" + tdEndTr);
          f.println(tdLe600 + ffs + i + tdTrEnd);
          f.println(trOpen + tdLe200 + ffs + "Offset:" + tdEndTr);
          f.println(tdLe600 + ffs + fmtAddr(cf.Offset, cf.bankNo) + tdTrEnd);
          f.println(trOpen + tdLe200 + ffs + "Access flags:" + tdEndTr);
          f.print(tdLe600 + ffs + fmtHex4(cf.accessFlags));
          if (cf.accessFlags != 0)
             f.print(" (" + cf.flagsToString(cf.accessFlags) + ")");
          f.println(tdTrEnd);
          f.println(trOpen + tdLe200 + ffs + "Interfaces table offset:" + tdEndTr);
          f.println(tdLe600 + ffs + fmtAddr(cf.interfacesOffset, cf.bankNo) + tdTrEnd);
          f.println(trOpen + tdLe200 + ffs + "Super offset:" + tdEndTr);
          f.print(tdLe600 + ffs + ((cf.superOffset > 0) ? fmtAddr(cf.superOffset, cf.superBankNo) : "-"));
          if (cf.superOffset > 0) f.print(" (" + cf.superClass.arg1.strValue + ")");
          f.println(tdTrEnd);
          f.println(trOpen + tdLe200 + ffs + "run() offset:" + tdEndTr);
          f.println(tdLe600 + ffs + ((cf.runOffs > 0) ? fmtAddr(cf.runOffs, cf.bankNo) : "-") + tdTrEnd);
          f.println(trOpen + tdLe200 + ffs + "&lt;clinit&gt; offset:" + tdEndTr);
          f.println(tdLe600 + ffs + ((cf.clinitOffs > 0) ? fmtAddr(cf.clinitOffs, cf.bankNo) : "-") + tdTrEnd);
          f.println(trOpen + tdLe200 + ffs + "Methods count:" + tdEndTr);
          f.println(tdLe600 + ffs + fmtHex(cf.countMethods()) + " (" + cf.countMethods() + ")" + tdTrEnd);
          f.println(trOpen + tdLe200 + ffs + "Methods table offset:" + tdEndTr);
          f.println(tdLe600 + ffs + fmtAddr(cf.methTableOffset, cf.bankNo) + tdTrEnd);
          f.println(tEnd);

          //LIST CONSTANT POOL ITEMS //

          f.print("<p><strong><font face=\"Verdana\" size=\"2\">Constant Pool Offsets Table</font></strong><br>");
          f.println(tYellow);
          f.println(trOpen + tdLeft100 + ffs + "Index" + tdEndTr);
          f.println(tdLeft100 + ffs + "Offset" + tdEndTr);
          f.println(tdLeft200 + ffs + "Type" + tdEndTr);
          f.println(tdLeft400 + ffs + "Name/Value" + tdTrEnd);

          for (int j=0; j < cf.poolSize(); j++) {

             if (cf.Pool(j).required) {

               f.println(trOpen + tdLe100 + ffs + fmtHex4(cf.Pool(j).Index) + tdEndTr);

               int poolOffs, bn;
               poolOffs = bn = 0;
               String q = "";

               switch (cf.Pool(j).type) {
                case ConstantPoolInfo.UNICODE:
                case ConstantPoolInfo.Utf8:

                        poolOffs = cf.Pool(j).ConstOffset;
                        q = '\"' + cf.Pool(j).strValue + '\"';
                        bn = cf.bankNo;

                        break;

                case ConstantPoolInfo.DOUBLE:
                case ConstantPoolInfo.INTEGER:
                case ConstantPoolInfo.LONG:
                case ConstantPoolInfo.FLOAT:

                        poolOffs = cf.Pool(j).ConstOffset;
                        q = cf.Pool(j).strValue;
                        bn = cf.bankNo;

                        break;

                case ConstantPoolInfo.STRING:

                        q = '\"' + cf.Pool(j).arg1.strValue + '\"';
                        poolOffs = cf.Pool(j).ConstOffset;
                        bn = cf.bankNo;

                        break;

                case ConstantPoolInfo.CLASS:

                        String tmp = cf.Pool(j).arg1.strValue;
                        ClassFile c = null;
                        q = tmp;

                        if (tmp.charAt(0) == '[') c = findClass(tmp);
                        else c = findClass(getClearName(tmp));

                        if (c == null) {
                           poolOffs = 0;
                           q = "Error: class not found";
                        }
                        else {
                           poolOffs = c.Offset;
                           bn = c.bankNo;
                        }

                        break;

                case ConstantPoolInfo.METHODREF:
                case ConstantPoolInfo.FIELDREF:
                case ConstantPoolInfo.INTERFACE:

                        ClassFile class_desc = findClass(cf.Pool(j).getClassName());

                        if (class_desc != null) {

                           if (cf.Pool(j).type == ConstantPoolInfo.FIELDREF) {

                              int fNo = class_desc.findField(cf.Pool(j).getName(),
                                                             cf.Pool(j).getDesc());

                              if (fNo != -1) {
                                 poolOffs = class_desc.Field(fNo).Offset;
                                 bn = class_desc.bankNo;
                              }

                           }
                           else {
                              int mNo = class_desc.findMethod(cf.Pool(j).getName(),
                                                              cf.Pool(j).getDesc());
                              if (mNo != -1) {
                                 poolOffs = class_desc.Method(mNo).Offset;
                                 bn = class_desc.bankNo;
                              }

                           }

                        }

                        q = cf.Pool(j).getClassName() + "." + cf.Pool(j).getName();

                        break;

               }

               // Escaped so names like <init> display as text instead of being read as markup.
               String ts = replaceLtGt(q);

               f.println(tdLe100 + ffs + fmtAddr(poolOffs, bn) + tdEndTr);
               f.println(tdLe200 + ffs + cf.Pool(j).name + tdEndTr);

               // Resolved CLASS, INTERFACE and METHODREF rows link to their class or method
               // anchors; FIELDREF rows link to the owning class's fields anchor even when the
               // field was not found; all others are plain text.
               if (poolOffs > 0 && (cf.Pool(j).type == ConstantPoolInfo.CLASS || cf.Pool(j).type == ConstantPoolInfo.INTERFACE || cf.Pool(j).type == ConstantPoolInfo.METHODREF))
                  f.println(tdLe400 + ffs + refOpen + ts + refClose + ts + refEnd + tdTrEnd);
               else
                  if (cf.Pool(j).type == ConstantPoolInfo.FIELDREF)
                     f.println(tdLe400 + ffs + refOpen + cf.Pool(j).getClassName() +
                                       "__fields" + refClose + ts + refEnd + tdTrEnd);
                  else
                     f.println(tdLe400 + ffs + ts + tdTrEnd);
             }

          }

          f.println(tEnd);

          //LIST CLASS METHODS

          f.print("<p><strong><font face=\"Verdana\" size=\"2\">Method Hashcode/Offsets Table</font></strong><br>");
          f.println(tYellow);
          f.println(trOpen + tdLeft100 + ffs + "Hashcode" + tdEndTr);
          f.println(tdLeft100 + ffs + "Offset" + tdEndTr);
          f.println(tdLeft100 + ffs + "Frame size" + tdEndTr);
          f.println(tdLeft600 + ffs + "Name & Signature" + tdTrEnd);

          MethodInfo mt;

          //'constructor' objects must be loaded in strict order

          //Find and save constructor method first
          int constr_no = cf.findMethod("<init>", "()V");

          if (constr_no != -1 && cf.Method(constr_no).required) {
            mt = cf.Method(constr_no);

            f.println(trOpen + tdLe100 + ffs + fmtHex4(mt.hashcode) + tdEndTr);
            f.println(tdLe100 + ffs + fmtAddr(mt.Offset, cf.bankNo) + tdEndTr);
            f.println(tdLe100 + ffs + mt.FrameSize + tdEndTr);
            mName = replaceLtGt(cf.className() + "." + mt.methodName());
            f.println(tdLe600 + ffs + refOpen + mName + refClose + mName + refEnd + " " +
                      mt.methodSignat() + tdTrEnd);
          }

          //Find and save constructor method first
          constr_no = cf.findMethod("<init>", "(Ljava/lang/String;)V");

          if (constr_no != -1 && cf.Method(constr_no).required) {
            mt = cf.Method(constr_no);

            f.println(trOpen + tdLe100 + ffs + fmtHex4(mt.hashcode) + tdEndTr);
            f.println(tdLe100 + ffs + fmtAddr(mt.Offset, cf.bankNo) + tdEndTr);
            f.println(tdLe100 + ffs + mt.FrameSize + tdEndTr);
            mName = replaceLtGt(cf.className() + "." + mt.methodName());
            f.println(tdLe600 + ffs + refOpen + mName + refClose + mName + refEnd +
                      " " + mt.methodSignat() + tdTrEnd);
          }

          for (int j=0; j < cf.methodsSize(); j++) {

            if (cf.Method(j).required && !cf.Method(j).written) {

               mt = cf.Method(j);
               f.println(trOpen + tdLe100 + ffs + fmtHex4(mt.hashcode) + tdEndTr);
               f.println(tdLe100 + ffs + fmtAddr(mt.Offset, cf.bankNo) + tdEndTr);
               f.println(tdLe100 + ffs + mt.FrameSize + tdEndTr);
               mName = replaceLtGt(cf.className() + "." + mt.methodName());
               f.println(tdLe600 + ffs + refOpen + mName + refClose + mName + refEnd +
                         " " + mt.methodSignat() + tdTrEnd);

            }

         }

         f.println(tEnd);

         //List non-system class constants
         f.print("<p><strong><font face=\"Verdana\" size=\"2\">Constants</font></strong><br>");
         f.println(tYellow);
         f.println(trOpen + tdLeft100 + ffs + "Offset" + tdEndTr);
         f.println(tdLeft100 + ffs + "Type" + tdEndTr);
         f.println(tdLeft100 + ffs + "Size" + tdEndTr);
         f.println(tdLeft100 + ffs + "Hashcode" + tdEndTr);
         f.println(tdLeft400 + ffs + "Value" + tdTrEnd);

         for (int k=0; k < cf.poolSize(); k++) {
            ConstantPoolInfo ci = cf.Pool(k);

            if (
                ci.required &&
                (ci.type == ConstantPoolInfo.STRING ||
                 ci.type == ConstantPoolInfo.INTEGER ||
                 ci.type == ConstantPoolInfo.FLOAT)
            ) {
               // Strings take their size from arg1; integers and floats use their own Size.
               int si = ci.Size;
               String _hc = "-";
               String _val = "";

               switch (ci.type) {
                 case ConstantPoolInfo.INTEGER:
                                _val = new Integer(ci.intValue).toString();
                                break;

                 case ConstantPoolInfo.FLOAT:
                                _val = new Float(ci.floatValue).toString();
                                break;

                 case ConstantPoolInfo.STRING:
                                si = ci.arg1.Size;
                                _hc = fmtHex4(ci.hashcode);
                                _val = replaceLtGt('\"' + ci.arg1.strValue + '\"');
                                break;
               }

               f.println(trOpen + tdLe100 + ffs + fmtAddr(ci.ConstOffset, cf.bankNo) + tdEndTr);
               f.println(tdLe100 + ffs + ci.name + tdEndTr);
               f.println(tdLe100 + ffs + si + tdEndTr);
               f.println(tdLe100 + ffs + _hc + tdEndTr);
               f.println(tdLe400 + ffs + _val + tdTrEnd);
            }

         }

         f.println(tEnd);

         //LIST CLASS FIELDS
         f.println(anchOpen + cf.className() + "__fields" + anchClose);
         // Fields table follows the anchor that FIELDREF links point to.
         f.print("<p><strong><font face=\"Verdana\" size=\"2\">Fields</font></strong><br>");
         f.println(tYellow);
         f.println(trOpen + tdLeft100 + ffs + "Offset" + tdEndTr);
         f.println(tdLeft300 + ffs + "Name" + tdEndTr);
         f.println(tdLeft100 + ffs + "Type" + tdEndTr);
         f.println(tdLeft100 + ffs + "Index" + tdEndTr);
         f.println(tdLeft200 + ffs + "Flags" + tdTrEnd);

         for (int fi=0; fi < cf.fieldsSize(); fi++) {

            if (cf.Field(fi).required) {
               f.println(trOpen + tdLe100 + ffs + fmtAddr(cf.Field(fi).Offset, cf.bankNo) + tdEndTr);
               f.println(tdLe300 + ffs + cf.Field(fi).name.strValue + tdEndTr);

               String ts = cf.Field(fi).signature.strValue;
               // Shows the converted type next to strType's name for the same descriptor.
               f.println(tdLe100 + ffs + cf.Field(fi).signature.convertType(ts) +
                         " (" + ConstantPoolInfo.strType(ts) + ")" + tdEndTr);
               // Only the low 13 bits of the index are shown, as in the text map.
               f.println(tdLe100 + ffs + (cf.Field(fi).Index & 0x1FFF) + tdEndTr);
               f.println(tdLe200 + ffs + cf.flagsToString(cf.Field(fi).accessFlags) +
                                   _nbsp + tdTrEnd);
            }

         }

         f.println(tEnd);

         if (cf.interfacesSize() > 0) {
            f.print("<p><strong><font face=\"Verdana\" size=\"2\">");
            f.print("Interfaces offset table</font></strong><br>");
            f.println(tYellow);
            f.println(trOpen + tdLeft100 + ffs + "Index" + tdEndTr);
            f.println(tdLeft100 + ffs + "Offset" + tdEndTr);
            f.println(tdLeft600 + ffs + "Interface" + tdTrEnd);

            for (int k=0; k < cf.interfacesSize(); k++) {

              ClassFile c = findClass(cf.Interface(k).arg1.strValue);

              f.println(trOpen + tdLe100 + ffs + k + tdEndTr);
              f.println(tdLe100 + ffs + fmtAddr(c.Offset, c.bankNo) + tdEndTr);
              f.println(tdLe600 + ffs + refOpen + c.className() + refClose + c.className() + refEnd + tdTrEnd);
            }

            f.println(tEnd);
         }

         for (int meth_i=0; meth_i < cf.methodsSize(); meth_i++) {

           if (!cf.Method(meth_i).required) continue;

           f.println("<p>" + _nbsp + "</p>");
           // mName uses the raw method name for the anchor so method links from the pool and hash
           // tables land here.
           mName = cf.className() + "." + cf.Method(meth_i).name.strValue;
           f.println(anchOpen + replaceLtGt(mName) + anchClose);
           f.println(tYellow);
           f.println(trOpen + tdLeft800 + ffs + "<strong>Method: </strong>" +
                        replaceLtGt(mName) + " " + cf.Method(meth_i).methodSignat() + tdTrEnd);
           f.println(tEnd);

           f.println(tYellow);
           f.println(trOpen + tdLe200 + ffs + "Offset:" + tdEndTr);
           f.println(tdLe600 + ffs + fmtAddr(cf.Method(meth_i).Offset, cf.bankNo) + tdTrEnd);

           if ((cf.Method(meth_i).accessFlags & ClassFile.ACC_NATIVE) > 0) {
              f.println(trOpen + tdLe200 + ffs + "Native index:" + tdEndTr);
              f.println(tdLe600 + ffs + fmtHex(cf.Method(meth_i).NativeOffset) + " (" + cf.Method(meth_i).NativeOffset + ")" + tdTrEnd);
              f.println(trOpen + tdLe200 + ffs + "Native signature:" + tdEndTr);
              // The native name turns slashes and dots into underscores, matching the names
              // written into the lookup files: "pkg/Cls.meth" becomes "pkg_Cls_meth".
              f.println(tdLe600 + ffs + to_name(mName) + tdTrEnd);

            }

            f.println(trOpen + tdLe200 + ffs + "Access flags:" + tdEndTr);
            f.print(tdLe600 + ffs + fmtHex4(cf.Method(meth_i).accessFlags));
            if (cf.Method(meth_i).accessFlags > 0)
               f.print(" (" + cf.flagsToString(cf.Method(meth_i).accessFlags) + ")");
            f.println(tdTrEnd);
            f.println(trOpen + tdLe200 + ffs + "Locals size:" + tdEndTr);
            f.println(tdLe600 + ffs + fmtHex(cf.Method(meth_i).LocalsSize) + tdTrEnd);
            f.println(trOpen + tdLe200 + ffs + "Bytecodes size:" + tdEndTr);
            f.println(tdLe600 + ffs + fmtHex(cf.Method(meth_i).CodeSize) + tdTrEnd);
            int size = ofd.methodHdrSize();
            f.println(trOpen + tdLe200 + ffs + "Bytecodes start:" + tdEndTr);
            f.println(tdLe600 + ffs + fmtAddr(cf.Method(meth_i).Offset + size, cf.bankNo) + tdTrEnd);
            f.println(trOpen + tdLe200 + ffs + "Hashcode:" + tdEndTr);
            f.println(tdLe600 + ffs + fmtHex4(cf.Method(meth_i).hashcode) + tdTrEnd);
            f.println(trOpen + tdLe200 + ffs + "nArgs words:" + tdEndTr);
            f.println(tdLe600 + ffs + cf.Method(meth_i).nArgs + tdTrEnd);

            //Exception table
            f.println(trOpen + "<td width=\"200\" valign=\"top\">" + ffs + "Exception table:" + tdEndTr);

            int etCount = cf.Method(meth_i).countExcepTableEntries();

            if (etCount == 0)
               f.println(tdLe600 + ffs + "-" + tdTrEnd);
            else {
              // The handler list is a table nested inside the right-hand cell.
              f.println(tdLe600);
              f.println("<table border=\"0\" width=\"600\" cellspacing=\"3\"" + bgYellow + ">");
              f.println(trOpen + tdLeft100 + ffs + "Start PC" + tdEndTr);
              f.println(tdLeft100 + ffs + "End PC" + tdEndTr);
              f.println(tdLeft100 + ffs + "Handler PC" + tdEndTr);
              f.println(tdLeft300 + ffs + "Catch type" + tdTrEnd);

              for (int k=0; k < etCount; k++) {
                  ExceptionTableData ed = cf.Method(meth_i).getExcepTableEntry(k);
                  if (ed == null) continue;

                  f.println(trOpen + tdLe100 + ffs + fmtHex4(ed.StartPC) + tdEndTr);
                  f.println(tdLe100 + ffs + fmtHex4(ed.EndPC) + tdEndTr);
                  f.println(tdLe100 + ffs + fmtHex4(ed.HandlerPC) + tdEndTr);

                  if (ed.CatchType == null) //Finally clause? (aka catch all clause)
                     f.println(tdLe300 + ffs + "0xFFFF - finally clause" + tdTrEnd);
                  else {

                     f.print(tdLe300 + ffs + fmtHex4(ed.CatchType.Index));
                     ClassFile c = findClass(getClearName(ed.CatchType.arg1.strValue));
                     if (c != null)
                        f.print(refOpen + c.className() + refClose + c.className() + refEnd);
                     f.println(tdTrEnd);
                  }

              }

              f.println(tEnd);
              f.println(tdEnd);

            }

            f.println(tEnd);
         }

      }
      else {

         //Array Class
         f.println("<p>" + _nbsp + "</p>");
         f.println(anchOpen + cf.className() + anchClose);
         f.println(tBlue);

         f.print("<tr><td><font color=\"#FFFFFF\" face=\"Verdana\" size=\"3\"><strong>" +
                    cf.className());
         f.println("<small>   (Array class info)</small></strong></font></td></tr>");
         f.println(tEnd);

         f.println(tYellow);
         f.println(trOpen + tdLe200 + ffs + "Index:" + tdEndTr);
         f.println(tdLe600 + ffs + i + tdTrEnd);
         f.println(trOpen + tdLe200 + ffs + "Offset:" + tdEndTr);
         f.println(tdLe600 + ffs + fmtAddr(cf.Offset, cf.bankNo) + tdTrEnd);
         f.println(trOpen + tdLe200 + ffs + "Access flags:" + tdEndTr);
         f.print(tdLe600 + ffs + fmtHex4(cf.accessFlags));
         if (cf.accessFlags != 0)
            f.print(" (" + cf.flagsToString(cf.accessFlags) + ")");
         f.println(tdTrEnd);

         f.println(trOpen + tdLe200 + ffs + "Array type:" + tdEndTr);
         f.println(tdLe600 + ffs + cf.arrayType + " - " + ConstantPoolInfo.strType(convertType(cf.arrayType)));

         f.println(trOpen + tdLe200 + ffs + "Array's class type:" + tdEndTr);

         // An element class offset of 0 shows "-", as for primitive arrays.
         if (cf.arrayTypeClassOffs > 0) {
             f.println(tdLe600 + ffs + fmtAddr(cf.arrayTypeClassOffs, cf.arrayTypeBankNo) +
                            " (" + refOpen + cf.arrayTypeClass + refClose + cf.arrayTypeClass +
                                refEnd + ")" + tdTrEnd);
         }
         else
            f.println(tdLe600 + ffs + "-" + tdTrEnd);

         f.println(tEnd);
      }

   }

   f.println("</body>\r\n");
   f.println("</html>");
}

/**
 * Only < and > are escaped; & and quotes pass through, and null or empty input gives "": "<init>"
 * becomes "&lt;init&gt;".
 */
static String replaceLtGt(String s) { //Replace 'less than' char with html code
StringBuffer sb = new StringBuffer();
char c;

   if (s == null || s.length() == 0) return ("");

   for (int i=0; i < s.length(); i++)
       switch (c = s.charAt(i)) {

         case '<': sb.append("&lt;"); break;

         case '>': sb.append("&gt;"); break;

         default: sb.append(c);
       }

   return (sb.toString());
}

/**
 * Numbers each required native method: classes whose name starts with a SysNativePackages prefix
 * get 0xF000 plus their key's distance from SysNativePackages in the linker control file, the rest
 * get 0, 1, 2, ... and their names are written into lookup files built from templates.
 */
static boolean processNativeMethods() { //Resolve native methods & write the native lookup file
Vector v = new Vector();
String s;
MethodInfo mi;
ClassFile cf;
boolean IsOk = true;

   // Without any native methods, no templates are needed and no lookup files are written.
   if (!haveNativeMethods()) {
      return (true); //->No native methods
   }

   s = LinkerControlFile.getParam("SysNativePackages");

   // Package prefixes are separated by semicolons; an empty list is an error.
   StringTokenizer st = new StringTokenizer(s,";");

   if (st.countTokens() == 0) {
      System.out.println("Error: No system packages specified by 'SysNativePackages' parameter\n" +
                         "       in the ClassLinker.control file.");
      return (false);
   }

   String[] arr = new String[st.countTokens()];

   for (int i=0; i < arr.length; i++) arr[i] = st.nextToken();

   int ctr = 0; //For numbering native methods
   boolean msg_status = false; //Save it only once

   for (int i=0; i < Classes.size(); i++) {

       cf = (ClassFile) Classes.elementAt(i);

       for (int j=0; j < cf.methodsSize(); j++) { //Check all methods

           mi = cf.Method(j);

           //Save only reqired native methods
           if (!mi.required || (mi.accessFlags & ClassFile.ACC_NATIVE) == 0)
              continue;

           StringBuffer methodName = new StringBuffer();
           methodName.append(cf.className() + "." + mi.methodName());

           //Find the method among required system packages
           int p;
           // The first prefix the class name starts with decides it is a system class; matching is
           // a plain startsWith.
           for (p=0; p < arr.length; p++)
               if (cf.className().startsWith(arr[p])) break;

           if (p < arr.length) { //Method found in the system list
              //Try to find it in linker's control file
              int idx1 = LinkerControlFile.hasParam("SysNativePackages");
              // Positions from hasParam are used arithmetically: SysNativePackages at 10 and the
              // method key at 13 give 0xF000 + 2.
              int idx2 = LinkerControlFile.hasParam(methodName.toString());

              // Every missing system method is reported, and the link fails after the loop.
              if (idx1 == -1 || idx2 == -1) {
                 if (!msg_status) {
                    System.out.println("");
                    msg_status = true;
                 }

                 System.out.println("Error: Method not found in " + CLASS_LINKER_CONTROL_FILE + ": " + methodName);
                 IsOk = false;
              }
              else
                 mi.NativeOffset = 0xF000 + (idx2 - idx1 - 1);

           }
           else {
              // ctr and v advance together, so the i-th name in v is the method with NativeOffset
              // i.
              mi.NativeOffset = ctr++;
                v.addElement(methodName.toString());
           }

       }

   }

   // Lookup files are only written when every system native resolved.
   if (!IsOk) return (false);

   //--> Write native lookup file(s)
   String lookupName = AppControlFile.getParam("NativeLookupFile");
   // NativeLookupFile defaults to lookup.c; a .c, .cc or .cpp extension names the C file and the
   // assembler file gets .asm, while any other extension names the assembler file and the C file
   // gets .c.
   if (lookupName.length() == 0) lookupName = "lookup.c";
   File f = new File(lookupName);
   String pureLookup = f.getName();
   String fileExt = ".c";

   int extIdx = pureLookup.lastIndexOf('.');

   if (extIdx != -1) {
      fileExt = pureLookup.substring(extIdx, pureLookup.length());
      pureLookup = pureLookup.substring(0, extIdx);
   }

   String cExt, asmExt;

   if (fileExt.equals(".c") || fileExt.equals(".cc") || fileExt.equals(".cpp")) {
      cExt = fileExt;
      asmExt = ".asm";
   }
   else {
      cExt = ".c";
      asmExt = fileExt;
   }

   // Output goes to the lookup name's directory, or "." when it has none: "out/natives.s" gives
   // out/natives.c and out/natives.s.
   String dirName = new String(".");

   if (f.getParent() != null && f.getParent().length() > 0)
      dirName = f.getParent();

   String cFile = dirName + fSep + pureLookup + cExt;
   String asmFile = dirName + fSep + pureLookup + asmExt;

   // Templates are searched on java.class.path first; LinkClassPath is tried only when neither was
   // found there.
   LineNumberReader asm_lr = openCLInputFile(classPath, "native_asm.template");
   LineNumberReader c_lr = openCLInputFile(classPath, "native_c.template");

   // A missing template means its output file is not created; only both missing is an error.
   if (asm_lr == null && c_lr == null &&
       AppControlFile.hasParam("LinkClassPath") != -1) {
      String lcp = AppControlFile.getParam("LinkClassPath");
      asm_lr = openCLInputFile(lcp, "native_asm.template");
      c_lr = openCLInputFile(lcp, "native_c.template");
   }

   if (asm_lr == null && c_lr == null) {
      System.out.println("Error: Unable to find templates for native method files.\n" +
                         "       Make sure that CLASSPATH or LinkClassPath point to their location.");
      return (false);
   }

   //Open output files
   PrintWriter asm_pw = null;
   PrintWriter c_pw = null;

   try {
      // Each output file is opened only when its template was found.
      if (asm_lr != null)
         asm_pw = new PrintWriter(new FileWriter(asmFile));

      if (c_lr != null)
         c_pw = new PrintWriter(new FileWriter(cFile));

   }
   catch (IOException e) {
      printStack(e);
      System.out.println("Error: Unable to create native lookup file(s).");
      return (false);
   }

   try {
      // writeNativeFile returns at once for a missing template or writer, so calling it for both
      // is harmless.
      writeNativeFile(asm_lr, asm_pw, v);
      writeNativeFile(c_lr, c_pw, v);
   }
   catch (Exception e) {
      printStack(e);
      System.out.println("Error: Unable to create native method lookup file(s).");
      return (false);
   }

   try {

      if (asm_lr != null) asm_lr.close();
      if (c_lr != null) c_lr.close();
      if (asm_pw != null) asm_pw.close();
      if (c_pw != null) c_pw.close();

   }
   catch (Exception e) {
      printStack(e);
      System.out.println("Error: Unable to close native lookup file(s).");
      return (false);
   }

   //<-- Write native lookup file(s)

   if (!QuietMode)
      System.out.println("Native lookup file(s) created in: " + dirName);

   return (true);
}

/**
 * Copies a template line by line: a line holding $NATIVE_METHOD is repeated once per name in v
 * with the tag replaced, and other lines get the first occurrence of each of the version, date,
 * base address and bank address tags replaced.
 */
static void writeNativeFile(LineNumberReader lr, PrintWriter pw, Vector v)
   throws IOException {
//Writes to the target native lookup file(s)
final String cl_ver = "$CL_VERSION";
final String dateTag = "$DATE_CREATED";
final String appTag = "$JAVA_APP_START";
final String nmTag = "$NATIVE_METHOD";
final String abTag = "$BANK_START";

   // Nothing is written when either side is missing.
   if (lr == null || pw == null) return;

   while (true) {
         //Read line
      String line = lr.readLine();

      if (line == null) break;
      // sb starts as the raw line and is updated by every replacement, so it always holds the
      // current text when printed.
      StringBuffer sb = new StringBuffer(line);
      int idx;

      //Check for native functions
      if ((idx = line.indexOf(nmTag)) != -1)
         for (int k=0; k < v.size(); k++) {
           // With no application natives, v is empty and the tagged template line disappears from
           // the output.
           String func = (String) v.elementAt(k);
           sb.setLength(0);
           sb.append(line.substring(0, idx));
           sb.append(to_name(func));
           sb.append(line.substring(idx + nmTag.length(), line.length()));
           pw.println(sb);
         }
      else {
         //Check for version tag
         if ((idx = line.indexOf(cl_ver)) != -1) {
            // Only the first occurrence of each tag in a line is replaced.
            sb.setLength(0);
            sb.append(line.substring(0, idx));
            sb.append(getVersionNo());
            sb.append(line.substring(idx + cl_ver.length(), line.length()));
            line = sb.toString();
         }

         //Check for date string
         if ((idx = line.indexOf(dateTag)) != -1) {
            sb.setLength(0);
            sb.append(line.substring(0, idx));
            sb.append((new Date()).toString());
            sb.append(line.substring(idx + dateTag.length(), line.length()));
            line = sb.toString();
         }

         //Check for application start
         if ((idx = line.indexOf(appTag)) != -1) {
            sb.setLength(0);
            sb.append(line.substring(0, idx));
            // Base address in lowercase hex without padding, for example 0x8000.
            sb.append("0x" + Integer.toHexString(ClassLinker.BaseAddr));
            sb.append(line.substring(idx + appTag.length(), line.length()));
            line = sb.toString();
         }

         //Check for bank address
         if ((idx = line.indexOf(abTag)) != -1) {
            sb.setLength(0);

            sb.append(line.substring(0, idx));
            sb.append("0x" + Integer.toHexString(ClassLinker.BankAddr));
            sb.append(line.substring(idx + abTag.length(), line.length()));
         }

         // The line is printed whether or not any tag was replaced.
         pw.println(sb);
      }

   }

}

/**
 * "pkg/Cls.meth" becomes "pkg_Cls_meth".
 */
static String to_name(String func) { //Replace all '/' and '.' with '_'
   return (func.replace('/', '_').replace('.', '_'));
}

/**
 * True as soon as any loaded class reports a native method.
 */
static boolean haveNativeMethods() {
  for (int i=0; i < Classes.size(); i++) {
      if (((ClassFile) Classes.elementAt(i)).haveNativeMethods())
         return (true);
  }

  return (false);
}

/**
 * Strips array brackets and an L...; wrapper: "[[Ljava/lang/String;" and "Ljava/lang/String;" both
 * give "java/lang/String", "[I" gives "I", and plain names are returned unchanged.
 */
static String getClearName(String className) {
int pos = 0, l;

  if (className.length() == 0) return ("");

  l = className.length();

  // Skips every leading '[', whatever the array depth.
  if (className.charAt(pos) == '[')
     while (className.charAt(pos) == '[') pos++;

  // The L...; wrapper is only removed when the name also ends with ';'; the result ends at the
  // first ';'.
  if (className.charAt(pos) == 'L' && className.charAt(className.length() - 1) == ';') {
     pos++; l = pos;
     while (className.charAt(l) != ';') l++;
  }

  // Empty input returns "" before any character is read.
  return (className.substring(pos, l));
}

/**
 * Writes one list file per semicolon-separated entry from -l or ListFile, reading the matching
 * .java source; every failure is only a warning and the method always returns true.
 */
static boolean writeListFile() {
//Creates list file(s)
String args = null;
String listFile = null;
String pureListFile = null;

  // Without -l and without ListFile there is nothing to do.
  if (ListIndex == -1 && AppControlFile.hasParam("ListFile") == -1)
     return (true); //Really nothing to do

  // -l takes precedence over the ListFile control parameter.
  if (ListIndex != -1)
     args = appArgs[ListIndex];
  else
     args = AppControlFile.getParam("ListFile");

  // Empty tokens between semicolons are not returned, so only named entries are counted.
  StringTokenizer st = new StringTokenizer(args, ";", false);
  int srcNo = st.countTokens();
  int i = 0;

  while (i < srcNo) {
        //Get the next string/file
     listFile = st.nextToken();

     if (listFile == null || listFile.length() == 0) {
        i++; continue;
     }

     File f = new File(listFile);
     pureListFile = f.getName();

     StringBuffer path = null;

     if (f.getParent() == null)
        path = new StringBuffer("");
     else
        path = new StringBuffer(f.getParent() + fSep);

     //Generate java source name & list name
     StringBuffer srcName = new StringBuffer();
     StringBuffer listName = new StringBuffer();
     // "src/Hello.java" gives the stem "Hello", source src/Hello.java and list src/Hello.list,
     // with .html added when ListFileHtml=Y.
     int j = pureListFile.lastIndexOf('.');

     // Same extension rule as the map name: the cut is skipped when the last dot follows another
     // dot.
     if (j != -1 && (j <= 0 || (j > 0 && pureListFile.charAt(j - 1) != '.')))
        pureListFile = pureListFile.substring(0, j);
     listName.append(path.toString() + pureListFile);

     srcName.append(listName.toString()); srcName.append(".java");
     listName.append(".list");

     // The HTML suffix is appended after .list, giving names like Hello.list.html.
     if (AppControlFile != null && AppControlFile.hasParam("ListFileHtml", "Y") != -1)
        listName.append(".html");

     PrintWriter f_pw;
     LineNumberReader f_lr;

     try {

       f_pw = new PrintWriter(new FileWriter(listName.toString()));
       f_lr = new LineNumberReader(new FileReader(srcName.toString()));

     }
     catch (Exception e) {
       printStack(e);
       System.out.println("Warning: Unable to create list file \"" + listName + "\"");
       i++;
       continue;
     }

     if (!QuietMode && i == 0)
        System.out.println("Creating " + srcNo + " list file" + ((srcNo == 1) ? "" : "s") + "...");

        //Retrieve class
        int k = 0;
        // The class is matched on the file-name part of the entry, without its extension. When none
        // matches, the list file is still created and left empty.
        ClassFile cf = null;

        for (; k < Classes.size(); k++) {
            cf = (ClassFile) Classes.elementAt(k);
            if (cf.pureClassName().compareTo(pureListFile) == 0)
               break; //We found it
        }

        // printListFile only runs when a class was matched.
        if (k < Classes.size()) {
           //Get default classes/methods etc. offsets and sizes
           //Values are given by general class-file format or defined
           //as constants in appropriate object definitions
           OutputFileDefinition ofd = new OutputFileDefinition(getMemoryModel());

           try {
               // Addresses in the list start from BaseAddr in linear models and BankAddr in the
               // banked model.
               cf.printListFile(f_pw, f_lr, (AppControlFile.hasParam("ListFileHtml", "Y") != -1),
                                (getMemoryModel() != ClassLinker.BANKED_64K) ? ClassLinker.BaseAddr : ClassLinker.BankAddr,ofd);
           }
           catch (Exception e) {
             printStack(e);
             System.out.println("\nWarning: Unable write to list file for class '" +
                                pureListFile + "'");
             i++; continue;
           }

        }

        try {

           if (f_pw != null) f_pw.close();
           if (f_lr != null) f_lr.close();

        }
        catch (Exception e) {
           System.out.println("Warning: Unable to close list files.\n");
        }

     i++;
  }

  return (true);
}

/**
 * Reads BaseAddr as hex with a lowercase "0x" prefix or as decimal, defaulting to 0 when absent,
 * and throws with a message when it cannot be parsed or exceeds the model's limit.
 */
static void getBaseAddr() throws Exception {
//Get base address of the code if it's there
String baseAddr = null;

   BaseAddr = 0;

   // A missing BaseAddr leaves 0.
   if (AppControlFile.hasParam("BaseAddr") == -1) return;

   baseAddr = AppControlFile.getParam("BaseAddr");

   try {
      // Only a lowercase "0x" prefix selects hex; "0X1000" fails decimal parsing and raises the
      // format error.
      if (baseAddr.startsWith("0x"))
         BaseAddr = Integer.parseInt(baseAddr.substring(2), 16);
      else
         BaseAddr = Integer.parseInt(baseAddr, 10);
   }
   catch (NumberFormatException e) {
      throw new Exception("\nError: Invalid address format: BaseAddr=" + baseAddr);
   }

   if (getMemoryModel() == LINEAR_16M) {
      // Compared unsigned: "-1" parses to 0xFFFFFFFF, which is above the limit and rejected.
      if ((BaseAddr & 0xFFFFFFFFL) >= LINEAR_16M_LIMIT) {
         throw new Exception("\nError: BaseAddr (0x" + Convert.Int2HexStr(BaseAddr,8) +
                             ") exceeds end addr. limit 0x" + Convert.Int2HexStr((int) LINEAR_16M_LIMIT,8));
      }
   }
   else
      if (BaseAddr >= LINEAR_64K_LIMIT) {
         throw new Exception("\nError: BaseAddr (0x" + Convert.Int2HexStr(BaseAddr,8) + ") exceeds 64KB limit.");
      }

}

/**
 * Parses BankAddr as "start[,size]" and BankPhysicalAddr as "addr[,step]", checking each against
 * the 64 KB space, BaseAddr and each other; both parameters are required.
 */
static void getBankAddr() throws Exception {
String bankStart = null;
String bankSize = null;

   BankAddr = 0;
   // Size defaults to 0x2000 when BankAddr gives only a start.
   BankSize = 0x2000; //Default to 8KB bank window length

   if (AppControlFile.hasParam("BankAddr") == -1)
      throw new Exception("\nError: Unable to find 'BankAddr' parameter in " +
                          ClassLinker.AppControlFile.getFileName());

   // For example "0x8000,0x2000" gives a window from 0x8000 to 0x9FFF.
   StringTokenizer st = new StringTokenizer(AppControlFile.getParam("BankAddr"), ",");

   bankStart = "0";
   bankSize = "0x2000";

   if (st.hasMoreTokens()) bankStart = st.nextToken();
   if (st.hasMoreTokens()) bankSize = st.nextToken();

   try {
      if (bankStart.startsWith("0x"))
         ClassLinker.BankAddr = Integer.parseInt(bankStart.substring(2), 16);
      else
         ClassLinker.BankAddr = Integer.parseInt(bankStart, 10);

      if (bankSize.startsWith("0x"))
         ClassLinker.BankSize = Integer.parseInt(bankSize.substring(2), 16);
      else
         ClassLinker.BankSize = Integer.parseInt(bankSize, 10);

   }
   catch (NumberFormatException e) {
      throw new Exception("\nError: Invalid bank address format: BankAddr=" + AppControlFile.getParam("BankAddr"));
   }

   // The window start must lie inside 64 KB.
   if (BankAddr >= LINEAR_64K_LIMIT)
      throw new Exception("\nError: BankAddr (0x" + Convert.Int2HexStr(BankAddr,8) + ") exceeds 64KB limit.");

   // Window size must lie between 0x0800 and 0x8000 inclusive.
   if (BankSize < 0x0800 || BankSize > 0x8000)
      throw new Exception("\nError: BankSize (0x" + Convert.Int2HexStr(BankSize,4) + ") must be within 0x0800 - 0x8000.");

   // Only checks that BaseAddr does not start inside the window; writeBinaryFile warns if the base
   // file later runs into it.
   if (BaseAddr >= BankAddr && BaseAddr < BankAddr + BankSize)
      throw new Exception("\nError: BaseAddr (0x" + Convert.Int2HexStr(BaseAddr,4) + ") can't overlay bank window at 0x" +
                          Convert.Int2HexStr(BankAddr,4));

   // The end may equal the limit: 0xE000 + 0x2000 = 0x10000 passes.
   if (BankAddr + BankSize > LINEAR_64K_LIMIT)
      throw new Exception("\nError: Bank end address (0x" + Convert.Int2HexStr(BankAddr + BankSize,8) +
                          ") exceeds 64KB limit.");

   //Get physical bank start address
   BankPhysAddr = BankPhysOffs = 0;
   // The physical step defaults to BankSize, so banks sit back to back unless a step is given.
   BankPhysOffs = BankSize;

   String bankPhysAddr = null;
   String bankPhysOffs = null;

   if (AppControlFile.hasParam("BankPhysicalAddr") == -1)
      throw new Exception("\nError: Unable to find 'BankPhysicalAddr' parameter in " +
                          ClassLinker.AppControlFile.getFileName());

   // Bank N is later placed at BankPhysAddr + N * BankPhysOffs by writeFormattedFile.
   st = new StringTokenizer(AppControlFile.getParam("BankPhysicalAddr"), ",");

   bankPhysAddr = "0";
   bankPhysOffs = Integer.toString(BankSize);
   if (st.hasMoreTokens()) bankPhysAddr = st.nextToken();
   // The offset defaults to BankSize.
   if (st.hasMoreTokens()) bankPhysOffs = st.nextToken();

   try {
      if (bankPhysAddr.startsWith("0x"))
         BankPhysAddr = Integer.parseInt(bankPhysAddr.substring(2), 16);
      else
         BankPhysAddr = Integer.parseInt(bankPhysAddr, 10);

      if (bankPhysOffs.startsWith("0x"))
         BankPhysOffs = Integer.parseInt(bankPhysOffs.substring(2), 16);
      else
         BankPhysOffs = Integer.parseInt(bankPhysOffs, 10);

   }
   catch (NumberFormatException e) {
      throw new Exception("\nError: Invalid bank physical address format: BankPhysicalAddr=" +
                          AppControlFile.getParam("BankPhysicalAddr"));
   }

   //Bank window can't be larger than the physical bank length
   if (BankSize > BankPhysOffs)
      throw new Exception("\nError: BankSize (0x" + Convert.Int2HexStr(BankSize,4) +
                          ") can't be greater than bank's physical length (0x" + Convert.Int2HexStr(BankPhysOffs, 6) + ").");

}

/**
 * Converts the base binary and every bank file into one formatted output file; only the two
 * recognized OutputFormat type names are accepted and every failure is just a warning.
 */
static void writeFormattedFile() {
//Writes Motorola Sn or Intel Hex formatted output files
  if (AppControlFile.hasParam("OutputFormat") == -1) return;

  // The parameter is "Type[,extension]"; without an extension the writer's default is used.
  String oF = AppControlFile.getParam("OutputFormat");

  StringTokenizer st = new StringTokenizer(oF, ",", false);

  String fType = null;
  String fExt = null;

  // A missing token leaves the variable null; the empty catch covers parameters with fewer than
  // two parts.
  try {
    fType = st.nextToken();
    fExt = st.nextToken();
  }
  catch (Exception e) {}

  FormattedOutput FO = null;

  // A parameter with no type at all writes nothing.
  if (fType == null) return;

  try {
    if (fType.equalsIgnoreCase("Motorola")) {
       //Motorola Sn format
       if (fExt == null) fExt = "srec";
       FO = new MotorolaFormattedOutput(MainFile,fExt,getMemoryModel());
    }
    else
       if (fType.equalsIgnoreCase("Intel")) {
          //Intel Hex format
          if (fExt == null) fExt = "ihex";
          FO = new IntelFormattedOutput(MainFile,fExt,getMemoryModel());
       }
       else {
          System.out.println("\nWarning: Unknown output format \"" + fType + "\"\n");
          return;
       }
  }
  catch (Exception e) {
    printStack(e);
    System.out.println("Warning: Unable to create " + fType + " output " +
                        "\"" + MainFile + "." + fExt + "\"" + ".");
    return;
  }

  try {

    if (!QuietMode) {
      System.out.println("Creating " + fType + " output file " + "\"" +
                         MainFile + "." + fExt + "\".");
    }

    // Records are written in order: opening record, data from every file, closing record, then
    // close.
    FO.writeOpenRec();

    int fNo = -1;
    int baseAddr = 0;

    BORandomAccessFile f = null;

    do {

      // The base file is placed at BaseAddr.
      if (fNo == -1) {
        f = openOutStream(MainFile, "bin");
        baseAddr = BaseAddr;
      }
      else {
        File fi = new File(MainFile + ".bin" + fNo);
        // Bank files are read in number order until the first missing one.
        if (fi == null || !fi.exists()) break; //No more bins to process

        f = openOutStream(MainFile, "bin" + fNo);
        // Bank N goes to BankPhysAddr + N * BankPhysOffs: with 0x10000 and 0x4000, bank 2 starts
        // at 0x18000.
        baseAddr = BankPhysAddr + fNo * BankPhysOffs;
      }

      if (f == null) break;

      FO.writeRecs(f, baseAddr);

      f.close();
      fNo++;

    } while (true);

    // The closing record follows only after every file has been written.
    FO.writeCloseRec();
    FO.close();

  }
  catch (Exception e) {
    printStack(e);
    System.out.println("\nWarning: Unable to write to " + MainFile + "." + fExt +
                       " output file.\n");
  }

}

/**
 * Requires debug info flag ACC_DEBUG on the main class. The zip gets one entry per non-array class:
 * the main class first, then the rest sorted by name.
 */
static void writeDebugFile() {
//Writes zipped debug data file with per-class debug info
String debugName = null;
// The debug file is named MainFile plus ".debug", without stripping an extension.
String ext = ".debug";
PrintStream ps;
ZipOutputStream zip;
ClassFile cf;
boolean hasDebug = false;

  if (!CreateDebug) return;

  // Any existing debug file is deleted first, so a run that skips debug output leaves none behind.
  debugName = MainFile + ext;
  File file = new File(debugName);
  file.delete();

  //Check if main class has debug info
  for (int i=0; i < Classes.size(); i++) {
      // The main class is found by exact name MainFile; its ACC_DEBUG flag decides whether any
      // output is written.
      cf = (ClassFile) Classes.elementAt(i);
      if (cf.className().compareTo(MainFile) == 0) {
         hasDebug = ((cf.accessFlags & ClassFile.ACC_DEBUG) == ClassFile.ACC_DEBUG);
         break;
      }

  }

  if (!hasDebug) {
     if (!QuietMode)
        System.out.println("Warning: Unable to create debug file; No debug info in \"" +
                            MainFile + ".class\"");
     return;
  }

  if (!QuietMode)
     System.out.println("Creating debug data file \"" + MainFile + ext + "\"");

  try {

    // ps wraps the zip stream, so each addClassDebugInfo writes into the current entry.
    zip = new ZipOutputStream(new FileOutputStream(MainFile + ext));
    ps = new PrintStream(zip);

    //First write main class file
    for (int i=0; i < Classes.size(); i++) {
        // The main class is written first, before the sorted rest.
        cf = (ClassFile) Classes.elementAt(i);
        String cName = cf.className();

        if (ClassLinker.MainFile.compareTo(cName) == 0) {
           addClassDebugInfo(zip, ps, cf);
           break;
        }

    }

    //Copy of 'ClassLinker.Classes' to be sorted by name
    Vector tmpClasses = new Vector(Classes.size());

    //Sort class files
    for (int i=0; i < Classes.size(); i++)
        tmpClasses.add(Classes.elementAt(i));

    // Bubble sort that restarts from the start after each swap: [C, A, B] becomes [A, C, B], then
    // [A, B, C], and a pass with no swap ends it.
    boolean sorted = false;

    while (!sorted) {
       sorted = true;

       for (int i=0; i < tmpClasses.size() - 1; i++) {
           String curName = ((ClassFile) tmpClasses.elementAt(i)).className();
           String nextName = ((ClassFile) tmpClasses.elementAt(i + 1)).className();

           if (curName.compareTo(nextName) > 0) {
              Object o = tmpClasses.elementAt(i);
              tmpClasses.setElementAt(tmpClasses.elementAt(i + 1), i);
              tmpClasses.setElementAt(o, i + 1);
              sorted = false;
              break;
           }

       }

    }

    //Write rest of class files
    for (int i=0; i < tmpClasses.size(); i++) {
        cf = (ClassFile) tmpClasses.elementAt(i);

        String cName = cf.className();
        // The main class was already written, so it is skipped here.
        if (ClassLinker.MainFile.compareTo(cName) != 0)
           addClassDebugInfo(zip, ps, cf);

    }

    // Closing the zip stream finishes the archive.
    zip.close();

  }
  catch (Exception e) {
    printStack(e);
  }

}

//Helper for writeDebugFile
static void addClassDebugInfo(ZipOutputStream zip, PrintStream ps, ClassFile cf) throws IOException {

  // Array stubs have no debug data and get no entry.
  String cName = cf.className();

  //Skip Array class files
  if (cName.charAt(0) == '[') return;

  // Each entry is named by the class name, so entry names are unique across Classes.
  ZipEntry ze = new ZipEntry(cName);

  zip.putNextEntry(ze);
  // A commented legend documents the column order of the sections that follow.
  ps.println("; {Methods}");
  ps.println("; MethodName.Signature=Flags CodeStart CodeSize FrameSize StackSize LocalsSize Offset Length");
  ps.println("");
  ps.println("; {Fields}");
  ps.println("; FieldName.Signature=Slot Flags");
  ps.println("");
  ps.println("; {method.signat_LocalVar}");
  ps.println("; LocalVarName.Signature=Slot StartPC Length");
  ps.println("");
  ps.println("; {method.signat_LineNo}");
  ps.println("; StartPC=LineNo");
  ps.println("");
  // Class-level values, including the byte order the image was written in.
  ps.println("{Main}");
  ps.println("ClVer=" + VERSION);
  ps.println("Source=" + cf.sourceFileName());
  ps.println("StartOffs=" + cf.Offset);
  ps.println("ClassLen=" + cf.classSize);
  ps.println("MinPC=" + cf.getMinPC());
  ps.println("MaxPC=" + cf.getMaxPC());
  ps.println("HasDebugInfo=" + (((cf.accessFlags & ClassFile.ACC_DEBUG) == ClassFile.ACC_DEBUG) ? "1" : "0"));
  ps.println("Super=" + cf.getSuperName());
  // Byte order is written by name, with MSB when neither of the others applies.
  String borStr = "MSB";
  if (byteOrder == LSW) borStr = "LSW";
  else if (byteOrder == LSB) borStr  = "LSB";
  ps.println("TargetByteOrder=" + borStr);
  ps.println("LastModified=" + cf.getLastModified());

  ps.println("\r\n{Methods}");

  // Only required methods with a Code attribute get a line.
  for (int i=0; i < cf.methodsSize(); i++) {
      MethodInfo mi = cf.Method(i);

      if (!mi.required || !mi.hasCodeAttr()) continue;

      CodeAttr ca = mi.getCodeAttr();
      ps.print(mi.name + "." + mi.signature + "=" + mi.accessFlags + " ");
      ps.print(mi.bcStart + " " + ca.codeSize() + " " + ca.frameSize() + " ");
      ps.print(ca.stackSize() + " " + ca.localsSize() + " ");
      ps.println(mi.Offset + " " + mi.MethodSize);
  }

  ps.println("\r\n{Fields}");

  for (int i=0; i < cf.fieldsSize(); i++) {
      FieldInfo fi = cf.Field(i);

      if (!fi.required) continue;

      ps.print(fi.name.strValue + "." + fi.signature.strValue + "=");
      ps.println(fi.Index + " " + fi.accessFlags);

  }

  // A local variable section is added only for methods whose Code has a local variable table.
  for (int i=0; i < cf.methodsSize(); i++) {

      MethodInfo mi = cf.Method(i);

      if (!mi.required || !mi.hasCodeAttr()) continue;

      CodeAttr ca = mi.getCodeAttr();

      if (ca == null || ca.getLocalVarAttr() == null) continue;

      LocalVarTableAttr lva = ca.getLocalVarAttr();
      ps.println("\r\n{" + mi.name + "." + mi.signature + "_LocalVar}");

      int sz = lva.variableTable.length;

      for (int k=0; k < sz; k++) {

          LocalVarTableData lv = lva.variableTable[k];
          ps.print(lv.name.strValue + "." + lv.desc.strValue + "=");
          ps.println(lv.slot + " " + lv.startPC + " " + lv.length);

      }

  }

  // A line number section is added only for methods whose Code has a line number table.
  for (int i=0; i < cf.methodsSize(); i++) {
      MethodInfo mi = cf.Method(i);

      if (!mi.required || !mi.hasCodeAttr()) continue;

      CodeAttr ca = mi.getCodeAttr();
      if (ca == null || ca.getLineNoAttr() == null) continue;

      LineNumberTableAttr lnta = ca.getLineNoAttr();
      ps.println("\r\n{" + mi.name + "." + mi.signature + "_LineNo}");
      int sz = lnta.LineTable.length;

      for (int k=0; k < sz; k++)
          ps.println(lnta.LineTable[k].StartPC + "=" + lnta.LineTable[k].Line);

  }

  // The entry is closed so the next putNextEntry starts a new one.
  zip.closeEntry();
}

/**
 * For each required method with attributes, finds the attribute named "Code" and has it resolve
 * its symbols; it runs after setPoolIndexes has given every class its pool indexes.
 */
static void updateBytecodes() { //Resolve symbols in opcodes
ClassFile cf;
MethodInfo mi;

   for (int i=0; i < Classes.size(); i++) {
       cf = (ClassFile) Classes.elementAt(i);

       //Resolve constant references in all method opcodes
       for (int j=0; j < cf.methodsSize(); j++)
           if (cf.Method(j).required && cf.Method(j).attributes != null) {
              mi = cf.Method(j);
              CodeAttr attr = null;

              // Only the first attribute named "Code" is used.
              for (int k=0; k < mi.attributes.length; k++)
                  if (mi.attributes[k].name.strValue.compareTo("Code") == 0) {
                     attr = (CodeAttr) mi.attributes[k];
                     break;
                  }

              // Methods without a Code attribute, such as native or abstract ones, are left as
              // they are.
              if (attr != null) attr.findAndUpdate();

          }

   }

}

/**
 * Builds MainFile's stem plus "." and ext, for example ("Hello", "bin3") gives "Hello.bin3", and
 * opens it read-write in the chosen byte order; null is returned after a message on failure.
 */
private static BORandomAccessFile openOutStream(String fileName, String ext) {
//Opens output stream
StringBuffer path = new StringBuffer();
int lastIndex = fileName.lastIndexOf('.');

  // Same extension rule as the map name: cut at the last dot unless that dot follows another dot.
  if (lastIndex != -1 && (lastIndex <= 0 || (lastIndex > 0 &&
                         fileName.charAt(lastIndex - 1) != '.')))
     path.append(fileName.substring(0,lastIndex));
  else
     path.append(fileName);

  path.append("." + ext);
  BORandomAccessFile f = null;

  try {

    File fd = new File(path.toString());

    // The file is opened in "rw" mode.
    if (fd != null)
       f = new BORandomAccessFile(fd, "rw", byteOrder);

  }
  catch (Exception e) {
    printStack(e);
    System.out.println("\nError: Unable to create \"" + path + "\"\n");
    return (null);
  }

  return (f);
}

/**
 * Array names produce an in-memory stub; other names are stripped of descriptor wrappers, read
 * through Path if not loaded yet, and their <clinit> queued.
 */
private static int readClass(String className) {
//Read the specified 'className' class file if it's
//not already loaded. For array classes (e.g. '[Ljava/lang/String;')
//no file is opened
ClassFile cf;

  // Array names are compared whole, so "[I" and "[[I" are separate classes.
  if (className.charAt(0) == '[') { //Check if processing Array Class
     //Add new Array object to Classes list

     for (int i=0; i < Classes.size(); i++) {
         cf = (ClassFile) Classes.elementAt(i);

         if (className.compareTo(cf.className()) == 0)
            return (ALREADY_LOADED);
     }

     //Setup Stub ClassFile()
     ConstantPoolInfo this_class = new ConstantPoolInfo();
     ConstantPoolInfo class_info = new ConstantPoolInfo();

     // The stub has only a this-class entry with the array name and the ACC_ARRAY_TYPE flag.
     this_class.strValue = new String(className);
     class_info.arg1 = this_class;

     cf = new ClassFile();
     cf.thisClass = class_info;
     cf.accessFlags |= ClassFile.ACC_ARRAY_TYPE;

     //Check array type
     int pos = 0;

     while (className.charAt(pos) == '[') pos++;

     // The element type comes from the first character after the brackets, so "[[I" and "[I" both
     // get the int type code.
     cf.arrayType = convertType(className.charAt(pos));

     // convertType returns 0 for a character it does not know, which fails the load.
     if (cf.arrayType == 0) {
        System.out.println("\nError: Unable to convert type specifier '" +
                            className.charAt(pos) + "' for\n       " +
                            className);
        return (LOAD_FAIL);
     }

     // Only object arrays record their element class; that class is not loaded here.
     if (className.charAt(pos) == 'L')
        cf.arrayTypeClass = getClearName(className);

     // Array stubs queue nothing, since they have no methods.
     Classes.addElement(cf);

     return (LOADED);
  }

  // "Ljava/lang/String;" becomes "java/lang/String" before the duplicate check.
  className = getClearName(className);

  //Check if we already loaded it
  for (int i=0; i < Classes.size(); i++)
      if (className.compareTo(((ClassFile) Classes.elementAt(i)).className()) == 0)
         return (ALREADY_LOADED);

  //Open class file
  if (!Path.openClass(className)) //Couldn't open it
     return (LOAD_FAIL);

  //Add it to the list
  Classes.addElement(new ClassFile());
  // The ClassFile is appended before reading, so Classes.lastElement() is this class during and
  // after the read.
  cf = (ClassFile) Classes.lastElement();

  //Get last modified
  cf.lastModified = Path.lastModified;

  // A read that returns false and one that throws both return LOAD_FAIL after a message.
  try {
    if (!cf.read(Path.ClassStream)) {
       System.out.println("\nError: Couldn't load \"" + Path.ClassName + "\"\n");
       return (LOAD_FAIL);
    }
  }
  catch (Exception e) {
    printStack(e);
    System.out.println("\nError: Unable to process\"" + Path.ClassName + "\"\n");
    return (LOAD_FAIL);
  }

  // A progress dot for every fifth loaded class.
  if (!QuietMode)
     if (Classes.size() % 5 == 0)
        System.out.print('.');

  //Require the class's static initializer
  addReqItem("<clinit>", "()V", cf);

  return (LOADED);
}

/**
 * Totals static field sizes over all classes and gives each class with statics a StaticOffs equal
 * to the running total so far: sizes 4, 0 and 6 give StaticOffs 0, 0 and 4 and a total of 10.
 */
static int staticFieldsSize() {
//Returns static fields total size
int size = 0;
int i;
ClassFile cf;

   if (Classes.size() == 0) return 0;

   for (i=0; i < Classes.size(); i++) {
       cf = (ClassFile) Classes.elementAt(i);
       int stSize = cf.getFieldsSize(ClassFile.ACC_STATIC);
       // Classes without static fields get 0.
       cf.StaticOffs = (stSize > 0)? size : 0;
       size += stSize;
   }

   return (size);
}

/**
 * Queues a METHODREF for the method only if cf declares it, so asking for a missing <clinit> does
 * nothing.
 */
static void addReqItem(String methName, String signat, ClassFile cf) {
//Special method for adding required methods to ReqItems vector
int idx = cf.findMethod(methName, signat);

   if (idx != -1) { //Check if such method exists in class
      ReqItems.addElement(new ReqList(cf.Method(idx).name.strValue,
                                      cf.Method(idx).signature.strValue,
                                      cf.className(),
                                      ConstantPoolInfo.METHODREF));
   }

}

/**
 * Works through ReqItems as a queue from index 0 while appending to it, marking fields, methods
 * and pool entries required and reading every class they need; it returns false at the first class
 * that cannot be loaded.
 */
static boolean loadReqItems() { //Load all required components
int i,j,k;
ReqList rl;
ClassFile cf;
MethodInfo mi;

  i=0; //Do this until all processed
  do {
      // The size is read on every pass, so items appended during the walk are processed too.
      if (i >= ReqItems.size()) break;

      rl = (ReqList) ReqItems.elementAt(i);

      // Field references load the owner class, mark the field and load the field's class when its
      // descriptor is an object or array type.
      if (rl.type == ConstantPoolInfo.FIELDREF) {
         //Processing Field Reference
         if (readClass(rl.className) == LOAD_FAIL)
            return (false);

         // The owner is found by comparing the raw class name from the item with className().
         cf = null;

         for (j=0; j < Classes.size(); j++) {
             cf = (ClassFile) Classes.elementAt(j);
             if (rl.className.compareTo(cf.className()) == 0) break;
             else
                cf = null;
         }

         //Mark the field as required
         if (cf != null) {
            // The field is matched by name only; its descriptor is not compared.
            int idx = -1;

            for (j=0; j < cf.fieldsSize(); j++)
                if (cf.Field(j).name.strValue.compareTo(rl.name) == 0) {
                   idx = j; break;
                }

            if (idx != -1)
               cf.Field(idx).required = true;

         }

         //Load field's class
         if (rl.desc.charAt(0) == '[' || rl.desc.charAt(0) == 'L') {
            // Object descriptors load their class and array descriptors create an array stub;
            // primitive descriptors load nothing.
            if (readClass(rl.desc) == LOAD_FAIL)
               return (false);
            
         }
         
         i++;
         continue;
      }
      else
         if (rl.type == ConstantPoolInfo.METHODREF || rl.type == ConstantPoolInfo.INTERFACE) {
            //Processing Method Reference
            if (readClass(rl.className) == LOAD_FAIL)
               return (false);

            cf = null;

            for (j=0; j < Classes.size(); j++) {
                cf = (ClassFile) Classes.elementAt(j);
                if (rl.className.compareTo(cf.className()) == 0) break;
                else
                   cf = null;
            }

            //Mark the method as required
            if (cf != null) {
               mi = null;
               // The method is matched by both name and descriptor.
               int idx = cf.findMethod(rl.name, rl.desc);

               if (idx != -1)
                  mi = cf.Method(idx);

               // When no method is found nothing is marked and the item is passed over.
               if (mi != null) //Mark it as processed
                  mi.required = true;

               //Find all its symbol references
               if (mi != null && mi.attributes != null) {
                  // Only the first attribute named "Code" is scanned.
                  CodeAttr ca = null;

                  for (j=0; j < mi.attributes.length; j++)
                      if (mi.attributes[j].name.strValue.compareTo("Code") == 0) {
                         ca = (CodeAttr) mi.attributes[j];
                         break;
                      }

                  if (ca != null) {
                     // The first scan call passes true and later ones false; a null result ends
                     // the walk over the code's pool references.
                     boolean start = true;

                     do {
                        // Every pool entry the code references is marked required, which is what
                        // limits the pool entries written later.
                        ConstantPoolInfo ci = ca.scan(cf.getPool(), start);
                        if (ci == null) break;

                        ci.required = true;

                        // Field, method and interface references are queued for processing in this
                        // same loop.
                        if (ci.type == ConstantPoolInfo.FIELDREF ||
                            ci.type == ConstantPoolInfo.METHODREF ||
                            ci.type == ConstantPoolInfo.INTERFACE) {

                           String name = ci.getName();
                           String desc = ci.getDesc();
                           String className = ci.getClassName();

                           ReqList ri = new ReqList(name, desc, className, ci.type);

                           // A reference is added only when sameAs matches no item already in the
                           // list, including ones already processed.
                           for (k=0; k < ReqItems.size(); k++) {

                               if (ri.sameAs((ReqList) ReqItems.elementAt(k)))
                                  break;

                           }

                           //Add it if reference not found
                           if (k == ReqItems.size())
                              ReqItems.addElement(ri);

                        }

                        // Referenced CLASS entries are loaded, with array names becoming stubs.
                        if (ci.type == ConstantPoolInfo.CLASS)
                           if (readClass(ci.arg1.strValue) == LOAD_FAIL)
                              return (false);

                        // After the first call, scan continues from where it stopped.
                        start = false;

                     } while (true);

                     //Process exception list
                     if (ca.ExceptionTable != null && ca.ExceptionTable.length > 0)

                        for (j=0; j < ca.ExceptionTable.length; j++)

                            if (ca.ExceptionTable[j].CatchType != null) {
                               //Mark catch type
                               ca.ExceptionTable[j].CatchType.required = true;

                               //Load its class file
                               if (readClass(ca.ExceptionTable[j].CatchType.arg1.strValue) == LOAD_FAIL)
                                  return (false);
                            }

                  }

                  //Check for exceptions attribute
                  ExceptionsAttr ea = mi.getExceptionsAttr();

                  // Classes named in the method's throws list are also marked and loaded.
                  if (ea != null && ea.Exceptions != null && ea.Exceptions.length > 0) {

                     for (j=0; j < ea.Exceptions.length; j++) {
                         ConstantPoolInfo cp = ea.Exceptions[j];

                         cp.required = true;

                         if (readClass(cp.arg1.strValue) == LOAD_FAIL)
                            return (false);

                     }

                  }

               }

            }

         }

      i++;
      continue;

  } while (true);

  return (true);
}

/**
 * Linear search by exact className(); null input returns null.
 */
static ClassFile findClass(String className) {
//Returns ClassFile() object if found in 'Classes' list
ClassFile cf;

   if (className == null) return (null);

   for (int i=0; i < Classes.size(); i++) {
       cf = (ClassFile) Classes.elementAt(i);

       if (className.compareTo(cf.className()) == 0)
          return (cf);
   }

   return (null);
}

/**
 * Adds the class's own instance field size to that of every ancestor found in Classes: own 2,
 * parent 4 and grandparent 0 give 6; the walk stops at an ancestor that is not loaded.
 */
static int instanceFieldsSize(ClassFile cf) {
//Returns total size of instances fields inherited from a specified
//ClassFile object
int size;
ClassFile ancestor;

   size = cf.instanceFieldsSize();

   ancestor = null;
   if (cf.superClass != null && cf.superClass.arg1 != null)
      ancestor = ClassLinker.findClass(cf.superClass.arg1.strValue);

   // Each step follows superClass through findClass until a class has no superclass name or it is
   // not loaded.
   while (ancestor != null) {
         size += ancestor.instanceFieldsSize();
         if (ancestor.superClass != null && ancestor.superClass.arg1 != null)
            ancestor = ClassLinker.findClass(ancestor.superClass.arg1.strValue);
         else
            ancestor = null;
   }

   return (size);
}

/**
 * Stack traces are framed by dashed lines on standard output around printStackTrace.
 */
static void printStack(Exception e) {
//Prints current stack trace info
      System.out.println("\nCurrent stack trace:");
      System.out.println("----------------------");
      e.printStackTrace();
      System.out.println("----------------------");
}

/**
 * Maps a descriptor character to an array type code: 'I' gives T_INT, 'L' gives T_OBJREF, and any
 * other character gives 0.
 */
static short convertType(char c) { //Converts from Java format to simpleRTJ/VM array type code
int res = 0;

   switch (c) {
    case 'Z': res = ByteCode.T_BOOLEAN; break;
    case 'B': res = ByteCode.T_BYTE; break;
    case 'S': res = ByteCode.T_SHORT; break;
    case 'C': res = ByteCode.T_CHAR; break;
    case 'I': res = ByteCode.T_INT; break;
    case 'J': res = ByteCode.T_LONG; break;
    case 'F': res = ByteCode.T_FLOAT; break;
    case 'D': res = ByteCode.T_DOUBLE; break;
    case 'L': res = ByteCode.T_OBJREF; break; //Object reference
   }

   return ((short) res);
}

/**
 * Reverse of convertType(char); an unknown code gives ' '.
 */
static char convertType(short type) {
//Returns Java format / Reverse version of convertType(char) method
int res = ' ';

   switch (type) {
    case ByteCode.T_BOOLEAN: res = 'Z'; break;
    case ByteCode.T_BYTE: res = 'B'; break;
    case ByteCode.T_SHORT: res = 'S'; break;
    case ByteCode.T_CHAR: res = 'C'; break;
    case ByteCode.T_INT: res = 'I'; break;
    case ByteCode.T_LONG: res = 'J'; break;
    case ByteCode.T_FLOAT: res = 'F'; break;
    case ByteCode.T_DOUBLE: res = 'D'; break;
    case ByteCode.T_OBJREF: res = 'L'; break;
   }

   return ((char) res);
}

/**
 * Finds the largest FrameSize among required methods and rounds it up to even; a frame above 254
 * prints an error and returns -1 at once.
 */
static int getLargestFrame() { //Gets number of largest frame size
ClassFile cf;
MethodInfo mi;
int max = 0;
ClassFile frame_cf = null;
MethodInfo frame_mi = null;

  for (int i=0; i < Classes.size(); i++) {
      cf = (ClassFile) Classes.elementAt(i);

      for (int j=0; j < cf.methodsSize(); j++) {
          mi = cf.Method(j);

          if (mi.required && mi.FrameSize > max) {
             max = mi.FrameSize;
             frame_cf = cf;
             frame_mi = mi;

             // The limit is checked as soon as a new maximum is found, so the first method over
             // 254 is the one reported.
             if (max > 254) {
               System.out.println("\nError: " + cf.getClassName() + '.' + mi.name.strValue +
                                  " exceeds max. frame size of 254\n");
               return (-1);
             }
          }

      }

  }

  // Odd sizes are rounded up: 33 becomes 34, while the largest accepted value 254 is already even.
  if (max % 2 == 1) max++; //Word aligned

  // MaxFrameMethod stays "" when no required method has a frame above 0.
  if (frame_cf != null && frame_mi != null)
     MaxFrameMethod = frame_cf.getClassName() + "." + frame_mi.methodName() + " " +
                      frame_mi.methodSignat();

  return (max);
}

/**
 * Finds the class with the largest total instance size, including inherited fields, and rounds it
 * up to even.
 */
static int getLargestInstance() { //Gets number of largest instance size
ClassFile cf;
int max = 0;
ClassFile instance_cf = null;

   for (int i=0; i < Classes.size(); i++) {
       cf = (ClassFile) Classes.elementAt(i);
       int size = instanceFieldsSize(cf);

       if (size > max) {
          max = size; instance_cf = cf;
       }

   }

   // Odd sizes are rounded up: 7 becomes 8.
   if (max % 2 == 1) max++; //Word aligned
   if (instance_cf != null)
      MaxInstanceClass = instance_cf.getClassName();

   return (max);
}

/**
 * Prints the memory model and, for the banked model, the bank window start and length.
 */
static void showSettings() { //Show memory model and its settings
String memModel = "Linear 64 KB";

  if (getMemoryModel() == BANKED_64K)
     memModel = "Banked 64 KB, " + "Bank base: 0x" + Convert.Int2HexStr(BankAddr, 4) +
               ", Bank length: 0x" + Convert.Int2HexStr(BankSize, 4);
  else
     if (getMemoryModel() == LINEAR_16M)
        memModel = "Linear 16 MB";

  System.out.println("Memory model: " + memModel);
  // The base address uses 8 hex digits in LINEAR_16M and 4 otherwise.
  System.out.println("Formatted outputs base address: 0x" + Convert.Int2HexStr(BaseAddr, getMemoryModel() == LINEAR_16M ? 8 : 4));
}

}
