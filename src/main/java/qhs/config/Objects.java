/*
 * Reads a Config XML document of Objects sections into two arrays, jar file paths and class names,
 * which the getters hand out as copies. The byte-array constructor parses with external entities
 * and external DTD loading turned off, checks the root tag, lets extract validate each section and
 * its Class descendants, then detaches the whole DOM in a finally block. Files on disk are not
 * looked at while parsing; checkFiles is a separate later call that tests each stored jar path.
 * The no-argument constructor yields two empty arrays.
 */
package qhs.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Objects
{
	/**
	 * Matched by getElementsByTagName against each element's qualified name, case-sensitively.
	 */
	public static class ElementNames
	{
		public static final String CONFIG = "Config";
		public static final String OBJECTS = "Objects";
		public static final String CLASS = "Class";
	}
	
	/**
	 * Enabled and Created are optional switches; JarFile and Name are required wherever they
	 * apply.
	 */
	public static class AttrNames
	{
		public static final String JAR_FILE = "JarFile";
		public static final String NAME = "Name";
		public static final String ENABLED = "Enabled";
		public static final String CREATED = "Created";
	}
	
	/**
	 * One entry per enabled section, in document order, kept as written in the attribute and not
	 * deduplicated.
	 */
	private final String [] jarFilePaths;
	/**
	 * Names with all whitespace removed, one per distinct name, in first-occurrence order.
	 */
	private final String [] classNames;
	
	public Objects ()
	{
		jarFilePaths = new String [0];
		classNames = new String [0];
	}
	
	/**
	 * Fills the two lists from the Objects elements and throws on the first invalid attribute; a
	 * section or class that is switched off is skipped before its other attributes are checked.
	 */
	private void extract ( NodeList sections
		, ArrayList <String> jarFilePathList
		, ArrayList <String> classNameList )
		throws Exception
	{
		for (int i = 0; i < sections . getLength (); i++)
		{
			Element section = (Element) sections . item ( i );
			
			Attr enabledAttr = section . getAttributeNode ( AttrNames . ENABLED );
			
			// A missing Enabled attribute means the section is enabled; an empty one skips the
			// section.
			if (enabledAttr != null)
			{
				String enabledAttrValue = enabledAttr . getValue ();
				
				if (enabledAttrValue . length () == 0)
					continue;
				
				boolean enabledSectionAttr = false;
				
				try
				{
					// Whitespace is removed before the case-insensitive true/false test, so " True
					// " counts as true, while any other text, such as "yes", ends in an exception.
					enabledSectionAttr = Base . getBooleanValue ( Base . removeWhitespaces (enabledAttrValue) );
				}
				catch (Exception exc)
				{
					throw new Exception ( ElementNames . OBJECTS
						+ "元素的" + AttrNames . ENABLED + "属性未说明true值或false值" );
				}
					
				if (! enabledSectionAttr)
					continue;
			}
			
			Attr jarFileAttr = section . getAttributeNode ( AttrNames . JAR_FILE );
			
			if (jarFileAttr == null)
				throw new Exception ( ElementNames . OBJECTS
					+ "元素没有" + AttrNames . JAR_FILE + "属性" );
			
			String jarFilePath = jarFileAttr . getValue ();
			
			// A value of only whitespace counts as missing; the raw value, not a trimmed one, is
			// what gets checked and stored.
			if (Base . removeWhitespaces (jarFilePath) . length () == 0)
				throw new Exception ( ElementNames . OBJECTS
					+ "元素的" + AttrNames . JAR_FILE + "属性未说明jar文件" );
			
			try
			{
				// The check lower-cases the raw value and needs it longer than four characters and
				// ending in ".jar": "lib/A.JAR" passes, while ".jar" alone or "a.jar " with a
				// trailing space fails.
				Base . checkJarFileName ( jarFilePath );
			}
			catch (Exception exc)
			{
				throw new Exception ( ElementNames . OBJECTS
					+ "元素的" + AttrNames . JAR_FILE + "属性说明的jar文件无效" );
			}
			
			jarFilePathList . add ( jarFilePath );
			
			// Finds Class elements at any depth under the section, not only its direct children.
			NodeList classes = section . getElementsByTagName ( ElementNames . CLASS );
			
			for (int j = 0; j < classes . getLength (); j++)
			{
				Element clazz = (Element) classes . item ( j );
				
				Attr createdAttr = clazz . getAttributeNode ( AttrNames . CREATED );
				
				// Created follows the same rule as Enabled: absent means included, while empty or
				// false skips the class.
				if (createdAttr != null)
				{
					String createdAttrValue = createdAttr . getValue ();
					
					if (createdAttrValue . length () == 0)
						continue;
					
					boolean createdClassAttr = false;
					
					try
					{
						createdClassAttr = Base . getBooleanValue ( Base . removeWhitespaces (createdAttrValue) );
					}
					catch (Exception exc)
					{
						throw new Exception ( ElementNames . CLASS
							+ "元素的" + AttrNames . CREATED + "属性未说明true值或false值" );
					}
						
					if (! createdClassAttr)
						continue;
				}
				
				Attr nameAttr = clazz . getAttributeNode ( AttrNames . NAME );
				
				if (nameAttr == null)
					throw new Exception ( ElementNames . CLASS
						+ "元素没有" + AttrNames . NAME + "属性" );
				
				String className = Base . removeWhitespaces ( nameAttr . getValue () );
				
				if (className . length () == 0)
					throw new Exception ( ElementNames . CLASS
						+ "元素的" + AttrNames . NAME + "属性未说明类名" );
			
				try
				{
					// Any exception from this check is replaced by one that names the rejected
					// class.
					Modules . checkClassName ( className );
				}
				catch (Exception exc)
				{
					throw new Exception ( ElementNames . CLASS
						+ "元素的" + AttrNames . NAME + "属性说明的“" + className + "”类名无效" );
				}
					
				classNameList . add ( className );
			}
		}
		
		// Drops later repeats of each name across all sections and keeps the first: [A, B, A, C,
		// B] becomes [A, B, C]. Removing at j without advancing j keeps the element that slides
		// into j from being skipped.
		for (int i = 0; i < classNameList . size (); i++)
		{
			String className = classNameList . get (i);
			
			int j = i + 1;
			
			while (j < classNameList . size ())
			{
				if (classNameList . get (j) . equals (className))
					classNameList . remove (j);
				else
					j++;
			}
		}
	}
	
	public Objects ( byte [] xml )
		throws Exception
	{
		// A null array and an empty one fail with distinct unchecked exceptions before any
		// parsing.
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
			// Any parse failure is rethrown as one generic exception without its cause, before the
			// try whose finally frees the document.
			doc = dBuilder . parse ( new ByteArrayInputStream (xml) );
		}
		catch (Exception exc)
		{
			throw new Exception ( "无效XML数据" );
		}
		
		try
		{
			Element rootEl = doc . getDocumentElement ();
			
			// With namespace awareness on, the tag name is the qualified name, so a prefixed root
			// such as "c:Config" is rejected.
			if (! rootEl . getTagName () . equals (ElementNames . CONFIG))
				throw new Exception ( "根元素的名称不是“"
					+ ElementNames . CONFIG + "”" );
			
			ArrayList <String> jarFilePathList = new ArrayList <String> ();
			ArrayList <String> classNameList = new ArrayList <String> ();
			
			try
			{
				// Objects elements are found at any depth below the root; the final fields are
				// assigned only if extract returns normally.
				extract ( rootEl . getElementsByTagName (ElementNames . OBJECTS)
					, jarFilePathList, classNameList );
				
				jarFilePaths = new String [jarFilePathList . size ()];
				
				jarFilePathList . toArray ( jarFilePaths );
				
				classNames = new String [classNameList . size ()];
				
				classNameList . toArray ( classNames );
			}
			finally
			{
				jarFilePathList . clear ();
				classNameList . clear ();
			}
			
		}
		finally
		{
			// Runs both on success and on every failure after parsing, so the DOM is emptied
			// either way.
			Base . freeChildren (doc);
		}
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored array.
	 */
	public String [] getJarFilePaths ()
	{
		return jarFilePaths . clone ();
	}
	
	public String [] getClassNames ()
	{
		return classNames . clone ();
	}
	
	@Override
	public Object clone ()
	{
		return null;
	}
	
	private void checkFile ( String jarFilePath )
		throws Exception
	{
		File jarFile = new File (jarFilePath);
		
		if (! jarFile . exists ())
			throw new Exception ( AttrNames . JAR_FILE + "属性说明的“" + jarFilePath + "”文件不存在" );
		
		if (! jarFile . isFile ())
			throw new Exception ( AttrNames . JAR_FILE + "属性说明的“" + jarFilePath + "”不是文件" );
		
		if (! jarFile . canRead ())
			throw new Exception ( AttrNames . JAR_FILE + "属性说明的“" + jarFilePath + "”文件不可读" );
	}
	
	/**
	 * Stops at the first path that does not exist, is not a regular file, or cannot be read;
	 * relative paths resolve against the working directory, as java.io.File does.
	 */
	public void checkFiles () // 检验xml存在的文件（尤其是jar文件）是否实际存在、是否可读
		throws Exception
	{
		for (String jarFilePath : jarFilePaths)
		{
			checkFile ( jarFilePath );
		}
	}
}
