/*
 * Sorts command-line arguments into flags, existing files, existing directories and all remaining
 * words, checking the file system while constructing. An argument starting with "-" becomes a flag
 * named without the dash. A flag listed in haveValues takes the next argument as its value unless
 * that argument also starts with "-". Other flags map to the marker "NoArgument". The getters copy
 * the stored lists into new arrays. addDirectoryFiles later adds the regular files inside each
 * stored directory, so getFiles includes them only after that call.
 */
package com.caltarex.sms.cimd;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ParseArgs {

   /**
    * Maps each flag name to its value or "NoArgument"; a repeated flag keeps the last value put.
    */
   Hashtable _flags = new Hashtable();
   Vector    _files = new Vector();
   Vector    _dirs = new Vector();
   Vector    _other = new Vector();

   /**
    * Names of flags that must be followed by a value.
    */
   Vector    _haveValues = new Vector();

   /**
    * Used both to trim directory arguments and to join directory and entry names.
    */
   String _separator = "/";

   public ParseArgs (String[] argv) {
      this(argv, new String[0]);
   }

   public ParseArgs (String[] argv, String[] haveValues) {

      for (int i=0;i<haveValues.length;i++)
         _haveValues.addElement(haveValues[i]);

      for (int i=0;i<argv.length;i++) {

	 // indexOf returning 0 means the argument begins with a dash; a bare "-" becomes the empty
	 // flag name.
	 if (0 == argv[i].indexOf("-")) {
	    String flag = argv[i].substring(1);
	    String value = "NoArgument";
	    // With haveValues {"delay"}, "-delay 500" stores "500" and skips past it, while "-delay
	    // -x" leaves "NoArgument".
	    if (_haveValues.contains(flag)
		&& i+1 < argv.length
		&& 0 != argv[i+1].indexOf("-"))
	       value = argv[++i];
	    _flags.put(flag, value);
	    // A value flag left without a value makes the constructor throw InvalidParameterException.
	    if (_haveValues.contains(flag))
	       assertHasValueFor(flag);
	 } else {
	    // A path that exists neither as a file nor as a directory at this moment is stored in
	    // _other.
	    File file = new File(argv[i]);
	    if (file.isFile())
	       _files.addElement(new String(argv[i]));
	    else if (file.isDirectory()) {
	       String path = new String(argv[i]);
	       // Drops trailing separators but keeps a lone "/" and a "C:/"-style root; for example
	       // "logs//" becomes "logs".
	       while (path.endsWith(_separator)
		      && path.length() > 1
		      && !path.endsWith(":"+_separator))
		  path = path.substring(0,path.length()-1);
	       _dirs.addElement(path);
	    } else {
	       _other.addElement(new String(argv[i]));
	    }
	 }
	 
      }
   }

   public String[] getFiles() {
      String[] rc = new String[_files.size()];
      for (int i=0;i<_files.size();i++)
	 rc[i] = (String) _files.elementAt(i);
      return rc;
   }

   public String[] getDirectories() {
      String[] rc = new String[_dirs.size()];
      for (int i=0;i<_dirs.size();i++)
	 rc[i] = (String) _dirs.elementAt(i);
      return rc;
   }

   public void addDirectoryFiles() {
      for (int i=0;i<_dirs.size();i++) {
	 String dirname =  (String) _dirs.elementAt(i);
	 // list() returns bare entry names, so each is joined to the directory path below.
	 String[] filenames = (new File(dirname)).list();
	 for (int j=0;j<filenames.length;j++) {
	    String filename = dirname+_separator+filenames[j];
	    // A "./" prefix is removed, so "./a.txt" becomes "a.txt" and matches the same file given
	    // directly; contains() then skips it.
	    if (filename.indexOf("."+_separator) == 0
		&& filename.length() > 2)
	       filename = filename.substring(2);
	    // Only regular files are added; subdirectories are not descended and exact duplicate
	    // strings are skipped.
	    if ((new File(filename)).isFile()
		&& !_files.contains(filename))
	       _files.addElement(filename);
	 }
      }
   }

   /**
    * Files come first, then directories.
    */
   public String[] getFilesAndDirectories() {
      String[] rc = new String[_dirs.size()+_files.size()];
      for (int i=0;i<_files.size();i++)
	 rc[i] = (String) _files.elementAt(i);
      for (int i=0;i<_dirs.size();i++)
	 rc[_files.size()+i] = (String) _dirs.elementAt(i);
      return rc;
   }

   public String[] getOther() {
      String[] rc = new String[_other.size()];
      for (int i=0;i<_other.size();i++)
	 rc[i] = (String) _other.elementAt(i);
      return rc;
   }

   public String[] getFlags() {
      String[] rc = new String[_flags.size()];
      int i=0;
      // The order follows Hashtable key enumeration, not the command-line order.
      for (Enumeration e = _flags.keys();e.hasMoreElements();i++)
	 rc[i] = (String) e.nextElement();
      return rc;
   }

   public boolean hasFlag(String name) {
      return _flags.containsKey(name);
   }

   /**
    * False for an absent flag, for a flag not declared as taking a value, or when the stored value
    * is the "NoArgument" marker.
    */
   public boolean hasValueFor(String name) {
      if (!hasFlag(name))
	 return false;
      if (!_haveValues.contains(name))
	 return false;
      if (((String) _flags.get(name)).equals("NoArgument"))
	 return false;
      return true;
   }
   
   public boolean assertHasValueFor(String name) {
      if (!hasValueFor(name))
	 throw new InvalidParameterException("flag "+name+" not found in arguments");
      return true;
   }

   /**
    * assertHasValueFor either returns true or throws, so a missing value surfaces as
    * InvalidParameterException.
    */
   public String getFlagValue(String name) {
      if (!assertHasValueFor(name))
	 return null;
      return (String) _flags.get(name);
   }

   /**
    * Demonstration that declares "hasvalue" as a value flag and prints each category before and
    * after directory expansion.
    */
   public static void main (String[] argv) {

      if (0 == argv.length)
	 System.out.println
	    ("Usage (to test): java parseargs.ParseArgs "+
	     "-hasvalue value "+
	     "-simpleflag "+
	     "dog "+
	     "`\\ls -f` ");

      ParseArgs pa = new ParseArgs
	 (argv,
	  new String[] {"hasvalue"});

      String[] flags = pa.getFlags();
      System.out.println("Flags are ");
      for (int i=0;i<flags.length;i++)
	 System.out.println(" "+flags[i]);

      for (int i=0;i<flags.length;i++)
	 if (pa.hasValueFor(flags[i]))
	    System.out.println("Flag \""+flags[i]+"\" has value \""+
			       pa.getFlagValue(flags[i])+"\"");

      String[] dirs = pa.getDirectories();
      System.out.println("Directories are ");
      for (int i=0;i<dirs.length;i++)
	 System.out.println(" "+dirs[i]);

      String[] filepaths = pa.getFiles();
      System.out.println("Files are ");
      for (int i=0;i<filepaths.length;i++)
	 System.out.println(" "+filepaths[i]);

      String[] other = pa.getOther();
      System.out.println("Other arguments are ");
      for (int i=0;i<other.length;i++)
	 System.out.println(" "+other[i]);

      pa.addDirectoryFiles();
      filepaths = pa.getFiles();
      System.out.println("Files and directory files are ");
      for (int i=0;i<filepaths.length;i++)
	 System.out.println(" "+filepaths[i]);
      
   }
}
