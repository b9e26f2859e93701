/*
 * Fixed kinds of issue, each pairing a numeric code with an Error or Warning level, which
 * ResourceScanner attaches to every Issue it saves. The constructor is private, so the static
 * fields are the only instances. Codes in the 2000s cover resource files, for example 2000 for
 * duplicated keys and 2010 for file encoding. The fields are not final, and the setters change a
 * shared instance, so a change made through setCode or setLevel is seen by every user of that
 * kind.
 */
package net.pellerex.gs.core;

public final class Severity {

    private Severity(int code, Severity.Level level) {
        this.code = code;
        this.level = level;
    }

    public enum Level {
        Error,
        Warning
    }

    public static Severity HardCoded = new Severity(1000, Level.Warning);
    public static Severity DateTime = new Severity(1002, Level.Warning);
    // resource issues
    public static Severity DuplicatedKey = new Severity(2000, Level.Error);
    public static Severity MissingKey = new Severity(2001, Level.Error);
    public static Severity RedundantKey = new Severity(2002, Level.Warning);
    public static Severity UndefinedKey = new Severity(2005, Level.Error);
    public static Severity MissingLocalizedFile = new Severity(2006, Level.Error);
    public static Severity RedundantLocalizedFile = new Severity(2007, Level.Error);
    public static Severity UnmatchedPlaceHolder = new Severity(2008, Level.Error);
    public static Severity FormatError = new Severity(2009, Level.Error);
    public static Severity FileEncodingError = new Severity(2010, Level.Error);

    public static Severity SpellError = new Severity(2011, Level.Error);

    public static Severity NoTranslationWholeFile = new Severity(2015, Level.Error);

    private int code;
    private Level level;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

}
