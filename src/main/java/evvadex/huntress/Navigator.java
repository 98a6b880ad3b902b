package evvadex.huntress;

/**
 * The game flow: registers every screen under its level name and moves between them as the
 * profile's level (1..41) and portals advance.
 */
public class Navigator {
	private boolean running = false;
	private String current = "";
	private String saveOn = "";

	public boolean isRunning() {
		return running;
	}

	public void start() {
		Game.screenManager.registerLevel("menu", new MenuLevel());
		Game.screenManager.registerLevel("help", new HuntressLevel());
		Game.screenManager.registerLevel("cardinal", new CardinalGame());
		Game.screenManager.registerLevel("map", new SwordLevelScene());
		Game.screenManager.registerLevel("portal", new PortalPuzzleScreen());
		Game.screenManager.registerLevel("final", new MemoryBoardScene());
		Game.screenManager.registerLevel("bigbang", new BigBangScreen());
		Game.screenManager.registerLevel("score", new ScoreScene());
		running = true;
		switchTo("menu");
	}

	public void stop() {
		// the sanctuary's pending steps must not fire once it is left
		Game.timerService.cancelTasksOf(Game.screenManager.getLevel("final"));
	}

	public void navigate(String name) {
		current = name;
		// saved once the next screen is current, so the slot resumes there and not in the level left
		if (name.equals(saveOn)) {
			saveOn = "";
			Game.saveData.saveSlot(Game.saveData.getSaveData().currentSlot);
		}
	}

	public void switchTo(String name) {
		Game.screenManager.loadLevelAsync(name);
	}

	public void loadSlot(int slot) {
		Game.saveData.getSaveData().currentSlot = slot;
		loadCurrentSlot();
	}

	public void loadCurrentSlot() {
		Game.saveData.loadSlot(Game.saveData.getSaveData().currentSlot, true);
		Game.saveData.getSaveData().gameMode = 0;
		String view = Game.saveData.getCurrentProfile().view;
		switchTo(view.length() > 0 && !view.equals("menu") ? view : entry());
	}

	public void loadCurrentSlotSurvival() {
		Game.saveData.loadSlot(Game.saveData.getSaveData().currentSlot, false);
		Game.saveData.getSaveData().gameMode = 1;
		switchTo("cardinal");
	}

	/** The help page of the current level, when it has one, else its play screen. */
	private String entry() {
		return ((HuntressLevel) Game.screenManager.getLevel("help")).helpPageForLevel() != -1 ? "help" : play();
	}

	private String play() {
		int level = Game.saveData.getCurrentProfile().level;
		if (level == 9 || level == 17 || level == 25 || level == 33) return "portal";
		return level == 41 ? "final" : "cardinal";
	}

	public void advanceLevel() {
		DataHolder.SaveDataProfile profile = Game.saveData.getCurrentProfile();
		if (profile.level == 0) profile.level = 1;
		switchTo(play());
	}

	public void advance() {
		switchTo(entry());
	}

	public void returnToMap() {
		DataHolder.SaveDataProfile profile = Game.saveData.getCurrentProfile();
		profile.level++;
		if (current.equals("final")) profile.portals_passed++;
		if (profile.level > 40 && profile.portals_passed > 4) {
			profile.bang = profile.camp_score >= 6000 ? 2 : profile.camp_score >= 3000 ? 1 : 0;
			save("bigbang");
		} else {
			save("map");
		}
	}

	public void advancePortal() {
		DataHolder.SaveDataProfile profile = Game.saveData.getCurrentProfile();
		profile.portals_passed++;
		profile.level++;
		save("map");
	}

	public void updateBangLevel() {
		Game.saveData.getCurrentProfile().old_bang = Game.saveData.getCurrentProfile().bang;
		save("score");
	}

	public void goToMenu() {
		switchTo("menu");
	}

	private void save(String next) {
		saveOn = next;
		switchTo(next);
	}
}
