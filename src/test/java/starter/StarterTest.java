/*
 * Runs Starter.start end to end with a shell script in place of java, then reads what the script
 * recorded to check the command line, working directory and library path. For refused launches it
 * checks the returned error code, that exactly one message is shown and that nothing starts.
 * Messages are gathered by a MessageShowor that stores both kinds of call alike.
 */
package starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StarterTest
{
    @TempDir
    Path dir;

    private Path root;
    private Path config;
    private Path java;
    private Path out;
    private final List<String> messages = new ArrayList<>();

    private final Starter.MessageShowor showor = new Starter.MessageShowor()
    {
        public void show(String message, String title)
        {
            messages.add(message);
        }

        public void show(String message)
        {
            messages.add(message);
        }
    };

    @BeforeEach
    public void makeServerRootConfigAndJava() throws Exception
    {
        // Creating root/bin yields the bin path, whose parent is the server root; bin must exist
        // because the last refusal case deletes it to make the launch fail.
        root = Files.createDirectories(dir.resolve("root/bin")).getParent();
        config = Files.createDirectories(dir.resolve("config"));
        out = dir.resolve("out.txt");
        // Stands in for java: records its arguments, working directory and library path.
        java = dir.resolve("java.sh");
        // Each argument goes on its own line, then the working directory, then LD_LIBRARY_PATH;
        // out.txt exists only if the script ran.
        Files.writeString(java, "#!/bin/sh\n{ printf '%s\\n' \"$@\"; pwd; echo \"$LD_LIBRARY_PATH\"; } > '" + out + "'\n");
        java.toFile().setExecutable(true);
    }

    private int start(String... args)
    {
        // Cleared on each run so that assertRefused counts only this launch's messages.
        messages.clear();
        Starter.start(args, showor, new Starter.ProcessCreatorImpl());
        return Starter.getErrorLocation();
    }

    @Test
    public void launchesTheServerWithTheConfiguredCommand() throws Exception
    {
        Path a = Files.createFile(dir.resolve("a.jar"));
        Path b = Files.createFile(dir.resolve("b.jar"));
        Files.writeString(config.resolve("objects.xml"), "<Config><Objects JarFile='" + a
                + "'><Class Name='a.B'/></Objects><Objects JarFile='off.jar' Enabled='false'/></Config>");
        Files.writeString(config.resolve("options.xml"), "<Config><Option> -Xmx64m </Option><Option>-Dq=1</Option>"
                + "<JarFile>" + b + "</JarFile><JarFile>" + a + "</JarFile></Config>");

        // The root is given with a trailing slash, which the expected --ServerRoot argument lacks.
        // Classpath trace: qhs.jar and gson.jar from bin, then a.jar from objects.xml, then b.jar
        // from options.xml; the second a.jar is dropped, and the disabled off.jar is left out.
        assertEquals(0, start("--ServerRoot=" + root + "/", "--Config=" + config, "--JavaProgPath=" + java));

        String bin = root + "/bin";
        String existing = System.getenv("LD_LIBRARY_PATH");
        assertEquals(List.of("-Xmx64m", "-Dq=1",
                "-classpath", bin + "/qhs.jar:" + bin + "/gson.jar:" + a + ":" + b,
                "qhs.Start", "--ServerRoot=" + root, "--Config=" + config,
                root.toRealPath() + "/bin",
                root + ":" + bin + (existing == null || existing.isEmpty() ? "" : ":" + existing)),
                Files.readAllLines(out));
        assertTrue(messages.isEmpty());

        // On Windows the server directories go before the inherited Path in the same way.
        Map<String, String> env = new HashMap<>(Map.of("Path", "C:\\Windows"));
        // With the Windows flag, the Path entry gets R and R's bin directory in front, joined by
        // the platform separators.
        Starter.updateEnvironment("R", true, env);
        assertEquals("R" + File.pathSeparator + "R" + File.separator + "bin" + File.pathSeparator + "C:\\Windows", env.get("Path"));
    }

    private void assertRefused(int code, String... args)
    {
        assertEquals(code, start(args));
        assertEquals(1, messages.size());
        // A missing out.txt means the script was never started.
        assertFalse(Files.exists(out));
    }

    @Test
    public void refusesABadLaunchWithItsCodeAndStartsNothing() throws Exception
    {
        String r = "--ServerRoot=" + root;
        String c = "--Config=" + config;
        String j = "--JavaProgPath=" + java;
        Path plain = Files.createFile(dir.resolve("plain"));

        // The codes, in order, are for no server root, a root that does not exist, no config, a
        // config that is a plain file, and a java path that is a plain file.
        assertRefused(8010, c, j);
        assertEquals("未使用--ServerRoot参数说明服务器根目录。", messages.get(0));
        assertRefused(8020, "--ServerRoot=" + dir.resolve("none"), c, j);
        assertRefused(8022, r, j);
        assertRefused(8024, r, "--Config=" + plain, j);
        assertRefused(8030, r, c, "--JavaProgPath=" + plain);

        Files.writeString(config.resolve("options.xml"), "<Config><Option>-cp</Option></Config>");
        assertRefused(7010, r, c, j);
        assertTrue(messages.get(0).contains("不接受-cp开头的选项"));
        Files.delete(config.resolve("options.xml"));

        // The missing jar is caught by the file check and reported under the same code as a bad
        // option.
        Files.writeString(config.resolve("objects.xml"), "<Config><Objects JarFile='" + dir.resolve("none.jar") + "'/></Config>");
        assertRefused(7010, r, c, j);
        assertTrue(messages.get(0).contains("文件不存在"));
        Files.delete(config.resolve("objects.xml"));

        // Without bin, which the successful run used as its working directory, starting the
        // process fails with 8040.
        Files.delete(root.resolve("bin"));
        assertRefused(8040, r, c, j);
        assertTrue(messages.get(0).startsWith("错误：不能启动HTTP服务器："));
    }
}
