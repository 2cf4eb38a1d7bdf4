/*
 * Checks that Objects reads a Config XML document into jar paths and class names, skipping
 * disabled Objects and uncreated Class elements, dropping duplicates, and refusing bad input with
 * the exact message of each case. Jar existence is tested apart, through checkFiles after a
 * successful parse. One test covers Base.freeChildren on an element whose attribute comes from a
 * DTD default.
 */
package qhs.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

public class ObjectsTest
{
	private static Objects read ( String body )
		throws Exception
	{
		return new Objects ( ("<Config>" + body + "</Config>") . getBytes (StandardCharsets . UTF_8) );
	}
	
	private static String error ( String xml )
	{
		return assertThrows ( Exception . class
			, () -> new Objects ( xml . getBytes (StandardCharsets . UTF_8) ) ) . getMessage ();
	}
	
	@Test
	public void readsJarFilesAndClassNames ()
		throws Exception
	{
		// Spaces around and inside the dotted name are dropped, so ' a.b . C ' comes back as
		// a.b.C, and a '$' inside a part is accepted.
		Objects objects = read ( "<Objects JarFile='lib/a.jar'><Class Name=' a.b . C '/><Class Name='a.B$Inner'/></Objects>" );
		
		assertArrayEquals ( new String [] { "lib/a.jar" }, objects . getJarFilePaths () );
		assertArrayEquals ( new String [] { "a.b.C", "a.B$Inner" }, objects . getClassNames () );
	}
	
	@Test
	public void enabledAndCreatedSkipWhenEmptyOrFalseAndDuplicatesAreDropped ()
		throws Exception
	{
		// Trace: in a.jar, x.A and x.B (Created='TRUE', case ignored) are kept, x.C is skipped,
		// x.D (empty Created) is skipped and the second x.A is a duplicate; b.jar adds only x.E,
		// since x.B is already listed; c.jar and d.jar are disabled, so neither their jars nor
		// their classes appear.
		Objects objects = read (
			"<Objects JarFile='a.jar'>"
				+ "<Class Name='x.A'/><Class Name='x.B' Created='TRUE'/>"
				+ "<Class Name='x.C' Created='false'/><Class Name='x.D' Created=''/><Class Name='x.A'/>"
			+ "</Objects>"
			+ "<Objects JarFile='b.jar' Enabled='true'><Class Name='x.B'/><Class Name='x.E'/></Objects>"
			+ "<Objects JarFile='c.jar' Enabled='false'><Class Name='x.F'/></Objects>"
			+ "<Objects JarFile='d.jar' Enabled=''><Class Name='x.G'/></Objects>" );
		
		assertArrayEquals ( new String [] { "a.jar", "b.jar" }, objects . getJarFilePaths () );
		assertArrayEquals ( new String [] { "x.A", "x.B", "x.E" }, objects . getClassNames () );
	}
	
	@Test
	public void refusesBadDocumentsWithTheirMessages ()
	{
		assertEquals ( "无效XML数据", error ("<Config>") );
		assertEquals ( "根元素的名称不是“Config”", error ("<Other/>") );
		assertEquals ( "Objects元素的Enabled属性未说明true值或false值"
			, error ("<Config><Objects JarFile='a.jar' Enabled='yes'/></Config>") );
		// A single space is refused here, while an empty Created in the test above only skips the
		// class.
		assertEquals ( "Class元素的Created属性未说明true值或false值"
			, error ("<Config><Objects JarFile='a.jar'><Class Name='a.B' Created=' '/></Objects></Config>") );
		assertEquals ( "Objects元素没有JarFile属性", error ("<Config><Objects/></Config>") );
		// a.zip is refused while a.jar passes elsewhere, so the file name is judged when parsing,
		// not only when files are checked.
		assertEquals ( "Objects元素的JarFile属性说明的jar文件无效"
			, error ("<Config><Objects JarFile='a.zip'/></Config>") );
		assertEquals ( "Class元素没有Name属性", error ("<Config><Objects JarFile='a.jar'><Class/></Objects></Config>") );
	}
	
	@Test
	public void refusesClassNamesThatAreNotJavaNames ()
	{
		// Each name breaks one rule: an inner empty part, a trailing empty part, a digit first,
		// and a '-' or '/' inside a part.
		for (String name : new String [] { "a..b", "a.", "1a.B", "a-b.C", "a/b" })
		{
			assertEquals ( "Class元素的Name属性说明的“" + name + "”类名无效"
				, error ("<Config><Objects JarFile='a.jar'><Class Name='" + name + "'/></Objects></Config>") );
		}
	}
	
	@Test
	public void checkFilesRefusesAMissingJar ()
		throws Exception
	{
		// Parsing accepts a jar that does not exist; only checkFiles looks at the file system.
		Objects objects = read ( "<Objects JarFile='no/such/dir/a.jar'/>" );
		
		Exception exc = assertThrows ( Exception . class, () -> objects . checkFiles () );
		
		assertEquals ( "JarFile属性说明的“no/such/dir/a.jar”文件不存在", exc . getMessage () );
	}
	
	@Test
	public void freeChildrenEndsWhenTheDtdDefaultsAnAttribute ()
		throws Exception
	{
		Element config = DocumentBuilderFactory . newInstance () . newDocumentBuilder () . parse ( new ByteArrayInputStream (
			"<!DOCTYPE Config [<!ATTLIST Objects Enabled CDATA 'true'>]><Config><Objects JarFile='a.jar'/></Config>"
				. getBytes (StandardCharsets . UTF_8) ) ) . getDocumentElement ();
		
		// Runs the call in another thread and fails after five seconds, so a loop that never ends
		// shows up as a failure instead of a hung build; the element must end with no children.
		assertTimeoutPreemptively ( Duration . ofSeconds (5), () -> Base . freeChildren ( config ) );
		assertNull ( config . getFirstChild () );
	}
}
