package evvadex.huntress;

/** The strings class under the name the screens use (see Strings). */
public class LocaleStrings extends Strings {}
