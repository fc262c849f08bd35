package lansaren.izpack.utils;

/** The platform families whose JDK layout differs. */
public enum Platform {
    /** JDKs under the vendors' folders in Program Files, launcher bin\java.exe */
    WINDOWS,
    /** JDKs under /usr/lib/jvm, launcher bin/java */
    LINUX
}
