import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ClassPath {
    // a list of classpath directories
    Vector Dir = new Vector();
    // a list of classpath zip files
    Vector Zip = new Vector();
    InputStream ClassStream = null;
    String ClassName = new String("");
    long lastModified = 0;

    /**
     * Splits path on the first character of ClassLinker.pSep. A null or empty path leaves both
     * lists empty, so lookups only try the current directory.
     */
    ClassPath(String path) throws ZipException, IOException {
	if (path == null || path.length() == 0)
	    return;
	
	// a classpath can have any number of directories and zip files
	int left = 0, right = path.indexOf(ClassLinker.pSep.charAt(0));
	if (right == -1) right = path.length();
	
	// first pathname does not have a preceding separator character
	String name = path.substring(left, right);
	String lower = name.toLowerCase();
	// Any entry containing ".zip" or ".jar" anywhere, in any case, is opened as an archive; a
	// ZipFile that cannot be opened throws and aborts the whole constructor.
	if (lower.indexOf(".zip") != -1 || lower.indexOf(".jar") != -1)
	    Zip.addElement(new ZipFile(name));
	else
	    Dir.addElement(new String(name));
	
	// all successive pathnames have a preceding separator character
	while (right < path.length()) {
	    // For a path ending in the separator, the last pass yields an empty name, stored as an
	    // empty directory that later resolves like the current directory.
	    left = right + 1;
	    right = path.indexOf(ClassLinker.pSep.charAt(0), left);
	    if (right == -1) right = path.length();
	    
	    name = path.substring(left, right);
	    lower = name.toLowerCase();
	    if (lower.indexOf(".zip") != -1 || lower.indexOf(".jar") != -1)
		Zip.addElement(new ZipFile(name));
	    else
		Dir.addElement(new String(name));
	}
    }
	
    // open the class file for the specified name; the part after the last
    // '.' is replaced by ".class" and the file is looked up
    // 1) relative to the current directory
    // 2) in each classpath directory
    // 3) in each classpath zip file
    boolean openClass(String lookupName) {
	// close previous class first
	try {
	    // If close fails, the lookup returns false and the old stream stays set.
	    if (ClassStream != null)
		ClassStream.close();
	} catch (Exception e) {
	    e.printStackTrace();
	    System.out.println("\nError: Unable to close \"" + ClassName + "\"\n");
	    return false;
	}
	ClassStream = null;

	// first form the name
	StringBuffer sb = new StringBuffer();

	// "Hello.java" becomes "Hello.class"; a name with no '.' just gets ".class" appended.
	int pos = lookupName.lastIndexOf('.');
	if (pos == -1)
	    sb.append(lookupName);
	else
	    sb.append(lookupName.substring(0, pos));
	sb.append(".class");	
	ClassName = new String(sb);

	// Holds the most recent failure, reported only when every location fails.
	Exception e = null;
	String foundName = ClassName;

	try {
	    // first form 1)
	    ClassStream = new FileInputStream(ClassName);
	} catch (Exception ee) {
	    e = ee;
	}

	// if form 1) failed, try directories on the classpath
	if (ClassStream == null && Dir.size() > 0) {
	    for (int i = 0; i < Dir.size(); i++) {
		String theDir = (String) Dir.elementAt(i);
		sb = new StringBuffer(theDir);
		// A separator is added only when missing; an empty entry leaves ClassName alone, relative
		// to the current directory.
		if ( sb.length() > 0 &&
		     sb.charAt(sb.length() - 1) != ClassLinker.fSep.charAt(0))
		    sb.append(ClassLinker.fSep.charAt(0));
		sb.append(ClassName);
		try {
		    ClassStream = new FileInputStream(sb.toString());
		    foundName = sb.toString();
		    break;
		} catch (Exception ee) {
		    e = ee;
		}
	    }
	}

	if (ClassStream != null) {
	    lastModified = (new File(foundName)).lastModified();
	}

	if (ClassStream == null && Zip.size() > 0) {
	    for (int i = 0; i < Zip.size(); i++) {
		ZipFile zf = (ZipFile) Zip.elementAt(i);
		ZipEntry ze = zf.getEntry(ClassName);
		if (ze != null) {
		    try {
			ClassStream = zf.getInputStream(ze);
		    } catch (Exception ee) {
			e = ee;
		    }
		}
		if (ClassStream != null) {
		    // Zip entries take their timestamp from the entry, which is -1 when the archive
		    // records none.
		    lastModified = ze.getTime();
		    break;
		}
	    }
	}

	if (ClassStream == null) {
	    ClassLinker.printStack(e);
	    System.out.println("Error: Unable to find/open \"" + ClassName + "\"");
	    return false;
	}

	return true;
    }
}
