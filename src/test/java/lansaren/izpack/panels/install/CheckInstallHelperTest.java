/*
 * Checks that CheckInstallHelper fails a Windows install whose log holds an abort or error line,
 * using that line as the message. The helper removes an old log before installing and leaves Linux
 * alone. installData builds automated install data for a given IzPack platform with one selected
 * pack, installed into the temporary folder. writeLog puts the log in that pack's folder. The last
 * test plugs a proxy unpacker into the automated and console panels, so the same check runs after
 * their unpacking step.
 */
package lansaren.izpack.panels.install;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.installer.unpacker.IUnpacker;
import com.izforge.izpack.util.Platform;
import com.izforge.izpack.util.Platforms;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CheckInstallHelperTest {
    /**
     * Either line must fail the install, and the failure message must be that exact line.
     */
    private static final String ABORT_LINE = "QuantOffice is currently running. Please exit and select Retry.";
    private static final String ERROR_LINE = "10:02 setup.exe: error 1603";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private InstallData installData(Platform platform) {
        InstallData installData = new AutomatedInstallData(new DefaultVariables(), platform);
        installData.setInstallPath(folder.getRoot().getPath());
        // The selected pack's name decides the folder the helper reads its install.log from.
        installData.setSelectedPacks(Collections.singletonList(
            new Pack("QuantOffice", null, null, null, null, true, true, false, null, false, 0)));
        return installData;
    }

    private File writeLog(String... lines) throws IOException {
        File log = new File(folder.getRoot(), "QuantOffice/install.log");
        log.getParentFile().mkdirs();
        // Each call overwrites the log, so one helper can be checked against several logs in turn.
        Files.write(log.toPath(), String.join("\n", lines).getBytes());
        return log;
    }

    /**
     * fail() throws an AssertionError, which is not a RuntimeException, so a passing install is
     * not swallowed by the catch.
     */
    private static void assertFailsWith(String line, Runnable install) {
        try {
            install.run();
        } catch (RuntimeException e) {
            assertEquals(line, e.getMessage());
            return;
        }
        fail("the install passed with the log line: " + line);
    }

    @Test
    public void failsOnAbortOrErrorLineOfAWindowsInstall() throws IOException {
        CheckInstallHelper helper = new CheckInstallHelper(installData(Platforms.WINDOWS));
        writeLog("started", ABORT_LINE);
        // The abort line is last in this log and the error line sits in the middle, so the check
        // has to scan every line.
        assertFailsWith(ABORT_LINE, helper::checkInstall);
        writeLog("started", ERROR_LINE, "done");
        assertFailsWith(ERROR_LINE, helper::checkInstall);
        writeLog("started", "done");
        // A log with neither line must pass without throwing.
        helper.checkInstall();
    }

    @Test
    public void removesAnOldLogOfAWindowsInstall() throws IOException {
        File log = writeLog(ERROR_LINE);
        // Even a log holding an error line is deleted, so an earlier failure cannot fail the next
        // install.
        new CheckInstallHelper(installData(Platforms.WINDOWS)).prepareInstall();
        assertFalse(log.exists());
    }

    @Test
    public void checksNothingOnLinux() throws IOException {
        // On a Linux platform both calls do nothing: no exception, and the log is kept.
        File log = writeLog(ERROR_LINE);
        CheckInstallHelper helper = new CheckInstallHelper(installData(Platforms.DEBIAN_LINUX));
        helper.prepareInstall();
        helper.checkInstall();
        assertTrue(log.exists());
    }

    /** An unpacker that, like IzPack's, reports the "Unpacking" action, here writing the given QuantOffice log. */
    private IUnpacker unpackerWritingLog(String line) {
        // A one-element array, so the lambda can store the listener it is handed.
        ProgressListener[] listener = new ProgressListener[1];
        return (IUnpacker) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IUnpacker.class},
            (proxy, method, args) -> {
                if (method.getName().equals("setProgressListener"))
                    listener[0] = (ProgressListener) args[0];
                if (method.getName().equals("run")) {
                    listener[0].startAction("Unpacking", 1);
                    writeLog(line);
                    listener[0].stopAction();
                }
                // Boolean methods answer true; all others get null.
                return method.getReturnType() == boolean.class ? true : null;
            });
    }

    @Test
    public void errorLogFailsAutomatedAndConsoleInstalls() {
        // Every call builds a fresh unpacker and fresh install data, so each path is tested on its
        // own.
        assertFailsWith(ERROR_LINE, () -> new CustomInstallPanelAutomationHelper(unpackerWritingLog(ERROR_LINE))
            .runAutomated(installData(Platforms.WINDOWS), null));
        assertFailsWith(ERROR_LINE, () -> new CustomInstallPanelAutomationHelper(unpackerWritingLog(ERROR_LINE))
            .processOptions(installData(Platforms.WINDOWS), null));
        assertFailsWith(ERROR_LINE, () -> new CustomInstallConsolePanel(unpackerWritingLog(ERROR_LINE), null)
            .run(installData(Platforms.WINDOWS), new Properties()));
    }
}
