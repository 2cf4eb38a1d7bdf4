package qhs.config;

/**
 * Checks the class names that the config files name.
 */
public class Modules
{
	/**
	 * Accepts a class name as written in a config, such as "a.b.C" or "a.B$Inner": parts
	 * separated by '.', each a Java identifier. An empty part throws "1"; any other character
	 * that a Java identifier may not hold where it stands throws "2".
	 */
	public static void checkClassName ( String className )
		throws Exception
	{
		// The limit -1 keeps trailing empty parts, so "a." throws "1" just as "a..b" does, and an
		// empty name throws "1" too.
		for (String part : className . split ( "\\.", -1 ))
		{
			if (part . length () == 0)
				throw new Exception ("1");
			
			if (! Character . isJavaIdentifierStart ( part . charAt (0) ))
				throw new Exception ("2");
			
			for (int i = 1; i < part . length (); i++)
			{
				if (! Character . isJavaIdentifierPart ( part . charAt (i) ))
					throw new Exception ("2");
			}
		}
	}
}
