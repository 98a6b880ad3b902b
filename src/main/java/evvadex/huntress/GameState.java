package evvadex.huntress;

/** The hub under the name the engine uses (see Game). */
public class GameState extends Game {}
