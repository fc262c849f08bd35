/*
 * Finds JDK homes in each platform's usual folders and reads their versions. jdkInfos walks the
 * folders from jdkFolders, resolves each subfolder to its real path, keeps those that
 * checkValidJdk accepts, and drops repeats. It then attaches getVersion's result, which can be
 * null. getVersion first asks the home's own launcher and falls back to the release file, so a JDK
 * whose launcher cannot run on this machine can still be dated.
 */
package lansaren.izpack.utils.jdk;

import lansaren.izpack.utils.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JdkUtils {
    /**
     * Captures the text between quotes after "version" in the launcher's output, e.g. 17.0.2 from
     * version "17.0.2"; the capture must start with a digit.
     */
    private static final Pattern LAUNCHER_VERSION = Pattern.compile("version \"(\\d[^\"]*)\"");
    /**
     * MULTILINE lets ^ match at any line, so the JAVA_VERSION line is found wherever it sits in
     * the release file.
     */
    private static final Pattern RELEASE_VERSION = Pattern.compile("^JAVA_VERSION=\"(\\d[^\"]*)\"", Pattern.MULTILINE);
    private static final String[] WINDOWS_VENDORS = {
        "Java", "Eclipse Adoptium", "AdoptOpenJDK", "Zulu", "Amazon Corretto", "Microsoft", "BellSoft"
    };

    /** The JDKs in the platform's usual folders, each real folder once. */
    public static List<JdkInfo> jdkInfos(Platform platform) {
        List<JdkInfo> jdks = new ArrayList<>();
        // Keyed by real path, so two links to one home give a single entry: the first one in
        // sorted order.
        Set<Path> seen = new HashSet<>();
        for (File folder : jdkFolders(platform)) {
            // listFiles gives null for a missing or unreadable folder, which is then skipped
            // rather than failing the search.
            File[] homes = folder.listFiles(File::isDirectory);
            if (homes == null)
                continue;
            // Sorting by path makes the result order, and which link wins a duplicate, the same on
            // every run.
            Arrays.sort(homes);
            for (File home : homes) {
                try {
                    Path realHome = home.toPath().toRealPath();
                    // Because of the short-circuit, only homes that pass checkValidJdk are
                    // recorded in seen.
                    if (checkValidJdk(realHome.toString()) && seen.add(realHome))
                        jdks.add(new JdkInfo(realHome.toString(), getVersion(platform, realHome.toString())));
                } catch (IOException e) {
                    // a broken link is no JDK
                }
            }
        }
        return jdks;
    }

    private static List<File> jdkFolders(Platform platform) {
        List<File> folders = new ArrayList<>();
        if (platform == Platform.WINDOWS) {
            // With the variable unset, the default Program Files folder is used for every vendor
            // folder.
            String programFiles = System.getenv("ProgramFiles");
            for (String vendor : WINDOWS_VENDORS)
                folders.add(new File(programFiles != null ? programFiles : "C:\\Program Files", vendor));
        } else {
            folders.add(new File("/usr/lib/jvm"));
        }
        return folders;
    }

    /** The version of the JDK at path, from its java launcher or else its release file; null when neither tells. */
    public static JavaVersion getVersion(Platform platform, String path) {
        String launcher = platform == Platform.WINDOWS ? "java.exe" : "java";
        String version = null;
        try {
            // The launcher prints its version to standard error, so it is merged into the stream
            // read below.
            Process process = new ProcessBuilder(Paths.get(path, "bin", launcher).toString(), "-version")
                .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                version = find(LAUNCHER_VERSION, reader.lines().collect(Collectors.joining("\n")));
            }
        } catch (IOException e) {
            // the launcher does not run here
        }
        // Reached when the launcher failed to start or its output had no version line.
        if (version == null) {
            try {
                byte[] release = Files.readAllBytes(Paths.get(path, "release"));
                version = find(RELEASE_VERSION, new String(release, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // no release file
            }
        }
        return version != null ? new JavaVersion(version) : null;
    }

    private static String find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Whether path is a JDK home: a JRE without javac is not. */
    public static boolean checkValidJdk(String path) {
        // Both names are tried whatever the platform, so a Windows home copied to Linux still
        // counts.
        return new File(path, "bin/javac").isFile() || new File(path, "bin/javac.exe").isFile();
    }
}
