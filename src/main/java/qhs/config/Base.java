package qhs.config;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Shared helpers for the config readers: DOM teardown, boolean parsing, jar-name checks and
 * whitespace removal.
 */
public class Base
{
	/**
	 * Detaches every descendant of p depth-first, stripping element attributes before removal. An
	 * attribute that the document's DTD defaults stays. A null p does nothing.
	 */
	public static void freeChildren ( Node p )
	{
		if (p == null)
			return;
		
		Node q = p . getFirstChild ();
		
		while (q != null)
		{
			// The next sibling is read before removeChild, which clears q's sibling link.
			Node r = q . getNextSibling ();
			
			if (q instanceof Element)
			{
				Element el = (Element) q;
				
				NamedNodeMap attrs = el . getAttributes ();
				
				if (attrs != null)
				{
					// The attribute map is live. It is walked from its end, once per index: a
					// removed attribute with a default in the document's DTD comes back in its place.
					for (int i = attrs . getLength () - 1; i >= 0; i--)
					{
						Attr attr = (Attr) attrs . item ( i );
						
						attrs . removeNamedItem ( attr . getName () );
					}
				}
			}
			
			freeChildren ( q );
			p . removeChild ( q );
			
			q = r;
		}
	}
	
	/**
	 * Accepts "true" or "false" in any case. Empty input throws "1"; anything else throws "2".
	 */
	public static boolean getBooleanValue ( String str )
		throws Exception
	{
		if (str . length () == 0)
			throw new Exception ("1");
		
		if (str . equalsIgnoreCase ("true"))
			return true;
		
		if (str . equalsIgnoreCase ("false"))
			return false;
		
		throw new Exception ("2");
	}
	
	public static void checkJarFileName ( String fileName )
		throws Exception
	{
		fileName = fileName . toLowerCase ();
		
		final String suffix = ".jar";
		
		// The name must be longer than ".jar", so ".jar" alone fails with "1".
		if (fileName . length () <= suffix . length ())
			throw new Exception ("1");
		
		if (fileName . lastIndexOf (suffix) != (fileName . length () - suffix . length ()))
			throw new Exception ("2");
	}
	
	public static String removeWhitespaces ( String str )
	{
		String result = new String ();
		
		for (int i = 0; i < str . length (); i++)
		{
			char c = str . charAt ( i );
			
			// Keeps only characters above ' ', so every character from '\0' to ' ' is dropped
			// anywhere in the string.
			if ('\0' > c || c > ' ')
				result += c;
		}
		
		return result;
	}
}
