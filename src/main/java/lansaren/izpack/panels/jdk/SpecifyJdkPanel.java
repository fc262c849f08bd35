/*
 * Adds JDK selection to a user-input panel. On first activation it finds the panel's combo box and
 * static text fields through the parent's private view list, then appends each detected JDK whose
 * version passes Utils.allowedVersion. It then preselects the saved JDK or the third entry.
 * Selection changes arrive through updated(): picking the "add_jdk" entry opens a directory
 * chooser, whose result is added or reselected, and then the Next button and description text are
 * refreshed. The first two combo entries are treated as not naming a JDK, so the defined choices
 * must put them first.
 */
package lansaren.izpack.panels.jdk;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.factory.ObjectFactory;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.api.rules.RulesEngine;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.userinput.UserInputPanel;
import com.izforge.izpack.panels.userinput.field.Choice;
import com.izforge.izpack.panels.userinput.field.ChoiceField;
import com.izforge.izpack.panels.userinput.gui.GUIField;
import com.izforge.izpack.panels.userinput.gui.UpdateListener;
import com.izforge.izpack.panels.userinput.gui.combo.GUIComboField;
import com.izforge.izpack.panels.userinput.gui.statictext.GUIStaticText;
import com.izforge.izpack.util.PlatformModelMatcher;

import lansaren.izpack.Utils;
import lansaren.izpack.utils.Platform;
import lansaren.izpack.utils.jdk.JavaVersion;
import lansaren.izpack.utils.jdk.JdkInfo;
import lansaren.izpack.utils.jdk.JdkUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JTextPane;

public class SpecifyJdkPanel extends UserInputPanel implements UpdateListener {
    public static final Logger LOGGER = Logger.getLogger(SpecifyJdkPanel.class.getName());

    private static final String ALLOW_UNSPECIFIED_JDK_PROP = "unspecified.jdk.allow";
    private static final String SKIP_JDK_VALIDATION_PROP = "validate.jdk.skip";
    /**
     * Boolean.getBoolean is true only when the system property equals "true" ignoring case, and
     * both flags are read once at class load, so changing the properties later has no effect.
     */
    private static final boolean ALLOW_UNSPECIFIED_JDK = Boolean.getBoolean(ALLOW_UNSPECIFIED_JDK_PROP);
    private static final boolean SKIP_JDK_VALIDATION = Boolean.getBoolean(SKIP_JDK_VALIDATION_PROP);

    /**
     * Stays null until the combo is found, so it also marks whether the one-time setup in
     * panelActivate has run.
     */
    private GUIComboField comboField;
    private GUIStaticText staticText;
    private GUIStaticText warningText;
    /**
     * Starts false and flips after every updated() call, so the first callback is skipped, the
     * second handled, and so on.
     */
    private boolean selectEvent;


    public SpecifyJdkPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
                           RulesEngine rules, ObjectFactory factory, PlatformModelMatcher matcher, Prompt prompt)
    {
        super(panel, parent, installData, resources, rules, factory, matcher, prompt);
    }

    @Override
    public void panelActivate()
    {
        List<GUIField> views = getViews();
        if (comboField == null) {
            comboField = findComboBox(views);
            if (comboField == null) {
                // Leaving comboField null makes the next activation retry the whole setup.
                return;
            }

            comboField.setUpdateListener(this);
            staticText = findStaticText(views);
            // The warning is the second static text (index 1) and staticText the first; either is
            // null if the panel defines fewer.
            warningText = findStaticText(views, 1);

            if (warningText != null) {
                JTextPane warningPane = (JTextPane) (warningText.getComponents().get(0)).getComponent();
                // Honoring display properties makes the pane use the component's own foreground,
                // so the orange set next actually shows.
                warningPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
                warningPane.setForeground(new Color(204, 122, 0));
            }


            // The choice list is changed in place, so detected JDKs follow the predefined entries
            // in the order jdkInfos returns them.
            List<Choice> choices = ((ChoiceField) comboField.getField()).getChoices();
            List<JdkInfo> jdks = JdkUtils.jdkInfos(getPlatform());

            for (JdkInfo jdk : jdks) {
                if (Utils.allowedVersion(jdk.getVersion()))
                    choices.add(newChoice(jdk));
            }

            // fix size
            JComboBox comboBox = getJComboBox();
            Dimension preferredSize = comboBox.getPreferredSize();
            // Only the width is forced, to 160 pixels; the height keeps the combo's preferred
            // value.
            preferredSize.width = 160;
            comboBox.setSize(preferredSize);
            comboBox.setPreferredSize(preferredSize);

            updateNavigator();
            updateTooltip();
            comboField.updateView();

            super.panelActivate();
            getJTextPane().putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);

            // select
            int selectJdk = 2;
            // Paths are compared as Path objects, so differences removed by parsing, such as a
            // trailing separator, still match. With no saved value or no match, index 2 (the first
            // detected JDK) is used.
            String savedPathString = installData.getVariable("SerialProperties.jdk");

            if (savedPathString != null && !savedPathString.isEmpty()) {
                Path savedPath = Paths.get(savedPathString);
                for (int i = 0; i < choices.size(); i++) {
                    Path currentPath = Paths.get(choices.get(i).getKey());

                    if (currentPath.compareTo(savedPath) == 0) {
                        selectJdk = i;
                        break;
                    }
                }
            }

            // An index past the end, e.g. 2 when no JDK was detected, is ignored and the current
            // selection is kept.
            selectComboBox(selectJdk);
        } else {
            // Choices are filled only once; later activations just re-evaluate the Next button for
            // the current selection.
            updateNavigator();
        }
    }

    private Platform getPlatform() {
        return Utils.getPlatform(installData);
    }

    private static Choice newChoice(JdkInfo jdk) {
        JavaVersion version = jdk.getVersion();
        // The key is the JDK path and the label reads "JDK <version>"; the version is null for a
        // directory accepted with validation skipped, giving "JDK UNKNOWN".
        return new Choice(jdk.getPath(), "JDK " + ((version != null) ? version : "UNKNOWN"), null);
    }


    private void updateTooltip() {
        JComboBox comboBox = getJComboBox();
        JTextPane textPane = getJTextPane();
        // Index 2 and above is a JDK entry: its path goes into the tooltip and text pane.
        // Otherwise the tooltip is cleared and download text is shown.
        if (comboBox.getSelectedIndex() > 1) {
            Choice choice = (Choice)comboBox.getSelectedItem();
            comboBox.setToolTipText(choice.getKey());
            textPane.setText("JDK path: " + choice.getKey());
        } else {
            comboBox.setToolTipText("");
            textPane.setText("Download JDK from <a href=\"https://adoptopenjdk.net\">https://adoptopenjdk.net</a>");
        }
    }

    private void updateNavigator() {
        JComboBox comboBox = getJComboBox();
        // With the allow flag set, Next stays enabled even when no JDK is selected.
        if (ALLOW_UNSPECIFIED_JDK)
            parent.getNavigator().setNextEnabled(true);
        else {
            // the first two entries do not name a JDK
            if (comboBox.getSelectedIndex() < 2)
                parent.getNavigator().setNextEnabled(false);
            else
                parent.getNavigator().setNextEnabled(true);
        }
    }

    private List<GUIField> getViews() {
        try {
            // Relies on the direct superclass declaring a field named "views". Any reflection
            // failure is logged and yields an empty list, so panelActivate finds no combo and
            // returns.
            Field f = getClass().getSuperclass().getDeclaredField("views");
            f.setAccessible(true);
            return (List<GUIField>) f.get(this);

        } catch (Exception e) {
            LOGGER.severe("Failed to find jdk combo box: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    private static GUIComboField findComboBox(List<GUIField> views) {
        for(GUIField view : views) {
            // The first combo field in view order is used; any later one is ignored.
            if (view instanceof GUIComboField)
                return (GUIComboField) view;
        }

        return null;
    }

    private void selectComboBox(int index) {
        JComboBox comboBox = getJComboBox();

        if (index >= 0 && index < comboBox.getItemCount())
            comboBox.setSelectedIndex(index);
    }

    private JComboBox getJComboBox() {
        // Assumes the combo field's first focusable component is the JComboBox itself; otherwise
        // the cast fails.
        return (JComboBox) comboField.getFirstFocusableComponent();
    }

    private JTextPane getJTextPane() {
        // Takes the first component of the first static text, which must be a JTextPane.
        return (JTextPane) (staticText.getComponents().get(0)).getComponent();
    }

    private static GUIStaticText findStaticText(List<GUIField> views) {
        return findStaticText(views, 0);
    }

    /**
     * Counts only GUIStaticText views. For example, index 1 returns the second static text
     * regardless of other fields between them, and null if there are fewer than index + 1.
     */
    private static GUIStaticText findStaticText(List<GUIField> views, int index) {
        int count = 0;
        for(GUIField view : views) {
            if (view instanceof GUIStaticText) {
                if (count == index)
                    return (GUIStaticText) view;
                count++;
            }
        }

        return null;
    }

    @Override
    public void updated() {
        try {
            if (selectEvent) {
                JComboBox comboBox = getJComboBox();
                Choice selected = (Choice) comboBox.getSelectedItem();
                if (selected != null) {
                    // The key is matched ignoring case; this entry triggers the directory chooser
                    // rather than naming a JDK.
                    if (selected.getKey().equalsIgnoreCase("add_jdk")) {
                        // update choices
                        boolean changedPosition = false;
                        try {
                            String jdkPath = chooseJDK();

                            // A cancelled dialog returns here without refreshing navigator or
                            // tooltip, while the finally blocks still reset the selection to entry
                            // 0 and flip selectEvent.
                            if (jdkPath == null)
                                return;

                            List<Choice> choices = ((ChoiceField) comboField.getField()).getChoices();
                            // A path already in the list is reselected rather than added twice.
                            int pos = find(choices, jdkPath);

                            if (pos >= 0) {
                                selectComboBox(pos);
                                changedPosition = true;
                            } else {
                                JavaVersion javaVersion = JdkUtils.getVersion(getPlatform(), jdkPath);
                                // The version must be detected and allowed, unless validation is
                                // skipped, in which case even an undetected version is accepted.
                                if ((javaVersion != null && Utils.allowedVersion(javaVersion)) || SKIP_JDK_VALIDATION) {
                                    choices.add(newChoice(new JdkInfo(jdkPath, javaVersion)));
                                    comboField.updateView();
                                    // updateView runs first so the combo contains the appended
                                    // choice at index size - 1 before it is selected.
                                    selectComboBox(choices.size() - 1);
                                    changedPosition = true;
                                } else {
                                    emitError("Select Home Directory for JDK", "The selected Java version is invalid (valid versions are 11 and 17)");
                                }
                            }

                        } finally {
                            // Cancellation, a rejected version or an exception all land here and
                            // move the selection back to entry 0.
                            if (!changedPosition)
                                comboBox.setSelectedIndex(0);
                        }
                    }
                }
            }

            updateNavigator();
            updateTooltip();
        } finally {
            // only every second update is handled as a selection
            selectEvent = !selectEvent;
        }
    }

    /**
     * Reopens the dialog recursively after each invalid directory until a valid one is chosen or
     * the dialog is cancelled, which returns null.
     */
    private String chooseJDK() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.addChoosableFileFilter(fileChooser.getAcceptAllFileFilter());

        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String path = fileChooser.getSelectedFile().getAbsolutePath();
            if (SKIP_JDK_VALIDATION) {
                return path;
            }
            if (JdkUtils.checkValidJdk(path))
                return path;

            emitError("Select Home Directory for JDK", "The selected directory is not a valid home for JDK.");
            return chooseJDK();
        }
        return null;
    }

    private static int find(List<Choice> choices, String jdkPath) {
        for (int i = 0; i < choices.size(); i++) {
            // Both sides are parsed as Paths, so equality is by parsed path rather than raw
            // string.
            if (Paths.get(choices.get(i).getKey()).equals(Paths.get(jdkPath))) {
                return i;
            }
        }
        // -1 tells updated() the path is new and must be version-checked and appended.
        return -1;
    }

}
