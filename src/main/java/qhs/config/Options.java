/*
 * Reads a Config XML document into two arrays: option strings from Option elements and jar file
 * paths from JarFile elements, each taken from the element's leading text. The byte-array
 * constructor parses with external entities and DTD loading disabled, checks the root tag,
 * extracts options and then jar paths, and detaches the DOM in a finally block. Each extractor
 * skips blank entries and throws on the first rejected one. checkFiles is a separate call that
 * verifies the stored jar paths on disk.
 */
package qhs.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Options
{
	public static class ElementNames
	{
		public static final String CONFIG = "Config";
		public static final String JAR_FILE = "JarFile";
		public static final String OPTION = "Option";
	}
	
	/**
	 * Trimmed option strings in document order; duplicates are kept.
	 */
	private final String [] options;
	/**
	 * Jar paths exactly as their element text reads, untrimmed.
	 */
	private final String [] jarFiles;
	
	public Options ()
	{
		options = new String [0];
		jarFiles = new String [0];
	}
	
	public Options ( byte [] xml )
		throws Exception
	{
		if (xml == null)
			throw new NullPointerException ("xmlData == null");
		
		if (xml . length == 0)
			throw new IllegalArgumentException ("xmlData.length == 0");
		
		DocumentBuilderFactory dBuilderFactory = DocumentBuilderFactory . newInstance ();
		dBuilderFactory . setNamespaceAware (true);
		// Do not resolve external entities or DTDs
		dBuilderFactory . setFeature ("http://xml.org/sax/features/external-general-entities", false);
		dBuilderFactory . setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		dBuilderFactory . setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dBuilderFactory . newDocumentBuilder ();
		
		Document doc = null;
		
		try
		{
			doc = dBuilder . parse ( new ByteArrayInputStream (xml) );
		}
		catch (Exception exc)
		{
			throw new Exception ( "无效XML数据" );
		}
		
		try
		{
			Element rootEl = doc . getDocumentElement ();
			
			if (! rootEl . getTagName () . equals (ElementNames . CONFIG))
				throw new Exception ( "根元素的名称不是“"
					+ ElementNames . CONFIG + "”" );
			
			// Options are extracted first, so an invalid option is reported even when a JarFile
			// element is also invalid.
			options = extractOptions ( rootEl );
			jarFiles = extractJarFiles ( rootEl );
		}
		finally
		{
			Base . freeChildren (doc);
		}
	}
	
	/**
	 * Reads only the first child: a Text node gives its whole text joined with logically adjacent
	 * Text nodes, while a missing child or another node type, as with the comment in
	 * "<Option><!--x-->-ea</Option>", gives an empty string.
	 */
	public static String getStringValue ( Node el )
	{
		Node p = el . getFirstChild ();
		
		if ((p == null) || (! (p instanceof Text)))
			return new String ();
		
		return ((Text) p) . getWholeText ();
	}
	
	/**
	 * Cuts characters from '\0' to ' ' off both ends: "\n  -ea \t" becomes "-ea". If every
	 * character is in that range, the first loop never breaks, startIndex reaches the original
	 * length and an empty string is returned.
	 */
	public static String stripWhitespaces ( String str )
	{
		int startIndex;
		int init_len = str . length ();
		
		for (startIndex = 0; startIndex < str . length (); startIndex++)
		{
			char c = str . charAt ( startIndex );
			
			if ('\0' <= c && c <= ' ')
				continue;
			
			str = str . substring ( startIndex );
			break;
		}
	
		if (startIndex >= init_len)
			return new String ();
	
		int endIndex;
		
		for (endIndex = str . length () - 1; endIndex >= 0; endIndex--)
		{
			char c = str . charAt ( endIndex );
			
			if ('\0' <= c && c <= ' ')
				continue;
			
			str = str . substring ( 0, endIndex + 1 );
			break;
		}
	
		return str;
	}
	
	/**
	 * True when no character from '\0' to ' ' occurs anywhere in str; an empty string gives true.
	 */
	public static boolean checkWhitespaces ( String str )
	{
		for (int i = 0; i < str . length (); i++)
		{
			if ('\0' <= str . charAt (i) && str . charAt (i) <= ' ')
				return false;
		}
	
		return true;
	}

	private String [] extractOptions ( Element docEl )
		throws Exception
	{
		NodeList optionElements = docEl . getElementsByTagName ( ElementNames . OPTION );
		ArrayList <String> options = new ArrayList <String> ();
		
		// Matched as prefixes, so "-cpx" and "-versionX" are rejected too.
		final String [] invalidOptionStrings = new String []
		{
			"-cp"
			, "-classpath"
			, "-version"
			, "-?"
			, "-help"
		};
		
		// Only the bare "-X" is rejected, by equality; "-Xmx512m" passes.
		final String invalidXOptionString = "-X";
		
		try
		{
			for (int i = 0; i < optionElements . getLength (); i++)
			{
				// Blank elements and elements that begin with a non-text node yield an empty
				// string and are skipped.
				String optionStr = stripWhitespaces ( getStringValue ( optionElements . item (i) ) );
				
				if (optionStr . length () == 0)
					continue;
				
				for (String invalidOptionString : invalidOptionStrings)
				{
					if (! optionStr . startsWith (invalidOptionString))
						continue;
					
					throw new Exception ( "不接受" + invalidOptionString + "开头的选项" );
				}
				
				// Inner whitespace is refused, so "-Dk=a b" fails; this runs only after the prefix
				// checks pass.
				if (! checkWhitespaces ( optionStr ))
					throw new Exception ( optionStr + "选项包含空白字符" );
				
				if (optionStr . equals (invalidXOptionString))
					throw new Exception ( "不接受" + invalidXOptionString + "选项" );
				
				options . add ( optionStr );
			}
			
			String [] result = new String [options . size ()];
			options . toArray ( result );
			return result;
		}
		finally
		{
			options . clear ();
		}
	}
	
	private String [] extractJarFiles ( Element docEl )
		throws Exception
	{
		NodeList jarFileElements = docEl . getElementsByTagName ( ElementNames . JAR_FILE );
		ArrayList <String> jarFiles = new ArrayList <String> ();
		
		final String [] invalidJarFilePathStrings = new String []
		{
			"-cp",
			"-classpath"
		};
		
		try
		{
			for (int i = 0; i < jarFileElements . getLength (); i++)
			{
				// Unlike options, the path is not trimmed, so "\n lib/a.jar\n" fails the name
				// check because ".jar" is not at its end.
				String jarFilePath = getStringValue ( jarFileElements . item (i) );
				
				if ((jarFilePath == null)
					|| (Base . removeWhitespaces ( jarFilePath ) . length () == 0))
					continue;
				
				try
				{
					Base . checkJarFileName ( jarFilePath );
				}
				catch (Exception exc)
				{
					throw new Exception ( ElementNames . JAR_FILE + "元素说明的jar文件路径无效" );
				}
				
				// Matched anywhere in the path, not only at its start: "tools/my-cpu.jar" contains
				// "-cp" and is rejected.
				for (String invalidJarFilePathString : invalidJarFilePathStrings)
				{
					if (jarFilePath . indexOf (invalidJarFilePathString) < 0)
						continue;
						
					throw new Exception ( ElementNames . JAR_FILE + "元素说明的jar文件路径包含“"
						+ invalidJarFilePathString + "”字符串" );
				}
				
				jarFiles . add ( jarFilePath );
			}
	
			String [] result = new String [jarFiles . size ()];
			jarFiles . toArray ( result );
			return result;
		}
		finally
		{
			jarFiles . clear ();
		}
	}
	
	public String [] getOptions ()
	{
		return options . clone ();
	}
	
	public String [] getJarFilePaths ()
	{
		return jarFiles . clone ();
	}
	
	/**
	 * elem only names the element in the messages; the checks run as exists, regular file,
	 * readable, and the first failure throws.
	 */
	private void checkFile ( String elem, String filePath )
		throws Exception
	{
		File jarFile = new File (filePath);
		
		if (! jarFile . exists ())
			throw new Exception ( elem + "元素说明的“" + filePath + "”文件不存在" );
		
		if (! jarFile . isFile ())
			throw new Exception ( elem + "元素说明的“" + filePath + "”不是文件" );
		
		if (! jarFile . canRead ())
			throw new Exception ( elem + "元素说明的“" + filePath + "”文件不可读" );
	}
	
	/**
	 * Checks each stored jar path in order and stops at the first failing one; an empty list
	 * passes without any check.
	 */
	public void checkFiles ()
		throws Exception
	{
		for (String jarFilePath : jarFiles)
		{
			checkFile ( ElementNames . JAR_FILE, jarFilePath );
		}
	}
}
