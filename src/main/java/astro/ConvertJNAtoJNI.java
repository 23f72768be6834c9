package astro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Simple class to help convert JNA to JNI
 */
public class ConvertJNAtoJNI
{
	/** Collection of variable names that refer to JNA's pointer types */
	private List<String> varNames = new ArrayList<String>();
	
	/** Collection of known AstroStandard wrappers */
	private static List<String> wrappers = new ArrayList<String>();
	
	// Load static variables
	static
	{
		// Names of wrapper classes without their Jna/Jni prefix; files named prefix plus one of
		// these are skipped.
		wrappers.add("Aof");
		wrappers.add("AstroFunc");
		wrappers.add("Bam");
		wrappers.add("BatchDC");
		wrappers.add("Combo");
		wrappers.add("DllMain");
		wrappers.add("ElComp");
		wrappers.add("ElOps");
		wrappers.add("EnvConst");
		wrappers.add("ExtEphem");
		wrappers.add("Fov");
		wrappers.add("Lamod");
		wrappers.add("Obs");
		wrappers.add("ObsOps");
		wrappers.add("Rotas");
		wrappers.add("Saas");
		wrappers.add("SatState");
		wrappers.add("Sensor");
		wrappers.add("Sgp4Prop");
		wrappers.add("SpProp");
		wrappers.add("SpVec");
		wrappers.add("TimeFunc");
		wrappers.add("Tle");
		wrappers.add("Vcm");
	}
	
	/**
	 * Method that will search a directory tree for files that match a specified pattern.
	 * @param dir directory to search
	 * @param pattern regular expression to match
	 * @return the matching files
	 * @throws IOException thrown if there are problems
	 */
	private List<File> searchForFiles(String dir, String pattern) throws IOException
	{
		final List<File> found = new ArrayList<File>();
		try (Stream<Path> pList = Files.walk(Paths.get(dir)))
		{
			// The pattern must match the entire path string, not just the file name.
			pList.filter(path -> path.toFile().isFile() && path.toString().matches(pattern)).forEach(p -> found.add(new File(p.toString())));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return found;
	}
	
	/**
	 * Logs a message to stdout 
	 * @param msg message
	 */
	private void log(String msg)
	{
		System.out.println(msg);
	}
	
	/**
	 * Main logic
	 * @param jnaDir source directory for JNA
	 * @param jniDir output directory for new JNI files
	 */
	public void run(String jnaDir, String jniDir)
	{
		// Normalize directory names
		if(jnaDir.endsWith(File.separator))
		{
			// A trailing separator is stripped so the relative part computed below keeps its
			// leading separator.
			jnaDir = jnaDir.substring(0, jnaDir.length() - 1);
		}
		if(jniDir.endsWith(File.separator))
		{
			jniDir = jniDir.substring(0, jniDir.length() - 1);
		}
		
		// Determine if source directory exists and is a directory
		File file = new File(jnaDir);
		if(!file.exists())
		{
			log(jnaDir + " does not exist.");
			// Exits instead of throwing, so the conversion stops before any output is written.
			System.exit(-1);
		}
		else if(!file.isDirectory())
		{
			log(jnaDir + " is not a directory.");
			System.exit(-1);
		}
	
		// Create output directory if it doesn't exist
		File out = new File(jniDir);
		if(!out.exists())
		{
			out.mkdirs();
		}
		
		// Search for java files in target directory
		List<File> files = null;
		try
		{
			files = searchForFiles(jnaDir, "(.*\\.java)$");
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			System.exit(-1);
		}
		
		// Work on each individual file
		for(File f : files)
		{
			// Skip if this is a known wrapper
			if(isWrapper(f))
			{
				continue;
			}
			
			// Logging
			log("Working on " + f.getAbsolutePath());
			
			// Determine the output filename
			String fName = f.getPath().substring(jnaDir.length());
			fName = jniDir + fName;
			
			// Remove any reference to com.sun.jna and replace pointer types with native Java types
			BufferedReader br = null;
			StringBuffer sb = new StringBuffer();
			String line = null;
			try
			{
				// Read in the whole file
				br = new BufferedReader(new FileReader(f));
				while((line = br.readLine()) != null)
				{
					// Lines mentioning com.sun.jna, such as imports, are dropped entirely rather
					// than rewritten.
					if(line.indexOf("com.sun.jna") == -1)
					{
						// Must run before the plain type renames below: once "IntByReference"
						// becomes "int[]", these constructor patterns no longer match and the
						// assigned variable would not be recorded.
						line = replaceInstance(line, "new *IntByReference *\\( *\\)", "new int [1]");
						line = replaceInstance(line, "new *DoubleByReference *\\( *\\)", "new double [1]");
						line = replaceInstance(line, "new *LongByReference *\\( *\\)", "new long [1]");
						line = replaceInstance(line, "new *ByteByReference *\\( *\\)", "new byte [1]");
						line = line.replaceAll("IntByReference", "int[]");
						line = line.replaceAll("DoubleByReference", "double[]");
						line = line.replaceAll("LongByReference", "long[]");
						line = line.replaceAll("ByteByReference", "byte[]");
						// Replaces every occurrence, including inside identifiers and string
						// literals, e.g. "JnaTle" becomes "JniTle".
						line = line.replaceAll("Jna", "Jni");
						line = line.replaceAll("JNA", "JNI");
						sb.append(line).append("\n");
					}
				}
				// Second pass runs only after the whole file is read, so every pointer variable
				// declared in the file is registered before any getValue/setValue call is
				// rewritten.
				BufferedReader converted = new BufferedReader(new StringReader(sb.toString()));
				line = null;
				sb = new StringBuffer();
				while((line = converted.readLine()) != null)
				{
					line = replaceGetValue(line);
					line = replaceSetValue(line);
					sb.append(line).append("\n");
				}
				
				// Write the fixed file to disk
				writeToFile(fName, sb.toString());
				
				// Close the stream
				br.close();
			}
			catch(FileNotFoundException ex)
			{
				log("Failed to read " + f.getAbsolutePath());
			}
			catch(IOException ex)
			{
				log("Failed to read " + f.getAbsolutePath());
			}

		}
	}
	
	/**
	 * Determines if this file is a known wrapper that we wish to exclude
	 * @param file file to test
	 * @return true if the filename matches any known wrapper name
	 */
	private boolean isWrapper(File file)
	{
		String pre = "Jn[ai]";
		Iterator<String> it = wrappers.iterator();
		while(it.hasNext())
		{
			// The whole file name must match, e.g. "JnaTle.java" or "JniTle.java"; "MyTle.java"
			// does not.
			if(file.getName().matches(pre + it.next().toString() + "\\.java"))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Replaces the object instance with a JNA pointer type with a Java native array
	 * @param line the current line of text to operate on
	 * @param pre the string to match
	 * @param post the replacement for pre
	 * @return replaced result
	 */
	private String replaceInstance(String line, String pre, String post)
	{
		int ind = -1;
		if(line.matches(".*" + pre + ".*"))
		{
			line = line.replaceAll(pre, post);
			ind = line.indexOf("=");
			if(ind != -1)
			{
				// The variable name is the last whitespace-separated token before the first "=",
				// e.g. "int[] x = new int [1];" yields "x"; with no whitespace the whole left side
				// is used.
				String tmp = line.substring(0, ind).trim();
				int ind2 = lastWhitespace(tmp);
				tmp = tmp.substring(ind2 == -1 ? 0 : ind2 + 1).trim();
				// Names accumulate across all files of a run, so a name recorded in any earlier
				// file also triggers rewriting here.
				varNames.add(tmp);
			}
		}
		return line;
	}
	
	/**
	 * Replaces the getValue() method on a JNA pointer with Java notation (i.e.. [0])
	 * @param line the current line of text to operate on
	 * @return replaced string
	 */
	private String replaceGetValue(String line)
	{
		int ind = -1;
		// Do nothing if getValue() is not found
		if((ind = line.indexOf(".getValue()")) == -1)
		{
			return line;
		}
		
		// Determine this object name
		String tmp = line.substring(0, ind).trim();
		// The object name is the run of letters and digits right before the first ".getValue()",
		// so "a.b.getValue()" yields "b"; if it is recorded, every ".getValue()" on the line
		// becomes "[0]".
		int ind2 = lastNonCharacter(tmp);
		tmp = tmp.substring(ind2 == -1 ? 0 : ind2 + 1).trim();
		
		// If this object is not one we want to replace, get out of dodge
		if(!varNames.contains(tmp))
		{
			return line;
		}
		
		// Replace it
		line = line.replaceAll("\\.getValue\\(\\)", "[0]");
		
		return line;
	}
	
	/**
	 * Replaces the setValue() method on a JNA pointer with Java notation (i.e.. [0] = )
	 * @param line the current line of text to operate on
	 * @return the replaced string
	 */
	private String replaceSetValue(String line)
	{
		int ind = -1;
		
		// Do nothing if setValue() is not found
		if((ind = line.indexOf(".setValue(")) == -1)
		{
			return line;
		}
		
		// Determine this object name
		String tmp = line.substring(0, ind).trim();
		int ind2 = lastNonCharacter(tmp);
		tmp = tmp.substring(ind2 == -1 ? 0 : ind2 + 1).trim();

		// If this object name is not one we want to replace, get out of dodge
		if(!varNames.contains(tmp))
		{
			return line;
		}
		
		// Remove the closing parenthesis that matches the one opened by setValue(
		int ind3 = line.indexOf("(", line.indexOf(".setValue("));
		int parenCnt = 0;
		for(int i = ind3; i < line.length(); i++)
		{
			if(line.charAt(i) == '(')
			{
				parenCnt++;
			}
			if(line.charAt(i) == ')')
			{
				parenCnt--;
			}
			if(parenCnt == 0)
			{
				StringBuffer sb = new StringBuffer(line);
				sb.deleteCharAt(i);
				line = sb.toString();
				break;
			}
		}
		
		// Replace it
		line = line.replaceAll("\\.setValue\\(", "[0] = ");
		
		return line;
	}
	
	/**
	 * Writes the contents to a file
	 * @param file output file
	 * @param contents contents
	 */
	private void writeToFile(String file, String contents)
	{
		try
		{
			// The output path always contains a separator here because the relative part starts
			// with one.
			String tmp = file.substring(0, file.lastIndexOf(File.separator));
			File path = new File(tmp);
			if(!path.exists())
			{
				path.mkdirs();
			}
			
			File f = new File(file);
			FileWriter fw = new FileWriter(f);
			fw.write(contents);
			fw.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Helper - finds the last whitespace character in a string
	 * @param input string to search
	 * @return the index to the last whitespace character, or -1 if not found
	 */
	private int lastWhitespace(String input)
	{
		for(int i = input.length() - 1; i >= 0; i--)
		{
			if(Character.isWhitespace(input.charAt(i)))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Helper - finds the last character in a string that is not a letter or digit
	 * @param input string to search
	 * @return the index to the last character that is not a letter or digit, or -1 if not found
	 */
	private int lastNonCharacter(String input)
	{
		for(int i = input.length() - 1; i >= 0; i--)
		{
			// Any character that is not a letter or digit ends the name, so underscores and '$'
			// act as separators.
			if(Character.isWhitespace(input.charAt(i)) || !Character.isLetterOrDigit(input.charAt(i)))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Main driver
	 * @param args command-line parameters
	 */
	public static void main(String[] args)
	{
		// Determine if we have sufficient number of arguments
		if(args.length < 2)
		{
			System.out.println("Description:");
			System.out.println("This program searches a given directory for all *.java files and attempts to convert all");
			System.out.println("JNA notation to JNI.  All wrapper files (i.e.. Jna*.java and Jni*.java are ignored.");
			System.out.println("The only logic this application cannot convert is any 2D-to-1D or 1D-to-2D notation.");
			System.out.println("That logic will need manual intervention.\n");
			System.out.println("Syntax:");
			System.out.println("Please pass the directory to JNA source files and the directory where to put the JNI files.");
			System.out.println("Format: java astro.ConvertJNAtoJNI <JNA source directory> <JNI output directory>");
			System.exit(-1);
		}
		
		// Instantiate this app
		ConvertJNAtoJNI app = new ConvertJNAtoJNI();
		
		// Run
		app.run(args[0], args[1]);
	}
	
}
