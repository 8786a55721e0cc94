/*
 * Reads a properties file named by the first command-line argument, layers it over the JVM system
 * properties, and then reflectively calls a configured static method with an argument array built
 * from a template. Control runs from main into the constructor, which stores the raw arguments,
 * calls getProperties and then launch; launch reads the class, method and argument template from
 * props and uses parseArgs to build the String[] it passes. The props and nativeArgs fields are
 * shared state, so nativeArgs must be set before getProperties, which lists it under LISTARGS, and
 * props must be loaded before launch. dumpMethodClassInfo is only a diagnostic for failed
 * invocations.
 */
package com.zerog.lax;

import com.zerog.util.QuotedStreamTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class LAX {
	/*
	 NL properties
	 *************/
    
    public final static String PROPERTYPREFIX            = "LAX.";
    
	public final static String VERSION                   = PROPERTYPREFIX+"version";
	public final static String APP_NAME					= PROPERTYPREFIX+"application.name";
	public final static String MAIN_CLASS                = PROPERTYPREFIX+"main.class";
	public final static String MAIN_METHOD               = PROPERTYPREFIX+"main.method";
	public final static String CMD_LINE_ARGS             = PROPERTYPREFIX+"command.line.args";
	public final static String USER_DIR                  = PROPERTYPREFIX+"set.user.dir";
	public final static String INSTALL_DIRECTORY         = PROPERTYPREFIX+"application.install.dir";
	public final static String NATIVE_LAUNCHER_INSTALL_DIRECTORY = PROPERTYPREFIX+"native.launcher.install.dir";

	public final static String LAX_MAIN_CLASS                = PROPERTYPREFIX+"NL.java.launcher.main.class";
	public final static String LAX_MAIN_METHOD               = PROPERTYPREFIX+"NL.java.launcher.main.method";
    
	public final static String CLASS_PATH		        = PROPERTYPREFIX+"class.path";
	public final static String CURRENT_VM				= PROPERTYPREFIX+"NL.current.VM";

    
	public final static String STDOUT						= PROPERTYPREFIX+"stdout.redirect";
	public final static String STDERR						= PROPERTYPREFIX+"stderr.redirect";
    
	/**
	 * Created in getProperties with the system properties as defaults; stays null if getProperties
	 * never runs, in which case launch fails on its first lookup.
	 */
	private Properties props;
    
	private Thread waitThread;
    
	/**
	 * Raw launcher arguments: index 0 is the properties file path, and indexes 1 and up are what
	 * parseArgs substitutes into the argument template.
	 */
	private String[] nativeArgs;

	public void getProperties(String propFile) {
		// Keys missing from the file fall back to the system properties, so a value given as a JVM
		// -D option still resolves.
		props = new Properties(System.getProperties());
		try {
			InputStream propertiesStream = new FileInputStream(new File(propFile));
			props.load(propertiesStream);
			propertiesStream.close();
			// Installing props globally makes file values visible to System.getProperty, which
			// setStdOutStdErr and the LISTPROPS/LISTARGS checks below rely on.
			System.setProperties(props);

			
			// Solaris is different.
			if (System.getProperty("os.name").equals("Solaris")) {
				setStdOutStdErr();
			}
			
			
			/**
			 * Debugging if you need to see a list of the VM properties.
			 * Set the property "LISTPROPS" to the file you want them sent to. 
			 * If the LISTPROPS property is set to "", then stdout is used.
			 **/
			
			String listProps = System.getProperty("LISTPROPS");
			
			if (listProps != null) {
				PrintStream writer = System.out;		
				
				// An empty value means print to stdout; if the file cannot be opened, writer
				// silently stays System.out.
				if (listProps.length() !=0) {
					try {
						writer = new PrintStream(new FileOutputStream(new File(listProps)));		
					} catch (IOException x) {
					}
				}
			
				writer.println("Properties");
				writer.println("----------");
				// propertyNames also walks the defaults, so the listing includes every system
				// property, not just the file's entries.
				for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					writer.println(name + " = " + props.getProperty(name));
				}
				writer.println("");
			}
			
			/** List command line args if LISTARGS is set **/
			String listArgs = System.getProperty("LISTARGS");
			
			if (listArgs != null) {
				PrintStream writer = System.out;		
				
				if (listArgs.length() !=0) {
					try {
						writer = new PrintStream(new FileOutputStream(new File(listArgs)));		
					} catch (IOException x) {
					}
				}
				
				writer.println("Args");
				writer.println("----");

				// Includes arg[0], the properties path itself.
				for (int i = 0; i < nativeArgs.length; i++) { 
					writer.println("arg[" + i + "]= '" + nativeArgs[i] + "'");
				}
				writer.println("");
			}

		} catch (IOException x) {
			// On a read failure props still exists, but the global system properties are not
			// replaced and the file keys are absent.
			x.printStackTrace();
		}

	}
	
	// Redirects standard out and standard err to files under user.dir when
	// LAX.stdout.redirect / LAX.stderr.redirect name something other than
	// "console" or "null".
    private void setStdOutStdErr() {
		String stdout;

		
		// The console/null checks trim and lower-case the value, but the file name uses it
		// untrimmed, resolved relative to user.dir.
		if ((stdout = System.getProperty(STDOUT)) != null) {
			if (stdout.length() > 0) {
				if (!stdout.toLowerCase().trim().equals("console") && !stdout.toLowerCase().trim().equals("null")) {
					try {
						File outFile = new File(System.getProperty("user.dir"), stdout);
						PrintStream out = new PrintStream(new FileOutputStream(outFile));
						System.setOut(out);
						System.out.println("*** System Out ***");
					} catch (IOException x) {
						x.printStackTrace();
					}
				}
			}
		}
		
		String stderr;
		if ((stderr = System.getProperty(STDERR)) != null) {
			if (stderr.length() > 0) {
				if (!stderr.toLowerCase().trim().equals("console") && !stderr.toLowerCase().trim().equals("null")) {
					try {
						File errFile = new File(System.getProperty("user.dir"), stderr);
						PrintStream err = new PrintStream(new FileOutputStream(errFile));
						System.setErr(err);
						System.err.println("*** System Err ***");
					} catch (IOException x) {
						x.printStackTrace();
					}
				}
			}
		}
	}


	private void launch() throws RuntimeException {
		Class main = null;
		// Missing keys raise RuntimeException, which the constructor catches and prints, so the
		// process does not exit here.
		String mainClass = props.getProperty(MAIN_CLASS);
		if (mainClass == null)
			throw new RuntimeException(MAIN_CLASS + " was not found in the properties file.");

		Method entryMethod = null;
		String mainMethod = props.getProperty(MAIN_METHOD);
		if (mainMethod == null)
			throw new RuntimeException(MAIN_METHOD + " was not found in class " + mainClass);

		// May be null, in which case parseArgs returns an empty array.
		String sCmdLineArgs = props.getProperty(CMD_LINE_ARGS);

		/*
		 * Here we get metalevel and invoke the specified the main method of
		 * the specified main class
		 */
		try {
			// If the class is not found, main stays null, and the getMethod call below throws
			// NullPointerException out of launch to the constructor's catch.
			main = Class.forName(mainClass);
		} catch (ClassNotFoundException x) {
			x.printStackTrace();
		}
		
		try {
			// getMethod only finds public methods whose single parameter is String[].
			entryMethod = main.getMethod(mainMethod, String[].class);
		} catch (NoSuchMethodException x) {
			x.printStackTrace();
		}

		try {
			// A null receiver requires a static method; the array is wrapped in Object[] so it is
			// passed as one argument instead of being spread as the varargs list.
			entryMethod.invoke(null, new Object[] { parseArgs(sCmdLineArgs)});
			
		} catch (IllegalAccessException x) {
			System.err.println("LAX: Method is inaccessable (not public?)");
			Thread.dumpStack();

			dumpMethodClassInfo(main, entryMethod);
			System.err.println("LAX: exiting.");
			System.exit(-1);
		} catch (IllegalArgumentException x) {
			System.err.println(
				"LAX: Method doesn't exist or does not have a ([Ljava/lang/String;) signature.");
			Thread.dumpStack();

			dumpMethodClassInfo(main, entryMethod);
			System.err.println("LAX: exiting.");
			System.exit(-1);
		} catch (InvocationTargetException x) {
			System.err.println("LAX: lahelper.mainmethod called successfully, but threw this exception:");
			Thread.dumpStack();

			dumpMethodClassInfo(main, entryMethod);
			x.getTargetException().printStackTrace(System.err);
		} catch (NullPointerException x) {
			System.err.println("LAX: Method.invoke() threw NullPointerException:");
			Thread.dumpStack();
			
			dumpMethodClassInfo(main, entryMethod);
			x.printStackTrace(System.err);
			System.err.println("LAX: exiting.");
			System.exit(-1);	
		} catch (Exception x) {
			System.err.println("LAX: Method.invoke() threw Exception:");
			Thread.dumpStack();
			
			dumpMethodClassInfo(main, entryMethod);
			x.printStackTrace(System.err);
			System.err.println("LAX: exiting.");
			System.exit(-1);	
		}
	}
	
	
	/**
	 * Builds the argument array for the launched main method.
	 * Every occurrence of $CMD_LINE_ARGUMENTS$ in the given string is
	 * replaced by the native arguments (all but the first), each wrapped in
	 * double quotes; the result is then split into tokens.
	 */
	private String[] parseArgs(String sCmdLineArgs) {
		String[] cmdLineArgs;
		if ((sCmdLineArgs == null) || (sCmdLineArgs.length() <= 0))
			return(new String[0]);
		
		final String ARGS = "$CMD_LINE_ARGUMENTS$";
		
		StringBuffer recombinedArgs = new StringBuffer();
		
		// Starts at 1 to skip the properties path and wraps each argument in double quotes unless
		// already quoted. Example: args {"app.lax", "a b", "c"} give "\"a b\" \"c\" ".
		for (int i = 1; i < nativeArgs.length; i++) {
			String trimmedElem = nativeArgs[i].trim();
			if (trimmedElem.startsWith("\"") && trimmedElem.endsWith("\""))
				recombinedArgs.append(nativeArgs[i]+" ");
			else if (trimmedElem.startsWith("\""))
				recombinedArgs.append(nativeArgs[i]+"\" ");
			else if (trimmedElem.endsWith("\""))
				recombinedArgs.append("\""+nativeArgs[i]);
			else
				recombinedArgs.append("\""+nativeArgs[i]+"\" ");
		}
		
		int place = -1;
		
		// Each pass replaces the first marker with the quoted arguments padded by spaces, e.g. "-v
		// $CMD_LINE_ARGUMENTS$ x" with the example above becomes "-v  \"a b\" \"c\"   x".
		while ((place = sCmdLineArgs.indexOf(ARGS)) >= 0) {
			String prefix = sCmdLineArgs.substring(0, place);
			String postfix = sCmdLineArgs.substring((place+ARGS.length()), sCmdLineArgs.length());
			sCmdLineArgs = prefix+" "+recombinedArgs+" "+postfix;
		}

		QuotedStreamTokenizer st = new QuotedStreamTokenizer(new StringBufferInputStream(sCmdLineArgs));
		String value;
		Vector args = new Vector();
	
		try {
			// Tokens of any other type are dropped; an exception ends tokenizing but keeps the
			// tokens already collected.
			while ((value = st.getNextToken()) != null) {
				if (st.getType() == QuotedStreamTokenizer.WORD) {
					args.addElement(value);
				} else if (st.getType() == QuotedStreamTokenizer.DOUBLE_QUOTED) {
					args.addElement(value);
				} else if (st.getType() == QuotedStreamTokenizer.SINGLE_QUOTED) {
					args.addElement(value);
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		
		

		if (args.size() <= 0)
			return new String[] {};

		cmdLineArgs = new String[args.size()];
		for (int i = 0; i < args.size(); i++) {
			cmdLineArgs[i] = (String) args.elementAt(i);
		}
		return cmdLineArgs;
	}
	
	

	public LAX(String[] argv) {
		//Here we receive our command line args and read our options file
		nativeArgs = argv;
		// With no arguments, props stays null and launch fails on its first lookup; that exception
		// is caught and printed below.
		if ((argv !=null) &(argv.length > 0)) {
			// The ".lax" test ignores case; otherwise the name is cut at the first dot of its last
			// path component and ".lax" appended, e.g. "/opt/app/run.sh" becomes
			// "/opt/app/run.lax" and "/opt/app/run" also becomes "/opt/app/run.lax".
			if(argv[0].toUpperCase().endsWith(".LAX")) {
				getProperties(argv[0]);
			} else {
				int dot = argv[0].indexOf(".", argv[0].lastIndexOf(File.separatorChar) + 1);
				getProperties((dot < 0 ? argv[0] : argv[0].substring(0,dot)) + ".lax");		
			}
		} else {
			System.out.println("Path not supplied to properties file");
		}
		try {
			// Runs even when loading failed, so every launch error surfaces through this catch or
			// the exits inside launch.
			launch(); //start the JAVA/JAR/WhatEver you're calling
		} catch (Exception x) {
			x.printStackTrace();
		}


	}
    
	/**
	 * Prints the class and method modifiers, return type, exception types and parameter types to
	 * System.out, while launch's own messages go to System.err.
	 */
	private void dumpMethodClassInfo(Class intercepted, Method entryMethod) {
		System.out.println("Class:  " + intercepted.getName());
		
		int mods = intercepted.getModifiers();
		System.out.println("\nClass Modifiers");
		System.out.println("_________________");
		System.out.println("isAbstract:  " + Modifier.isAbstract(mods));
		System.out.println("isFinal:  " + Modifier.isFinal(mods));
		System.out.println("isInterface:  " + Modifier.isInterface(mods));
		System.out.println("isNative:  " + Modifier.isNative(mods));
		System.out.println("isPrivate:  " + Modifier.isPrivate(mods));
		System.out.println("isProtected:  " + Modifier.isProtected(mods));
		System.out.println("isPublic:  " + Modifier.isPublic(mods));
		System.out.println("isStatic:  " + Modifier.isStatic(mods));
		System.out.println("isSynchronized:  " + Modifier.isSynchronized(mods));
		System.out.println("isTransient:  " + Modifier.isTransient(mods));
		System.out.println("isVolatile:  " + Modifier.isVolatile(mods));
		


		System.out.println("Method's Declaring Class:  " + entryMethod.getDeclaringClass());
		System.out.println("Method:  " + entryMethod.getName() + "\n");
		System.out.println("Return Type:  " + entryMethod.getReturnType().getName() + "\n");

		Class[] types = entryMethod.getExceptionTypes();
		System.out.println("Method Exception Types");
		System.out.println("______________________");
		for (int i = 0; i < types.length; i++) {
			System.out.println("\t" + i + ":  " + types[i].getName());
		}
		
		mods = entryMethod.getModifiers();
		System.out.println("\nMethod Modifiers");
		System.out.println("_________________");
		System.out.println("isAbstract:  " + Modifier.isAbstract(mods));
		System.out.println("isFinal:  " + Modifier.isFinal(mods));
		System.out.println("isInterface:  " + Modifier.isInterface(mods));
		System.out.println("isNative:  " + Modifier.isNative(mods));
		System.out.println("isPrivate:  " + Modifier.isPrivate(mods));
		System.out.println("isProtected:  " + Modifier.isProtected(mods));
		System.out.println("isPublic:  " + Modifier.isPublic(mods));
		System.out.println("isStatic:  " + Modifier.isStatic(mods));
		System.out.println("isSynchronized:  " + Modifier.isSynchronized(mods));
		System.out.println("isTransient:  " + Modifier.isTransient(mods));
		System.out.println("isVolatile:  " + Modifier.isVolatile(mods));

		types = entryMethod.getParameterTypes();
		System.out.println("Method Parameter Types");
		System.out.println("______________________");
		for (int i = 0; i < types.length; i++) {
			System.out.println("\t" + i + ":  " + types[i].getName());
		}
		
	}
	
    /**
     * All work happens in the constructor; the instance is not kept.
     */
    public static void main(String[] argv) {
        new LAX(argv);
    }
}
