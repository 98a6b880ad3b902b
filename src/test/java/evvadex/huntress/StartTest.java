package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void stop() {
		Play.stop();
	}

	@Test
	public void startsToTheMainMenuWhoseButtonsFlyIn() {
		Play.start();
		assertTrue(Play.await(() -> Game.screenManager.getCurrentLevelName().equals("menu") && Game.screenManager.getLevel("menu").isLoaded() && !Game.isVictory
				&& Play.element("but_exit").isVisible() && Play.element("but_exit").getRenderY() == 400, 15));
		String[] buttons = { "but_play", "but_profile", "but_full_ver", "but_scores", "but_credits", "but_exit" };
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(buttons[i], Play.element(buttons[i]).isVisible());
			assertEquals(buttons[i], 100 + 60 * i, Play.element(buttons[i]).getRenderY(), 0.5f);
		}
		assertTrue(Play.element("snd_button_on").isVisible());
	}
}
