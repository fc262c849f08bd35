/*
 * Starts the IzPack GUI installer inside the test JVM and drives its window as a user would. The
 * frame found at start is shared by both tests, which run in name order. b_ continues from the JDK
 * panel that a_ leaves selected. Every Swing access goes through onEdt, and showing() looks only
 * at visible components, so get(0) means the first one on the current panel.
 */
package lansaren.izpack;

import com.izforge.izpack.installer.bootstrap.Installer;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.finish.FinishPanel;
import com.izforge.izpack.panels.userinput.field.Choice;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Starts the GUI installer in this JVM, as its jar's bootstrap does, and drives its window. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuiIT {
    /**
     * Stays null when no InstallerFrame opened; the tests then fail on their first use of it.
     */
    private static InstallerFrame frame;

    @BeforeClass
    public static void startInstaller() {
        // A headless JVM cannot open the installer window at all, so the test stops here with a
        // hint instead.
        assertFalse("the GUI test needs a display: run it under xvfb-run", GraphicsEnvironment.isHeadless());
        Installer.main(new String[0]);
        // Scans every frame of the JVM; if several are InstallerFrames, the last one listed is
        // kept.
        for (Frame f : Frame.getFrames())
            if (f instanceof InstallerFrame)
                frame = (InstallerFrame) f;
    }

    /**
     * Runs the action on the event thread and waits for it. task.get() rethrows anything it threw,
     * assertion errors included, wrapped in an ExecutionException, so the test fails.
     */
    private static <T> T onEdt(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static <T extends Component> List<T> showing(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(frame, type, found);
        return found;
    }

    /**
     * Depth-first in component order; a hidden container is skipped along with all its children.
     */
    private static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
        for (Component component : container.getComponents()) {
            if (!component.isShowing())
                continue;
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                collect((Container) component, type, found);
        }
    }

    @Test
    public void a_jdkPanelListsAndChecksTheJdk() throws Exception {
        // Real path, since the listed JDKs are real paths.
        String home = Paths.get(System.getProperty("java.home")).toRealPath().toString();
        onEdt(() -> {
            JComboBox<?> combo = showing(JComboBox.class).get(0);
            List<JTextPane> texts = showing(JTextPane.class);
            // Expected list: an empty-key item, the add_jdk item, then the found JDKs, with this
            // JVM's home preselected at index 2.
            assertEquals("", ((Choice) combo.getItemAt(0)).getKey());
            assertEquals("add_jdk", ((Choice) combo.getItemAt(1)).getKey());
            assertEquals(2, combo.getSelectedIndex());
            assertEquals(home, ((Choice) combo.getSelectedItem()).getKey());
            assertTrue(texts.get(0).getText(), texts.get(0).getText().contains("JDK path: " + home));
            assertEquals(new Color(204, 122, 0), texts.get(1).getForeground());
            assertTrue(frame.getNavigator().isNextEnabled());

            // Picking the empty-key item must disable Next; index 2 is restored so b_ starts from
            // a valid JDK.
            combo.setSelectedIndex(0);
            assertFalse(frame.getNavigator().isNextEnabled());
            assertTrue(texts.get(0).getText().contains("https://adoptopenjdk.net"));
            combo.setSelectedIndex(2);
            return null;
        });
    }

    @Test
    public void b_installRunsToTheFinishPanel() throws Exception {
        File installPath = Files.createTempDirectory("QuantServer").toFile();
        // The first next leaves the JDK panel; the second step fills the target panel's path and
        // moves on to the install.
        onEdt(() -> frame.getNavigator().next());
        onEdt(() -> {
            showing(JTextField.class).get(0).setText(installPath.getPath());
            return frame.getNavigator().next();
        });
        // Polls up to 300 times 100 ms, about 30 s, for Next to enable once unpacking ends; on
        // timeout the asserts below fail.
        for (int i = 0; i < 300 && !onEdt(() -> frame.getNavigator().isNextEnabled()); i++)
            Thread.sleep(100);
        onEdt(() -> frame.getNavigator().next());
        assertEquals(1, (int) onEdt(() -> showing(FinishPanel.class).size()));
        assertTrue(new File(installPath, "QuantOffice/readme.txt").isFile());
    }
}
