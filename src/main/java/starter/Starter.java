/*
 * Launches a child Java process that runs qhs.Start, with its classpath, JVM options and library
 * path built from a server root directory and a configuration directory. main hands the real
 * dialog reporter and process creator to start. start reads and checks the required --ServerRoot
 * and --Config arguments and the optional --JavaProgPath argument, then calls the creator. The
 * creator asks getCommand for the command line, which loads objects.xml and options.xml and merges
 * the jar lists. It then sets the library path, runs the child with inherited console streams and
 * waits for it to exit. Failures are shown through a MessageShowor and recorded as a code in the
 * shared static errorLocation, where each step clears the code on entry and outer callers
 * overwrite an inner code with their own, so after start it holds the outermost failing step's
 * code, or 0 on success.
 */
package starter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import qhs.config.Objects;
import qhs.config.Options;

public class Starter
{

    /**
     * All user-facing failure messages in this class pass through this interface, so start and the
     * helpers can run with any reporter, not only the dialog.
     */
    public static interface MessageShowor
    {
        public void show(String message, String title);

        public void show(String message);
    }

    public static class MessageShoworImpl implements MessageShowor
    {
        public void show(String message, String title)
        {
            // Shows a modal error dialog with no parent window; if Swing throws anything, for
            // example when no display is available, the message is printed with a prefix on
            // standard output instead so it is not lost.
            try
            {
                JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
            }
            catch (Throwable exc)
            {
                System.out.println("错误：" + message);
            }
        }

        public void show(String message)
        {
            // The one-argument form uses a fixed default title.
            this.show(message, "错误");
        }
    }

    /**
     * Read once when the class loads: true when the os.name property contains "Windows"; create
     * uses it to pick which library-path variable to extend.
     */
    public final static boolean isInWindows = System.getProperty("os.name").indexOf("Windows") >= 0;

    /**
     * Arguments take the form name=value, and the parsers match the name followed by "=" as a
     * prefix.
     */
    public final static String argName_ServerRoot = "--ServerRoot";
    public final static String argName_JavaProgPath = "--JavaProgPath";
    public final static String argName_Config = "--Config";

    /**
     * Returns the whole file, or null on any failure (missing file, no permission, I/O error);
     * callers treat null as "no file".
     */
    public static byte[] loadFile(String filePath)
    {
        try
        {
            return Files.readAllBytes(Paths.get(filePath));
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Code of the last failed step, 0 when none; each checking method clears it on entry, so a
     * value is only meaningful right after the call that set it.
     */
    private static int errorLocation = 0;

    private static void clearErrorLocation()
    {
        errorLocation = 0;
    }

    public static int getErrorLocation()
    {
        return errorLocation;
    }

    //note:可能返回null（加载错误时）。
    public static Objects loadConfig_Objects(String filePath, MessageShowor messageShowor)
    {
        clearErrorLocation();
        // Any read failure, not only a missing file, falls back to defaults; null is returned only
        // when parsing (code 3010) or checkFiles (code 3020) throws. The parse step catches
        // Throwable while the check step catches only Exception, so an Error from checkFiles
        // propagates.
        byte[] xmlData = loadFile(filePath);
        if (xmlData == null)
        {
            return new Objects();//当配置文件不存在时，创建（个别项目为空的）默认配置。
        }
        Objects res = null;
        try
        {
            res = new Objects(xmlData);
        }
        catch (Throwable exc)
        {
            errorLocation = 3010;
            messageShowor.show("分析“" + filePath + "”文件时抛出异常：\r\n" + exc.getMessage() + "。");
            return null;
        }
        try
        {
            res.checkFiles();
        }
        catch (Exception exc)
        {
            messageShowor.show("检测“" + filePath + "”文件说明的jar文件时抛出异常：\r\n" + exc.getMessage() + "。");
            errorLocation = 3020;
            return null;
        }
        return res;
    }

    //note:可能返回null（加载错误时）。
    public static Options loadConfig_Options(String filePath, MessageShowor messageShowor)
    {
        clearErrorLocation();
        // Same flow as loadConfig_Objects, with codes 4010 for parsing and 4020 for checkFiles.
        byte[] xmlData = loadFile(filePath);
        if (xmlData == null)
        {
            return new Options();//当配置文件不存在时，创建（个别项目为空的）默认配置。
        }
        Options res = null;
        try
        {
            res = new Options(xmlData);
        }
        catch (Throwable exc)
        {
            errorLocation = 4010;
            messageShowor.show("分析“" + filePath + "”文件时抛出异常：\r\n" + exc.getMessage() + "。");
            return null;
        }
        try
        {
            res.checkFiles();
        }
        catch (Exception exc)
        {
            messageShowor.show("检测“" + filePath + "”文件说明的jar文件时抛出异常：\r\n" + exc.getMessage() + "。");
            errorLocation = 4020;
            return null;
        }
        return res;
    }

    //note:可能返回null（失败时）
    public static String parseArg_ServerRoot(String[] args, MessageShowor messageShowor)
    {
        for (String arg : args)
        {
            // The first argument that has this prefix and at least one character after "=" wins;
            // later matches are ignored, and one with nothing after "=" is skipped as if absent.
            String text = argName_ServerRoot + "=";
            if (arg.startsWith(text)
                    && arg.length() > text.length())
            {
                text = arg.substring(text.length());//删除说明文字。
                // Only one trailing separator is removed: "/srv/" becomes "/srv", "/srv//" becomes
                // "/srv/"; this keeps later joins such as root + separator + "bin" from doubling
                // the separator.
                if (text.charAt(text.length() - 1) == File.separatorChar)//删除末尾分隔符
                {
                    text = text.substring(0, text.length() - 1);
                }
                return text;//返回：服务器根目录。
            }
        }
        messageShowor.show("未使用" + argName_ServerRoot + "参数说明服务器根目录。");
        return null;
    }

    //note:可能返回null（失败时）
    public static String checkServerRoot(String path, MessageShowor messageShowor)
    {
        clearErrorLocation();
        // Checks run in order exists, is a directory, is readable, and the first that fails sets
        // 5010, 5020 or 5030. A relative path is resolved against the current directory, so "srv"
        // run from "/opt" returns "/opt/srv".
        File file = new File(path);
        if (!file.exists())
        {
            errorLocation = 5010;
            messageShowor.show(Starter.argName_ServerRoot + "参数说明的“" + path + "”目录不存在。");
            return null;
        }
        else if (!file.isDirectory())
        {
            errorLocation = 5020;
            messageShowor.show(Starter.argName_ServerRoot + "参数说明的“" + path + "”不是目录。");
            return null;
        }
        else if (!file.canRead())
        {
            errorLocation = 5030;
            messageShowor.show(Starter.argName_ServerRoot + "参数说明的“" + path + "”目录不可读。");
            return null;
        }
        else
        {
            return file.getAbsolutePath();//返回：服务器根目录的绝对地址。
        }
    }

    //note:可能返回null（失败时）
    public static String parseArg_Config(String[] args, MessageShowor messageShowor)
    {
        // Same matching and trailing-separator rule as parseArg_ServerRoot, for the --Config
        // argument.
        for (String arg : args)
        {
            String text = argName_Config + "=";
            if (arg.startsWith(text)
                    && arg.length() > text.length())
            {
                text = arg.substring(text.length());//删除说明文字。
                if (text.charAt(text.length() - 1) == File.separatorChar)//删除末尾分隔符
                {
                    text = text.substring(0, text.length() - 1);
                }
                return text;//返回：配置目录。
            }
        }
        messageShowor.show("未使用" + argName_Config + "参数说明配置目录。");
        return null;
    }

    //note:可能返回null（失败时）
    public static String checkConfigPath(String path, MessageShowor messageShowor)
    {
        // Reuses codes 5010 to 5030 from checkServerRoot; start separates the two cases by
        // overwriting them with 8020 or 8024.
        clearErrorLocation();
        File file = new File(path);
        if (!file.exists())
        {
            errorLocation = 5010;
            messageShowor.show(Starter.argName_Config + "参数说明的“" + path + "”目录不存在。");
            return null;
        }
        else if (!file.isDirectory())
        {
            errorLocation = 5020;
            messageShowor.show(Starter.argName_Config + "参数说明的“" + path + "”不是目录。");
            return null;
        }
        else if (!file.canRead())
        {
            errorLocation = 5030;
            messageShowor.show(Starter.argName_Config + "参数说明的“" + path + "”目录不可读。");
            return null;
        }
        else
        {
            return file.getAbsolutePath();//返回：配置目录的绝对地址。
        }
    }

    //note:可能返回null（未提供JavaProgPath时）
    public static String parseArg_JavaProgPath(String[] args)
    {
        // Unlike the other parsers this shows no message and keeps any trailing separator, since
        // leaving the argument out is normal and getCommand then uses "java".
        for (String arg : args)
        {
            String text = argName_JavaProgPath + "=";
            if (arg.startsWith(text)
                    && arg.length() > text.length())
            {
                return arg.substring(text.length());//返回：Java可执行文件路径
            }
        }
        return null;//未提供JavaProgPath
    }

    //note:可能返回null（失败时）
    public static String checkJavaProgPath(String path, MessageShowor messageShowor)
    {
        clearErrorLocation();
        // Checks run in order exists, is a regular file, is executable, setting 5040, 5050 or 5060
        // on the first failure.
        File file = new File(path);
        if (!file.exists())
        {
            errorLocation = 5040;
            messageShowor.show(Starter.argName_JavaProgPath + "参数说明的“" + path + "”可执行程序不存在。");
            return null;
        }
        else if (!file.isFile())
        {
            errorLocation = 5050;
            messageShowor.show(Starter.argName_JavaProgPath + "参数说明的“" + path + "”不是可执行程序。");
            return null;
        }
        else if (!file.canExecute())
        {
            errorLocation = 5060;
            messageShowor.show(Starter.argName_JavaProgPath + "参数说明的“" + path + "”程序不可执行。");
            return null;
        }
        else
        {
            return file.getAbsolutePath();//Java可执行文件的绝对地址。
        }
    }

    public static String[] getSysJarFiles(String serverRoot)
    {
        // With serverRoot "/srv" on Unix this gives "/srv/bin/qhs.jar" and "/srv/bin/gson.jar";
        // getCommand passes them as the first group, so they lead the classpath.
        String binDir = serverRoot + File.separatorChar + "bin" + File.separatorChar;
        return new String[]
                {
                        binDir + "qhs.jar",
                        binDir + "gson.jar"
                };
    }

    //note:返回：classpath的值。
    public static String getJarFilePaths(String[][] groups)
    {
        //提取
        ArrayList<String> list = new ArrayList<>();
        // Null or empty groups and null or empty entries are skipped, so the joined classpath
        // never holds an empty element.
        for (String[] group : groups)//遍历各组文件。
        {
            if (group == null || group.length == 0)//无文件。
            {
                continue;
            }
            for (String jarPath : group)
            {
                if (jarPath == null || jarPath.length() == 0)//空文件名
                {
                    continue;
                }
                list.add(jarPath);
            }
        }
        //删除重复的
        for (int i = 0; i < list.size(); i++)
        {
            // Later duplicates are removed and the first occurrence keeps its place; j advances
            // only when nothing was removed, because remove shifts the next element into index j.
            // Comparison is exact text, so two spellings of the same file both stay.
            for (int j = i + 1; j < list.size(); )
            {
                if (list.get(i).equals(list.get(j)))//重复项
                {
                    list.remove(j);
                }
                else
                {
                    j++;
                }
            }
        }
        //合并。
        String res = new String();
        try
        {
            for (int i = 0; i < list.size(); i++)
            {
                // Example on Unix: groups {"a.jar","b.jar"}, null, {"b.jar","","c.jar"} give
                // "a.jar:b.jar:c.jar".
                if (res.length() > 0)
                {
                    res += File.pathSeparatorChar;//用分隔符（“:”或“;”）分隔。
                }
                res += list.get(i);
            }
            return res;
        }
        finally
        {
            list.clear();
        }
    }

    //note:可能返回null（失败时）
    public static ArrayList<String> getCommand(String serverRoot, String config, String javaProgPath, MessageShowor messageShowor)
    {
        clearErrorLocation();
        // objects.xml is loaded before options.xml, and options.xml is not read when the first
        // load fails; the inner 30xx or 40xx code is then replaced by 6030 or 6040.
        String configDir = config + File.separatorChar;
        Objects objects = Starter.loadConfig_Objects(configDir + "objects.xml", messageShowor);
        if (objects == null)
        {
            errorLocation = 6030;
            return null;
        }
        Options options = Starter.loadConfig_Options(configDir + "options.xml", messageShowor);
        if (options == null)
        {
            errorLocation = 6040;
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        // The result looks like java, the options, -classpath, the joined jars, qhs.Start,
        // --ServerRoot=/srv, --Config=/srv/conf; the options come before the main class so they go
        // to the JVM, and the two trailing arguments go to qhs.Start.
        list.add((javaProgPath != null && javaProgPath.length() > 0) ? javaProgPath : "java");
        String[] optionStrs = options.getOptions();
        for (String option : optionStrs)
        {
            list.add(option);
        }
        list.add("-classpath");
        String jarFilePaths = getJarFilePaths(new String[][]
                {
                        getSysJarFiles(serverRoot),
                        objects.getJarFilePaths(),
                        options.getJarFilePaths()
                });
        list.add(jarFilePaths);
        list.add("qhs.Start");
        list.add(argName_ServerRoot + "=" + serverRoot);
        list.add(argName_Config + "=" + config);
        return list;
    }

    public static void doGC()
    {
        // System.gc is only a request; five rounds with a yield between them give the collector
        // more chances, once before the child is spawned and once on exit.
        for (int i = 0; i < 5; i++)
        {
            System.gc();
            Thread.yield();
        }
    }

    private static String getExceptionString(Throwable exc)
    {
        // With autoFlush on, each line printStackTrace writes reaches the byte buffer before
        // toString reads it, even though close runs later in the finally block; the bytes are
        // decoded with the default charset.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintWriter printWriter = new PrintWriter(outputStream, true);
        try
        {
            exc.printStackTrace(printWriter);
            return outputStream.toString();
        }
        finally
        {
            printWriter.close();
        }
    }

    /**
     * Adds serverRoot and serverRoot/bin to the library search path, Path on Windows and
     * LD_LIBRARY_PATH elsewhere. Example: with serverRoot
     * "/srv" and an existing LD_LIBRARY_PATH of "/usr/lib", the result is
     * "/srv:/srv/bin:/usr/lib". The new entries come first, so they are searched before the
     * existing ones.
     */
    public static void updateEnvironment(String serverRoot, boolean isInWindows, Map<String, String> env)
    {
        //更新环境变量，使系统库能够加载。
        String paths = serverRoot + File.pathSeparatorChar + serverRoot + File.separatorChar + "bin";
        // The branch follows the parameter, not the static field, so the caller decides the
        // platform. An empty existing value is dropped rather than leaving a trailing separator.
        if (isInWindows)//Windows中
        {
            String existing = env.get("Path");
            env.put("Path", (existing != null && existing.length() > 0) ? paths + File.pathSeparatorChar + existing : paths);
        }
        else//其它系统中
        {
            String libPath = "LD_LIBRARY_PATH";
            String value = paths;
            String existing;
            if ((existing = env.get(libPath)) != null && existing.length() > 0)
            {
                value += File.pathSeparatorChar + existing;
            }
            env.put(libPath, value);
        }
    }

    /**
     * start launches only through this interface, so another implementation can stand in for the
     * real process.
     */
    public static interface ProcessCreator
    {
        public void create(String serverRoot, String config, String javaProgPath, MessageShowor messageShowor)
                throws Throwable;
    }

    public static class ProcessCreatorImpl implements ProcessCreator
    {
        @Override
        public void create(String serverRoot, String config, String javaProgPath, MessageShowor messageShowor)
                throws Throwable
        {
            clearErrorLocation();
            ArrayList<String> list = null;
            try
            {
                list = getCommand(serverRoot, config, javaProgPath, messageShowor);
                if (list == null)
                {
                    // getCommand has already shown a message, so this returns normally with code
                    // 7010 instead of throwing, and start adds no second message.
                    errorLocation = 7010;
                    return;
                }

                ProcessBuilder pb = new ProcessBuilder(list);

                // Changes only the environment map the child will receive, not this JVM's own
                // environment.
                updateEnvironment(serverRoot, isInWindows, pb.environment());

                //设置子进程的输入输出继承自JVM的。
                pb.redirectInput(Redirect.INHERIT);
                pb.redirectOutput(Redirect.INHERIT);
                pb.redirectError(Redirect.INHERIT);
                // The child runs with serverRoot/bin as its working directory, so relative paths
                // inside it resolve there.
                pb.directory(new File(serverRoot + File.separatorChar + "bin"));

                doGC();
                // start throws if the program cannot be run, and start reports that with code
                // 8040. waitFor blocks until the child exits, so the launcher lives as long as the
                // server; the exit value is not used.
                Process process = pb.start();
                if (process != null)
                {
                    process.waitFor();
                }

            }
            finally
            {
                if (list != null)
                {
                    list.clear();
                }
            }
        }
    }

    /**
     * Required arguments are checked first, each returning early with its own code; only the Java
     * path check and process creation sit inside the try, so only their exceptions reach the
     * catch.
     */
    public static void start(String[] args, MessageShowor messageShowor, ProcessCreator creator)
    {
        clearErrorLocation();
        String serverRoot = null;
        String config = null;
        String javaProgPath = null;
        //获取和检查服务器根目录参数。
        {//读取：
            String value = parseArg_ServerRoot(args, messageShowor);
            if (value == null)
            {
                errorLocation = 8010;//Starter未找到服务器根目录参数。
                return;
            }
            //检查
            if ((serverRoot = checkServerRoot(value, messageShowor)) == null)
            {
                errorLocation = 8020;//Starter中服务器根目录有错。
                return;
            }
        }
        //获取和检查配置目录参数。
        {//读取：
            String value = parseArg_Config(args, messageShowor);
            if (value == null)
            {
                errorLocation = 8022;//Starter未找到配置目录参数。
                return;
            }
            //检查
            if ((config = checkConfigPath(value, messageShowor)) == null)
            {
                errorLocation = 8024;//Starter中配置目录有错。
                return;
            }
        }
        //读取和检查Java可执行文件路径参数，创建进程。
        try
        {
            {
                String value = parseArg_JavaProgPath(args);
                // A missing --JavaProgPath is not an error; javaProgPath stays null and getCommand
                // falls back to "java".
                if (value != null)//提供了JavaProgPath
                {
                    if ((javaProgPath = checkJavaProgPath(value, messageShowor)) == null)
                    {
                        errorLocation = 8030;//Starter中JavaProgPath有错。
                        return;
                    }
                }
            }
            //创建进程。
            creator.create(serverRoot, config, javaProgPath, messageShowor);
        }
        catch (Throwable exc)
        {
            errorLocation = 8040;//Starter中启动错误
            // The message includes the full stack trace text built by getExceptionString.
            messageShowor.show("错误：不能启动HTTP服务器：\r\n" + getExceptionString(exc));
        }
    }

    public static void main(String[] args)
    {
        //关闭Metal外观的粗体字体。
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        // Because create waits for the child, this returns only after the server process exits or
        // a step fails.
        start(args, new MessageShoworImpl(), new ProcessCreatorImpl());

        System.out.flush();
        doGC();
    }
}
