/*
 * Reads a log file under the install path to decide whether one specific selected pack installed
 * correctly. When unpacking starts, a panel calls prepareInstall, which deletes any leftover log
 * so that old lines are not read again. After unpacking stops, the panel calls checkInstall. If
 * the matching pack is selected, the log is scanned line by line, and the first line that carries
 * either token is thrown as the message of a RuntimeException. Both steps act only when
 * Utils.isWindows returns true for the install data.
 */
package lansaren.izpack.panels.install;

import com.izforge.izpack.api.data.InstallData;

import lansaren.izpack.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;
import java.util.logging.Logger;

public class CheckInstallHelper {
    public static final Logger LOGGER = Logger.getLogger(CheckInstallHelper.class.getName());
    /**
     * A token found anywhere in a line fails the check; matching is a plain case-sensitive
     * substring test.
     */
    private final String ABORT_LOG_TOKEN = "QuantOffice is currently running. Please exit and select Retry.";
    private final String ERROR_LOG_TOKEN = ": error";
    private final InstallData installData;

    CheckInstallHelper(InstallData installData) {
        this.installData = installData;
    }

    void checkInstall() {
        // Runs the check once for each selected pack whose name matches exactly, so with no such
        // pack nothing is read.
        installData.getSelectedPacks().forEach(pack -> {
            if ("QuantOffice".equals(pack.getName()))
                checkQoInstall();
        });
    }

    void prepareInstall() {
        if (Utils.isWindows(installData)) {
            // remove an old QO install log before unpacking
            File installLogFile = getQoInstallLogFile();
            if (installLogFile.exists())
                installLogFile.delete();
        }

    }

    private void checkQoInstall() {
        if (Utils.isWindows(installData)) {
            // check QO install log
            File installLogFile = getQoInstallLogFile();
            // A missing log counts as success, because the check simply does nothing.
            if (installLogFile.exists()) {
                try {
                    Scanner scanner = new Scanner(installLogFile);
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        if (line.contains(ABORT_LOG_TOKEN))
                            throw new RuntimeException(line);
                        if (line.contains(ERROR_LOG_TOKEN))
                            throw new RuntimeException(line);
                    }
                } catch (FileNotFoundException e) {
                    // no log to check
                }
            }
        }
    }

    private File getQoInstallLogFile() {
        // The path is resolved against the install path at each call, so prepare and check use the
        // same file only while that path stays unchanged.
        return new File(installData.getInstallPath() + "/QuantOffice/install.log");
    }
}
