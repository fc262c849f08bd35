/*
 * Runs the built installer jars in child JVMs and checks their exit code, console output and
 * installed files. run() feeds the typed input, waits for exit and keeps the output, which the
 * asserts print on failure. autoInstall writes an automated-install file naming a JDK and the
 * install path. recordedVariables reads back the variables IzPack stored there. The temporary
 * folder rule gives each test a fresh install path.
 */
package lansaren.izpack;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs the installers that mvn package builds, as a user starts them. */
public class InstallerIT {
    /**
     * As the running JVM reports it, not resolved to a real path.
     */
    private static final String JAVA_HOME = System.getProperty("java.home");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String output;

    /** Runs java with the given arguments, the input typed in; returns the exit code, keeps the output. */
    private int run(String input, String... args) throws Exception {
        File out = folder.newFile();
        // The child uses the same java as the test JVM, so the JDK search on Linux can find it.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(JAVA_HOME, "bin", "java").toString(), "-DMULTIINSTANCE=true");
        builder.command().addAll(Arrays.asList(args));
        Process process = builder.redirectErrorStream(true).redirectOutput(out).start();
        // Closing stdin after the input means a prompt read past the typed lines meets end of
        // input instead of waiting forever.
        process.getOutputStream().write(input.getBytes());
        process.getOutputStream().close();
        int exitCode = process.waitFor();
        // Read only after exit, once the child has written all its output to the file.
        output = new String(Files.readAllBytes(out.toPath()));
        return exitCode;
    }

    private int autoInstall(String jdk, String osName) throws Exception {
        File autoInstall = folder.newFile("auto-install.xml");
        Files.write(autoInstall.toPath(), ("<AutomatedInstallation langpack=\"eng\">"
            + "<lansaren.izpack.panels.jdk.SpecifyJdkPanel id=\"installationNamePanel\">"
            + "<entry key=\"product.jdk\" value=\"" + jdk + "\"/></lansaren.izpack.panels.jdk.SpecifyJdkPanel>"
            + "<com.izforge.izpack.panels.target.TargetPanel id=\"target\"><installpath>" + installPath()
            + "</installpath></com.izforge.izpack.panels.target.TargetPanel>"
            + "<lansaren.izpack.panels.install.CustomInstallPanel id=\"install\"/>"
            + "<com.izforge.izpack.panels.finish.FinishPanel id=\"finish\"/></AutomatedInstallation>").getBytes());
        // Overriding os.name chooses which platform the installer believes it runs on. The jar
        // path is relative, so the working directory must be the project root after mvn package.
        return run("", "-Dos.name=" + osName, "-jar", "target/lansaren-izpack-1.0-installer.jar", autoInstall.getPath());
    }

    private String installPath() {
        return new File(folder.getRoot(), "QuantServer").getPath();
    }

    /** The variables that IzPack records in the install's .installationinformation. */
    private Properties recordedVariables() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(
                new FileInputStream(new File(installPath(), ".installationinformation")))) {
            // The first object is read only to reach the variables behind it.
            in.readObject(); // the installed packs
            return (Properties) in.readObject();
        }
    }

    private void assertQuantOfficeInstalled() {
        assertTrue(output, new File(installPath(), "QuantOffice/readme.txt").isFile());
    }

    @Test
    public void automatedInstallWithValidJdk() throws Exception {
        // A valid JDK is recorded exactly as given, without resolving links.
        assertEquals(output, 0, autoInstall(JAVA_HOME, "Linux"));
        assertQuantOfficeInstalled();
        assertEquals(JAVA_HOME, recordedVariables().getProperty("product.jdk"));
    }

    @Test
    public void automatedInstallTakesAJdkFoundForAnInvalidOne() throws Exception {
        // An invalid JDK path does not fail a Linux install: the JDK found by the search is used
        // instead and recorded by its real path.
        assertEquals(output, 0, autoInstall("/no/jdk", "Linux"));
        assertQuantOfficeInstalled();
        String found = Paths.get(JAVA_HOME).toRealPath().toString();
        assertTrue(output, output.contains("Found valid JDK path: " + found));
        assertEquals(found, recordedVariables().getProperty("product.jdk"));
    }

    @Test
    public void automatedInstallFindingNoJdkFails() throws Exception {
        // With Windows claimed, the test expects no JDK to be found, so the install must end with
        // exit code 1.
        assertEquals(output, 1, autoInstall("/no/jdk", "Windows 10"));
        assertTrue(output, output.contains("Please specify valid JDK path under product.jdk value of auto-install.xml"));
        assertTrue(output, output.contains("[ Automated installation FAILED! ]"));
    }

    @Test
    public void consoleInstallRunsToItsEnd() throws Exception {
        // The typed lines answer the console prompts in order, starting with the install path.
        assertEquals(output, 0, run(installPath() + "\nO\n1\nN\n", "-jar", "target/lansaren-izpack-1.0-console-installer.jar", "-console"));
        assertTrue(output, output.contains("[ Starting to unpack ]"));
        assertQuantOfficeInstalled();
    }
}
