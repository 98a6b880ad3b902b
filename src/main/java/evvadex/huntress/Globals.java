package evvadex.huntress;

/** The hub under the name DataHolder uses (see Game). */
public class Globals extends Game {}
