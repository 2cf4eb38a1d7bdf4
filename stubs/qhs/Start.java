// A plain stand-in for the HTTP server qhs.Start, a separate program shipped as
// <ServerRoot>/bin/qhs.jar that is not rebuilt here. It prints what the launcher started it
// with, one item a line, and exits.
package qhs;

import java.lang.management.ManagementFactory;

public class Start
{
    public static void main(String[] args)
    {
        for (String arg : args)
        {
            System.out.println(arg);
        }
        System.out.println(System.getProperty("user.dir"));
        System.out.println(System.getProperty("java.class.path"));
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments())
        {
            System.out.println(option);
        }
        System.out.println(System.getenv("LD_LIBRARY_PATH"));
    }
}
