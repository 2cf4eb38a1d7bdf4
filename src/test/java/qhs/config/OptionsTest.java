/*
 * Checks that Options reads trimmed Option and JarFile texts from a Config document and drops
 * blank ones. It also checks that options the launcher sets itself, or that hold whitespace, are
 * refused, and that jar existence is left to checkFiles.
 */
package qhs.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class OptionsTest
{
	private static Options read ( String body )
		throws Exception
	{
		return new Options ( ("<Config>" + body + "</Config>") . getBytes (StandardCharsets . UTF_8) );
	}
	
	private static String error ( String body )
	{
		return assertThrows ( Exception . class, () -> read ( body ) ) . getMessage ();
	}
	
	@Test
	public void readsTrimmedOptionsAndJarFiles ()
		throws Exception
	{
		Options options = read ( "<Option> -Xmx1g\n</Option><Option>  </Option><Option>-Dx=1</Option>"
			+ "<JarFile>lib/a.jar</JarFile><JarFile> </JarFile>" );
		
		assertArrayEquals ( new String [] { "-Xmx1g", "-Dx=1" }, options . getOptions () );
		assertArrayEquals ( new String [] { "lib/a.jar" }, options . getJarFilePaths () );
	}
	
	@Test
	public void refusesOptionsThatTheLauncherSetsOrThatSplit ()
	{
		// '-cpx' is refused as a prefix match, while '-X' below is refused only as a whole option,
		// since '-Xmx1g' passes in the test above.
		assertEquals ( "不接受-cp开头的选项", error ("<Option>-cpx</Option>") );
		assertEquals ( "不接受-classpath开头的选项", error ("<Option>-classpath</Option>") );
		assertEquals ( "不接受-help开头的选项", error ("<Option>-help</Option>") );
		assertEquals ( "不接受-X选项", error ("<Option>-X</Option>") );
		// Whitespace inside an option is refused, since trimming only removes it at the ends.
		assertEquals ( "-Da=1 -Db=2选项包含空白字符", error ("<Option>-Da=1 -Db=2</Option>") );
	}
	
	@Test
	public void refusesBadJarFiles ()
		throws Exception
	{
		// Unlike Option text, a JarFile path with a trailing space is refused, though an all-blank
		// JarFile is skipped.
		assertEquals ( "JarFile元素说明的jar文件路径无效", error ("<JarFile>a.jar </JarFile>") );
		assertEquals ( "JarFile元素说明的jar文件路径包含“-cp”字符串", error ("<JarFile>x-cp/a.jar</JarFile>") );
		
		Options options = read ( "<JarFile>no/such/a.jar</JarFile>" );
		Exception exc = assertThrows ( Exception . class, () -> options . checkFiles () );
		assertEquals ( "JarFile元素说明的“no/such/a.jar”文件不存在", exc . getMessage () );
	}
}
