/*
 * Runs the game's Android surface view and bridges Android input, lifecycle callbacks and dialogs
 * to a frame-driven game loop. Key and touch events are copied into a fixed array of InputEvent
 * slots under a lock, and each frame the loop moves them into a second array and hands them to
 * GameState.screenManager outside that lock. Dialogs are built on the handler's thread from
 * DialogRequest messages: showing one pauses the loop and sets GameState.isGameOver, and each
 * button resumes the loop and usually queues a type-7 event carrying the request's mode or extra
 * code. A surface must exist, the window must have focus and activateLoop() must have been called
 * before the loop processes frames.
 */
package evvadex.engine;

import evvadex.engine_gl.BitmapFont;
import evvadex.engine_gl.GmSurfaceView;
import evvadex.engine_gl.ViewProjector;
import evvadex.huntress.GameState;
import evvadex.huntress.LocaleStrings;
import evvadex.huntress.MenuLevel;
import evvadex.huntress.StringDecoder;
import evvadex.huntress.UpgradeBanner;
import evvadex.huntress_lite.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// ============================================================================
// Game surface view: forwards input to the game loop and shows dialogs
// ============================================================================
public class GameView extends GmSurfaceView implements SurfaceHolder.Callback {

	/**
	 * Logical screen size in game units; the pause image is centred on it each paused frame, and
	 * setSurfaceSize multiplies it by GameState.graphicsQuality to size the off-screen bitmap.
	 */
	public static int screenWidth = 320;
	public static int screenHeight = 480;

	/**
	 * Created once in the constructor and handed to the renderer in startRenderThread;
	 * registerCallbacks() exposes it so dialog buttons can pause, resume and queue text.
	 */
	private GameLoop gameLoop = null;

	private SurfaceHolder surfaceHolder = null;

	/**
	 * Set only after the render thread has started successfully, so later surfaceCreated calls
	 * skip starting it again.
	 */
	public boolean surfaceReady = false;
	/**
	 * Cleared by the first key press; only that first press can set GameState.closing, and only if
	 * it is the D-pad centre key.
	 */
	private boolean firstKeyPending = true;

	/**
	 * Gates the two-pointer branch of handleTouch.
	 */
	private boolean multiTouchEnabled = true;

    /**
     * Data carried in msg.obj for a dialog message: type picks the dialog kind, mode is the code
     * queued by the affirmative button, extra the code queued by the negative one, and buttonCount
     * above 1 adds a cancel button to the text-entry dialog.
     */
    public static class DialogRequest
	{
		public String message = "";
		public String defaultText = "";
		public int mode = 0;
		public int extra = 0;
		public int buttonCount = 0;
		public int type = 0;
	}

	/**
	 * Dispatches on msg.arg1: 5000 runs the idle hook, 2000 saves and exits, 2002 invalidates the
	 * current views, and 1000 builds a dialog from a DialogRequest. The codes are checked by
	 * independent ifs, so each message takes at most the branch matching its arg1.
	 */
	public static Handler dialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			// idle
			if (msg.arg1 == 5000)
			{
				GameState.onIdle();
			}

			// force exit
			if (msg.arg1 == 2000) {
				// The exit flag is set before saving so the saved data records a user exit; the
				// game is paused first so nothing advances while saveOnExit runs.
				GameState.saveData.getSaveData().userExit = true;
				GameState.pauseGame();
				GameState.saveData.saveOnExit();
				GameState.isGameOver = false;
				GameState.exitGame();
			}

			// view invalidate
			if (msg.arg1 == 2002)
			{
				// Each of the three views may be absent at this point, so each is invalidated only
				// when set.
				if (GameState.rootLayout != null)
					GameState.rootLayout.invalidate();

				if (GameState.menuScreen != null)
					GameState.menuScreen.invalidate();

				if (GameState.currentScreen != null)
					GameState.currentScreen.invalidate();
			}

			// dialog
			if (msg.arg1 == 1000)
			{
				if (msg.obj != null && msg.obj instanceof DialogRequest) {
					// The loop is paused before any dialog is built, so game time stops while it
					// is open; every button path below resumes it.
					if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
						GameState.gameEngine.registerCallbacks().pause();

					DialogRequest request = (DialogRequest) msg.obj;
					AlertDialog.Builder builder = null;

					switch (request.type) {
						case 0: // yes/no question
						{
							builder = new AlertDialog.Builder(GameState.gameActivity);
							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle(LocaleStrings.getString("devilry.huntress"));
							builder.setMessage(request.message);

							// Copied into final locals because the anonymous listeners can only
							// capture final variables, and msg.obj is cleared once the dialog is
							// shown.
							final int mode = request.mode, extra = request.extra;

							builder.setCancelable(false);

							// Yes queues the request's mode as a type-7 text event with no text;
							// No queues extra instead, so the game learns the answer from which
							// code arrives.
							builder.setPositiveButton(LocaleStrings.getString("yes"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
										GameState.gameEngine.registerCallbacks().resume();

									// A null text makes queueText store nothing and queue the
									// event with extra 0, marking it as an answer without typed
									// input.
									if (GameState.gameEngine.registerCallbacks() != null)
										GameState.gameEngine.registerCallbacks().queueText(mode, null);

									GameState.isGameOver = false;
								}
							});

							builder.setNegativeButton(LocaleStrings.getString("no"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
										GameState.gameEngine.registerCallbacks().resume();

									if (GameState.gameEngine.registerCallbacks() != null)
										GameState.gameEngine.registerCallbacks().queueText(extra, null);

									GameState.isGameOver = false;
								}
							});
						}
						break;

						case 1: // alert dialog
						{
							builder = new AlertDialog.Builder(GameState.gameActivity);

							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle(LocaleStrings.getString("devilry.huntress"));
							builder.setMessage(request.message);

							final int mode = request.mode;

							builder.setCancelable(false);

							// The single OK button queues mode, the same way as the yes button of
							// the yes/no dialog.
							builder.setNeutralButton(LocaleStrings.getString("ok"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
										GameState.gameEngine.registerCallbacks().resume();

									if (GameState.gameEngine.registerCallbacks() != null)
										GameState.gameEngine.registerCallbacks().queueText(mode, null);

									GameState.isGameOver = false;
								}
							});
						}
						break;

						case 2: // text entry, result goes back to the game loop
						{
							builder = new AlertDialog.Builder(GameState.gameActivity);

							LayoutInflater factory = LayoutInflater.from(GameState.gameActivity);
							View profileDialog = null;
							try {
								// The same layout supplies the label view and the edit field for
								// both the text-entry and the code-entry dialogs.
								profileDialog = factory.inflate(R.layout.alert_dialog_text_entry, null);
							} catch (Exception e) {
								e.printStackTrace();
							}

							TextView profileID = (TextView)profileDialog.findViewById(R.id.profilename_view);
							final EditText profileEdit = (EditText)profileDialog.findViewById(R.id.profilename_edit);

							profileEdit.addTextChangedListener(new TextWatcher() {

								@Override
								public void afterTextChanged(Editable s)
								{
									// Caps the entry at 10 characters; for example, typing an
									// eleventh character deletes it again at once.
									if (s.toString().length() > 10)
										s.delete(10, s.toString().length());

									// Removes every character that is not a letter, digit or
									// underscore (char 95), so a hyphen typed into "ab-c" is
									// dropped.
									for (int x = 0; x < s.toString().length(); x++)
									{
										char c = s.toString().charAt(x);
										// letters, digits and '_' only
										if ((!Character.isLetter(c) && !Character.isDigit(c)) && c != 95)
										{
											s.replace(x, x + 1, "");
										}
									}
								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								}

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
								}
							});

							profileID.setText( request.message );
							// The watcher is attached before this setText, so the default text
							// goes through the same length and character filter as typed input.
							profileEdit.setText( request.defaultText );

							builder.setView(profileDialog);
							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle(LocaleStrings.getString("devilry.huntress"));
							builder.setCancelable(false);

							final int mode = request.mode, extra = request.extra;

							builder.setPositiveButton(LocaleStrings.getString("ok"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
										GameState.gameEngine.registerCallbacks().resume();

									if (GameState.gameEngine.registerCallbacks() != null)
										GameState.gameEngine.registerCallbacks().queueText(mode, profileEdit.getText().toString());

									GameState.isGameOver = false;
								}
							});

							// A cancel button exists only when the request asks for more than one
							// button; it queues extra with no text.
							if (request.buttonCount > 1)
							{
								builder.setNegativeButton(LocaleStrings.getString("cancel"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
											GameState.gameEngine.registerCallbacks().resume();

										if (GameState.gameEngine.registerCallbacks() != null)
											GameState.gameEngine.registerCallbacks().queueText(extra, null);

										GameState.isGameOver = false;
									}
								});
							}
						}
						break;

						case 3: // code entry, upper case letters and digits
						{
							builder = new AlertDialog.Builder(GameState.gameActivity);

							LayoutInflater factory = LayoutInflater.from(GameState.gameActivity);
							View profileDialog = null;
							try {
								profileDialog = factory.inflate(R.layout.alert_dialog_text_entry, null);
							} catch (Exception e) {
								GameState.logException(e);
							}

							TextView profileID = (TextView)profileDialog.findViewById(R.id.profilename_view);
							final EditText profileEdit = (EditText)profileDialog.findViewById(R.id.profilename_edit);

							profileEdit.addTextChangedListener(new TextWatcher() {

								@Override
								public void afterTextChanged(Editable s) {
									// Code entry allows up to 16 characters, longer than the 10
									// allowed in the text-entry dialog.
									if (s.toString().length() > 16)
										s.delete(16, s.toString().length());

									for (int x = 0; x < s.toString().length(); x++)
									{
										char c = s.toString().charAt(x);
										// a-z becomes A-Z
										if ((c >= 'a' && c <= 'z')) {
											s.replace(x, x + 1, "" + Character.toUpperCase(c));
										}
										else if ((c < 'A' || c > 'Z') && (c < '1' || c > '9')) {
											s.replace(x, x + 1, "");
										}
									}
								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								}

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
								}
							});

							profileID.setText( request.message );
							profileEdit.setText( request.defaultText );

							builder.setView(profileDialog);
							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle(LocaleStrings.getString("devilry.huntress"));
							builder.setCancelable(false);

							builder.setPositiveButton(LocaleStrings.getString("ok"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
										GameState.gameEngine.registerCallbacks().resume();

									GameState.isGameOver = false;
									// Unlike the other dialogs, the entered code goes to the
									// loader thread's serial request rather than into the game
									// loop's event queue.
									GameState.loaderThread.queueSerialRequest( profileEdit.getText().toString() );
								}
							});
						}
						break;

						case 4: // message with exit or retry
						{
							builder = new AlertDialog.Builder(GameState.gameActivity);

							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle(LocaleStrings.getString("devilry.huntress"));
							builder.setMessage(request.message);

							builder.setCancelable(false);

							// With mode 0 the data is saved and both the render and loader threads
							// are stopped before the dialog appears, so its only button just
							// finishes the activity.
							if (request.mode == 0)
							{
								if (GameState.navigator != null)
									GameState.saveData.getSaveData().userExit = true;
								GameState.saveData.saveOnExit();

								if (GameState.gameEngine != null)
									GameState.gameEngine.stopRenderThread();
								GameState.stopLoaderThread();
								builder.setNeutralButton(LocaleStrings.getString("exit"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (GameState.gameActivity != null)
											GameState.gameActivity.finish();

										GameState.isGameOver = false;
									}
								});
							} else {
								builder.setPositiveButton(LocaleStrings.getString("exit"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (GameState.navigator != null)
											GameState.saveData.getSaveData().userExit = true;
										GameState.saveData.saveOnExit();

										if (GameState.gameEngine != null)
											GameState.gameEngine.stopRenderThread();
										GameState.stopLoaderThread();

										if (GameState.gameActivity != null)
											GameState.gameActivity.finish();

										GameState.isGameOver = false;
									}
								});

								builder.setNegativeButton(LocaleStrings.getString("retry"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
											GameState.gameEngine.registerCallbacks().resume();

										// Retry sets the loader's progress and sendFinished fields
										// instead of queueing an event; the loop is resumed first.
										GameState.loaderThread.progress = 31f;
										GameState.loaderThread.sendFinished = true;
										GameState.isGameOver = false;
									}
								});
							}
						}
						break;

						case 6:
						{
							final String url = request.message;
							final int mode = request.mode;

							// Mode 10 shows nothing: it resumes the loop, clears the flag and the
							// message object, and returns before the builder is created.
							if (mode == 10)
							{
								if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
									GameState.gameEngine.registerCallbacks().resume();

								GameState.isGameOver = false;
								msg.obj = null;
								return;
							}

							builder = new AlertDialog.Builder(GameState.gameActivity);

							builder.setIcon(R.drawable.alert_dialog_icon);
							builder.setTitle(LocaleStrings.getString("devilry.huntress"));

							builder.setCancelable(false);

							// Modes 0 and 2 differ only in the message string; both save and stop
							// the threads at once, and the single button opens a market details
							// URI built from request.message before finishing the activity.
							if (mode == 0 || mode == 2) {
								if (mode == 0)
									builder.setMessage(StringDecoder.decode(9));
								else
									builder.setMessage(StringDecoder.decode(15));

								if (GameState.navigator != null)
									GameState.saveData.getSaveData().userExit = true;
								GameState.saveData.saveOnExit();

								if (GameState.gameEngine != null)
									GameState.gameEngine.stopRenderThread();
								GameState.stopLoaderThread();

								builder.setNeutralButton(StringDecoder.decode(10), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										GameState.isGameOver = false;

										try {
											String uri = "";
											// A failure to start the activity is swallowed so that
											// finish() below still runs.
											uri = "market://details?id=" + url;

											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(uri));
											GameState.gameActivity.startActivity(intent);
										} catch (Exception e) {
										}

										if (GameState.gameActivity != null)
											GameState.gameActivity.finish();
									}
								});
							}

							// Modes 1 and 3 offer a choice: the positive button saves, stops the
							// threads and finishes, and the negative one resumes play.
							if (mode == 1 || mode == 3)
							{
								if (mode == 1)
									builder.setMessage(StringDecoder.decode(12));
								else
									builder.setMessage(StringDecoder.decode(16));

								builder.setPositiveButton(StringDecoder.decode(13), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (GameState.navigator != null)
											GameState.saveData.getSaveData().userExit = true;
										GameState.saveData.saveOnExit();

										if (GameState.gameEngine != null)
											GameState.gameEngine.stopRenderThread();
										GameState.stopLoaderThread();

										if (GameState.gameActivity != null)
											GameState.gameActivity.finish();

										GameState.isGameOver = false;
									}

								});

								builder.setNegativeButton(StringDecoder.decode(14), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
											GameState.gameEngine.registerCallbacks().resume();

										// Continuing resets GameState.difficulty to 0 and, when a
										// screen manager exists, calls its onFrame with a fixed
										// negative value.
										GameState.difficulty = 0;
										if (GameState.screenManager != null)
											GameState.screenManager.onFrame(-4.5f);

										GameState.isGameOver = false;
									}
								});
							}
						}
						break;
					}

					// isGameOver doubles as the "dialog open" flag: onTouchEvent drops every touch
					// while it is set, and each button clears it.
					if (builder != null)
					{
						GameState.isGameOver = true;
						builder.show();
					}

					// Cleared so the handled request is not kept reachable through the message.
					msg.obj = null;
				}
			}

		}

	};

	// event queue
	///////////////////////////////////////////////////
	public static class InputEvent
	{
		/**
		 * type codes: 1 key up, 2 key down, 3 move, 4 touch down, 5 touch up, 6 cancel, 7 dialog
		 * answer, 0 empty. For keys, code is the key code and modifiers a bitmask; for touches,
		 * code and modifiers hold the game x and y; for type 7, extra is 1 when text came with it.
		 */
		public int type = 0;
		public int extra = 0;
		public int code = 0;
		public int modifiers = 0;
	};
	///////////////////////////////////////////////////

	public static class GameLoop extends GmSurfaceView.FrameCallback
	{
		/**
		 * drawLock guards the input arrays, their counts, keysDown and lastText between input
		 * threads and the frame thread; stateLock guards the running/paused transitions in pause
		 * and resume.
		 */
		private Lock drawLock = new ReentrantLock();
		private Lock stateLock = new ReentrantLock();
		/**
		 * 0 before the first frame, 4 running and 5 paused; initGame moves 0 to 4, and pause and
		 * resume switch only between 4 and 5.
		 */
		private int state = 0;
		private boolean surfaceReady = false;
		private boolean active = false;
		private SurfaceHolder holder = null;

		/**
		 * inputEvents is filled by input threads; pendingEvents holds the frame's copy so dispatch
		 * can happen without holding drawLock. Both have 100 preallocated slots that are reused
		 * rather than reallocated.
		 */
		private InputEvent inputEvents[] = null;
		private InputEvent pendingEvents[] = null;
		private int inputCount = 0;
		private int pendingCount = 0;

		private GlSprite pauseImage = null;
		private GlSprite orientImage = null;

		private static BitmapFont font;

		/**
		 * While positive, queueKeyDown, queueKeyUp and queueTouch reject input; resetInputs sets
		 * it to 1 and onFrameReady counts it down by frameDelta, so about one second of running
		 * frames must pass.
		 */
		private float pauseTimer = 0f;

		/**
		 * Indexed by key code 0 to 128, which is why the key methods reject codes outside that
		 * range.
		 */
		private boolean keysDown[];

		private void resetInputCount()
		{
			inputCount = 0;
		}

		private void resetPendingCount()
		{
			pendingCount = 0;
		}

		/**
		 * Advances timers and then screens by the smoothed frame time computed in onFrameStart.
		 */
		private void syncGameState()
		{
			GameState.timerService.update( GameState.frameDelta );
			GameState.screenManager.update( GameState.frameDelta );
		}

		private long lastStatsTime = 0;
		private int frameCount = 0;
		private float frameAccumulator = 0f;
		// a label, then room for the numbers written after it
		private char fpsText[] = Arrays.copyOf("FPS: ".toCharArray(), 20);
		private char levelText[] = Arrays.copyOf(" L".toCharArray(), 32);
		private char memFreeText[] = Arrays.copyOf(" free:".toCharArray(), 20);
		private char memTotalText[] = Arrays.copyOf(" tot: ".toCharArray(), 20);
		private char numberBuffer[] = new char[20];
		private char portalBuffer[] = new char[20];
		private char lineBuffer[] = new char[200];
		private int lineLength = 0;

		/**
		 * Rebuilds the stats line at most once per second from preallocated char arrays, then
		 * draws the font every call so the last built line stays on screen.
		 */
		private void updateStatsText()
		{
			if ( GameState.lastTimeMs - lastStatsTime >= 1000 ) {
				// frameCount frames over the elapsed milliseconds, scaled to hundredths of a frame
				// per second; for example 30 frames in 1000 ms gives 3000, shown as "30.00".
				int fpsInt = (int)(GameState.frameDelta > 0 ? 1000.0f * 100 * ((float)frameCount / (GameState.lastTimeMs - lastStatsTime)) : 0);
				int fpsLen = ByteUtil.toChars(fpsInt, numberBuffer);
				int pos = 5;
				// Tracing 3000: fpsLen is 4, "30" goes to indexes 5 and 6, '.' to 7, "00" to 8 and
				// 9, and pos becomes 10. Fewer than three digits prints a single '0'.
				if ( fpsLen >= 3 ) {
					// value is in hundredths, printed with two decimals
					for ( int i = pos; i < pos + fpsLen - 2; i++ )
						fpsText[i] = numberBuffer[i - pos];
					fpsText[pos + fpsLen - 2] = '.';
					fpsText[pos + fpsLen - 1] = numberBuffer[fpsLen - 2];
					fpsText[pos + fpsLen] = numberBuffer[fpsLen - 1];
					pos += fpsLen + 1;
				} else {
					fpsText[pos] = '0';
					pos++;
				}
				int fpsTextLen = pos;

				// The level line has the form " L<level>/<p>|<R or H>|<level>", where p is only
				// the first digit of portals_passed and R marks a saved user exit.
				int lvlLen = ByteUtil.toChars(GameState.saveData.getCurrentProfile().level, numberBuffer);
				ByteUtil.toChars(GameState.saveData.getCurrentProfile().portals_passed, portalBuffer);

				pos = 2;
				for ( int i = pos; i < pos + lvlLen; i++ )
					levelText[i] = numberBuffer[i - pos];
				levelText[pos + lvlLen] = '/';
				levelText[pos + lvlLen + 1] = portalBuffer[0];
				levelText[pos + lvlLen + 2] = '|';
				if ( GameState.saveData.getSaveData().userExit )
					levelText[pos + lvlLen + 3] = 'R';
				else
					levelText[pos + lvlLen + 3] = 'H';
				levelText[pos + lvlLen + 3 + 1] = '|';

				// The level number is written again after the second bar, so numberBuffer is
				// refilled here.
				int maxRoomLen = ByteUtil.toChars(GameState.saveData.getCurrentProfile().level, numberBuffer);
				for ( int i = 0; i < maxRoomLen; i++ )
					levelText[pos + lvlLen + 3 + 1 + 1 + i] = numberBuffer[i];

				// Counts the two label characters, the level digits, '/', the portal digit, two
				// bars, the R or H letter and the second number; for level 7 this gives "
				// L7/3|H|7", length 9.
				pos = 2 + lvlLen + 1 + 1 + 1 + 1 + maxRoomLen + 1;
				int levelTextLen = pos;

				// Byte counts are cast to int before conversion and written after the
				// six-character label.
				int memFreeLen = ByteUtil.toChars((int)Runtime.getRuntime().freeMemory(), numberBuffer);
				pos = 6;
				for ( int i = pos; i < pos + memFreeLen; i++ )
					memFreeText[i] = numberBuffer[i - pos];
				pos += memFreeLen;
				int memFreeTextLen = pos;

				int memTotalLen = ByteUtil.toChars((int)Runtime.getRuntime().totalMemory(), numberBuffer);
				pos = 6;
				for ( int i = pos; i < pos + memTotalLen; i++ )
					memTotalText[i] = numberBuffer[i - pos];
				pos += memTotalLen;
				int memTotalTextLen = pos;

				// Concatenates the four parts into lineBuffer, whose 200 slots hold the four
				// buffers at their full sizes.
				int totalLen = 0;
				int s = 0;
				for ( int i = 0; i < fpsTextLen; i++ )
					lineBuffer[s + i] = fpsText[i];
				s += fpsTextLen;
				totalLen += fpsTextLen;
				for ( int i = 0; i < levelTextLen; i++ )
					lineBuffer[s + i] = levelText[i];
				s += levelTextLen;
				totalLen += levelTextLen;
				for ( int i = 0; i < memFreeTextLen; i++ )
					lineBuffer[s + i] = memFreeText[i];
				s += memFreeTextLen;
				totalLen += memFreeTextLen;
				for ( int i = 0; i < memTotalTextLen; i++ )
					lineBuffer[s + i] = memTotalText[i];
				s += memTotalTextLen;
				totalLen += memTotalTextLen;
				lineLength = totalLen;

				// Restarting the window here makes the next rebuild measure a fresh second of
				// frames.
				lastStatsTime = GameState.lastTimeMs;
				frameCount = 0;

				drawText(lineBuffer, lineLength);
			}

			frameAccumulator += GameState.frameDelta;
			font.draw();
		}


		/**
		 * Copies only non-empty events, so slots left at type 0 by resetInputs or by an unknown
		 * touch action are dropped. Called under drawLock; it overwrites whatever the pending
		 * array held.
		 */
		private void compactPendingEvents()
		{
			pendingCount = 0;
			for (int f = 0; f < inputCount; f++) {
				if (inputEvents[f].type != 0) {
					pendingEvents[pendingCount].type = inputEvents[f].type;
					pendingEvents[pendingCount].code = inputEvents[f].code;
					pendingEvents[pendingCount].modifiers = inputEvents[f].modifiers;
					pendingEvents[pendingCount].extra = inputEvents[f].extra;
					pendingCount++;
				}
			}
		}

		private boolean initialized = false;

		/**
		 * Runs on the first frame even before activateLoop, starting the clock so the first
		 * frameDelta is near zero, switching state to running and loading graphics before the
		 * navigator is started.
		 */
		private void initGame()
		{
			GameState.frameDelta = 0;
			GameState.startTimeMs = System.currentTimeMillis();
			GameState.lastTimeMs = GameState.startTimeMs;

			holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			state = 4;
			initialized = true;

			initGraphics();

			if (!GameState.navigator.isRunning())
				GameState.navigator.start();
		}

		/**
		 * Allocates all 200 event objects up front so queuing input during play creates no
		 * garbage.
		 */
		public GameLoop(SurfaceHolder surfaceHolder, Context context) {
			pendingEvents = new InputEvent[100];
			inputEvents = new InputEvent[100];
			for ( int i = 0; i < 100; i++ ) {
				pendingEvents[i] = new InputEvent();
				inputEvents[i] = new InputEvent();
			}

			holder = surfaceHolder;

			keysDown = new boolean[129];
			for (int f = 0; f < keysDown.length; f++)
				keysDown[f] = false;

			GameState.isGameOver = false;

		}

		/**
		 * Clears every queued event except dialog answers (type 7), so an answer survives a reset,
		 * then blocks new input for about a second through pauseTimer.
		 */
		public void resetInputs()
		{
			drawLock.lock();
			try {
				for (int f = 0; f < inputCount; f++) {
					if (inputEvents[f].type == 7) {

					} else {
						inputEvents[f].type = 0;
					}
				}

				for (int f = 0; f < pendingCount; f++) {
					if (pendingEvents[f].type == 7) {

					} else {
						pendingEvents[f].type = 0;
					}
				}
				pauseTimer = 1;
			} finally {
				drawLock.unlock();
			}
		}

		private String lastText = "";
		public String getLastText()
		{
			drawLock.lock();
			try {
				return lastText;
			} finally {
				drawLock.unlock();
			}
		}

		/**
		 * Font and sprite setup; the text paint's stroke and size scale with
		 * GameState.graphicsQuality, for example quality 2 gives size 20 and stroke 10.
		 */
		public void initGraphics()
		{
			paint = new Paint();
			paint.setSubpixelText( true );
			paint.setAntiAlias( true );
			paint.setStrokeWidth( GameState.graphicsQuality * 5 );
			paint.setStrokeCap( Paint.Cap.ROUND );
			paint.setTextSize( GameState.graphicsQuality * 10 );
			paint.setTypeface( Typeface.create( Typeface.MONOSPACE, Typeface.NORMAL ) );
			paint.setColor( 0xff00ff00 );

			pauseImage = new GlSprite("pause", "img/common/pause.png");
			orientImage = new GlSprite("pause", "img/common/orient.png");

			orientImage.setPosition( 167.0f, 81.0f );

			// Centres on the 320 by 480 logical screen; onFrameReady re-centres it on screenWidth
			// and screenHeight while paused.
			pauseImage.setPosition( (320 - pauseImage.getWidth()) / 2, (480 - pauseImage.getHeight()) / 2 );

			font = new BitmapFont();
			font.loadFont( "xml/fonts/fontsys.xml", 3, 1.0f );
			// Only the RGB channels are zeroed, so the stats text is drawn black at the font's own
			// alpha.
			font.baseColor[0] = font.baseColor[1] = font.baseColor[2] = 0f;

			GameState.screenManager.initLoadingScreen();
			GameState.pendingSave = new UpgradeBanner();
		}

		public boolean isPaused()
		{
			return state == 5;
		}

		/**
		 * Only a running loop becomes paused; frameDelta is zeroed so nothing advances by a stale
		 * delta meanwhile.
		 */
		public void pause() {
			stateLock.lock();
			try {
				if ( state == 4 )
					state = 5;
				GameState.frameDelta = 0f;
			} finally {
				stateLock.unlock();
			}
		}

		/**
		 * Restarts the clock when leaving pause so the first resumed frame does not count the
		 * paused time; calling it when not paused changes nothing.
		 */
		public void resume() {
			stateLock.lock();
			try {
				if ( state == 5 ) {
					state = 4;
					GameState.startTimeMs = System.currentTimeMillis();
					GameState.lastTimeMs = GameState.startTimeMs;
					GameState.frameDelta = 0;
				}
			} finally {
				stateLock.unlock();
			}
		}

		/**
		 * Callers must hold drawLock. When all 100 slots are used the event is silently dropped
		 * and the caller still returns true.
		 */
		private void queueEvent(int type, int code, int modifiers, int extra) {
			if (inputCount > inputEvents.length - 1)
				return;

			inputEvents[inputCount].type = type;
			inputEvents[inputCount].code = code;
			inputEvents[inputCount].modifiers = modifiers;
			inputEvents[inputCount].extra = extra;

			inputCount++;
		}

		/**
		 * Records the release and queues a type-1 event; returns false, letting Android handle the
		 * key, while input is blocked or the code is outside 0 to 128.
		 */
		public boolean queueKeyUp(int keyCode, KeyEvent event)
		{
			if ( pauseTimer > 0 )
				return false;

			if ( keyCode < 0 || keyCode > 128 )
				return false;

			drawLock.lock();
			try {

				keysDown[keyCode] = false;

				// Bitmask: 1 Alt, 2 Shift, 4 Sym.
				int modifiers = 0;
				if ( event.isAltPressed() )
					modifiers |= 1;

				if ( event.isShiftPressed() )
					modifiers |= 2;

				if ( event.isSymPressed() )
					modifiers |= 4;

				queueEvent( 1, keyCode, modifiers, 0 );
			} finally {
				drawLock.unlock();
			}

			return true;
		}

		public Rect bounds = new Rect( 0, 0, 0, 0 );

		/**
		 * bounds keeps the real surface size, while the buffer is the logical size times
		 * graphicsQuality; for example 320 by 480 at quality 2 gives a 640 by 960 RGB_565 bitmap.
		 */
		public void setSurfaceSize(int width, int height) {
			new Rect( 0, 0, screenWidth * GameState.graphicsQuality, screenHeight * GameState.graphicsQuality );
			bounds.set( 0, 0, width, height );

			buffer = Bitmap.createBitmap( screenWidth * GameState.graphicsQuality, screenHeight * GameState.graphicsQuality, Bitmap.Config.RGB_565 );

			new Canvas(buffer);

			bufferPaint = new Paint();

			bufferPaint.setFilterBitmap(true);
		}

		/**
		 * Per-frame work: idles 100 ms when the surface is missing, focus is lost or the loop is
		 * inactive; draws the pause image when paused; otherwise moves input to the pending array,
		 * dispatches it, updates the game and sleeps to honour the FPS cap.
		 */
		@Override
		public void onFrameReady() {
			if ( !GameState.engineRunning )
				return;

			if ( !initialized )
				initGame();

			int sleep = -1;

			// The cap becomes a minimum frame time; for example fpsCap 30 gives 33 ms.
			if ( GameState.fpsCap > 0 )
				sleep = (int)(1000.0f / GameState.fpsCap);

			if ( !surfaceReady || !active ) {
				try {
					Thread.sleep( 100 );
				} catch (InterruptedException ex) {
				}
			} else {
				// Counted only on running frames, so input stays blocked while the loop idles.
				if (pauseTimer > 0) {
					pauseTimer -= GameState.frameDelta;
					if (pauseTimer < 0)
						pauseTimer = 0;
				}

				if (state == 5) {
					pauseImage.setPosition((screenWidth - pauseImage.getWidth()) / 2, (screenHeight - pauseImage.getHeight()) / 2);
					pauseImage.render();
				} else {
					drawLock.lock();
					try {
						// Only the copy is done under the lock; input threads can queue again
						// while the copied events are dispatched below.
						if (inputCount > 0) {
							compactPendingEvents();
							resetInputCount();
						}
					} finally {
						drawLock.unlock();
					}

					// Commands produced by this frame's events are flushed once, after all of them
					// are dispatched.
					if (pendingCount != 0) {
						InputEvent events[] = pendingEvents;

						for (int k = 0; k < pendingCount; k++) {
							if (events[k].type != 0) {
								GameState.screenManager.dispatchTouch(events[k]);
							}
						}

						resetPendingCount();
						GameState.screenManager.flushCommands();
					}
					syncGameState();
					if (sleep != -1) {
						if (System.currentTimeMillis() - GameState.lastTimeMs < sleep) {
							// wait out the rest of the frame time
							long sleepVal = sleep - (System.currentTimeMillis() - GameState.lastTimeMs);
							if (sleepVal < 0)
								sleepVal = 0;
							try {
								Thread.sleep(sleepVal);
							} catch (InterruptedException ex) {
							}
						}
					}
				}
			}
		}

		/**
		 * Maps the Android action to an event type and converts the point to game coordinates by
		 * removing the scroll offset and dividing by the touch scale. Any other action queues a
		 * type-0 event, which takes a slot but is skipped at dispatch.
		 */
		public boolean queueTouch(MotionEvent event) {
			if (pauseTimer > 0)
				return false;

			drawLock.lock();
			try {
				int code = event.getAction();
				int type = 0;

				switch (code) {
					case android.view.MotionEvent.ACTION_DOWN:
						type = 4;
						break;
					case android.view.MotionEvent.ACTION_MOVE:
						type = 3;
						break;
					case android.view.MotionEvent.ACTION_UP:
						type = 5;
						break;
					case android.view.MotionEvent.ACTION_CANCEL:
						type = 6;
						break;
				}

				queueEvent(type, (int)((event.getX()-GameState.scrollX)/GameState.touchX), (int)((event.getY()-GameState.scrollY)/GameState.touchY), 0);
			} finally {
				drawLock.unlock();
			}

			return true;
		}

		/**
		 * Same checks and modifier bits as queueKeyUp, but marks the key down and queues type 2.
		 */
		public boolean queueKeyDown(int keyCode, KeyEvent event)
		{
			if ( pauseTimer > 0 )
				return false;

			if ( keyCode < 0 || keyCode > 128 )
				return false;

			drawLock.lock();
			try {

				keysDown[keyCode] = true;

				int modifiers = 0;
				if ( event.isAltPressed() )
					modifiers |= 1;

				if ( event.isShiftPressed() )
					modifiers |= 2;

				if ( event.isSymPressed() )
					modifiers |= 4;

				queueEvent( 2, keyCode, modifiers, 0 );
			} finally {
				drawLock.unlock();
			}

			return true;
		}

		/**
		 * Stores the text only when given, so lastText keeps the previous answer after a null;
		 * extra tells the game whether text came with this event.
		 */
		public void queueText(int mode, String text)
		{
			drawLock.lock();
			try {
				if ( text != null ) {
					lastText = text;
					queueEvent( 7, mode, 0, 1 );
				}
				else
					queueEvent( 7, mode, 0, 0 );
			} finally {
				drawLock.unlock();
			}
		}

		public Bitmap buffer = null;
		private Paint paint;
		public Paint bufferPaint = null;

		/**
		 * Selects projection 0 and draws the current screens; without a screen manager it returns
		 * before counting the frame, so such frames do not lower the FPS figure.
		 */
		public void drawFrame( Canvas canvas )
		{
			ViewProjector.select(0);

			if ( GameState.screenManager != null )
				GameState.screenManager.draw( canvas );
			else
				return;

			frameCount++;

			if ( GameState.hasSaveFile ) {
				updateStatsText();
			}
		}

		/**
		 * Computes frameDelta as a blend of the previous delta and the seconds since the last
		 * frame start, weighted by frameSmoothing; for example smoothing 0.5, previous 0.016 and
		 * 0.020 elapsed give 0.018.
		 */
		@Override
		public void onFrameStart() {
			if ( !GameState.engineRunning )
				return;

			GameState.lastTimeMs = System.currentTimeMillis();

			GameState.frameDelta = GameState.frameDelta * GameState.frameSmoothing + ((GameState.lastTimeMs - GameState.startTimeMs) / 1000.0f) * (1.0f - GameState.frameSmoothing);
			if (GameState.frameDelta < 0.0f)
				GameState.frameDelta = 0.0f;
			// The clamp keeps a long stall, such as a resume after the app was hidden, from
			// advancing the game by more than 0.1 seconds at once.
			if (GameState.frameDelta > 0.1f)		// cap frameDelta to 0.1 seconds
				GameState.frameDelta = 0.1f;

			GameState.startTimeMs = GameState.lastTimeMs;
		}


		/**
		 * Static because the font is static; layout happens once per stats rebuild, while drawing
		 * happens every frame in updateStatsText.
		 */
		public static void drawText( char str[], int len ) {
			font.layoutText( str, len, true );
		}
	}

	// Sets up the surface and the game loop; frames are processed only after activateLoop().
	public GameView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		surfaceHolder = getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		surfaceHolder.addCallback(this);
		GameState.engineRunning = true;

		gameLoop = new GameLoop( surfaceHolder, GameState.gameActivity );

		// Until activateLoop sets this, onFrameReady only sleeps after the first-frame
		// initialisation.
		gameLoop.active = false;
	}

	/**
	 * With one pointer only down, up and move reach queueTouch; cancel and other actions are
	 * ignored and the method returns false. Two-pointer events return false.
	 */
	private boolean handleTouch( MotionEvent event ) {
		int pointerCount = event.getPointerCount();
		int index = event.getActionIndex();

		int id = event.getPointerId(index);
		float x = event.getX(index);
		float y = event.getY(index);

		boolean handled = false;

		switch (pointerCount) {
		case 1: {
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				action = 1;
				break;

			case MotionEvent.ACTION_UP:
				action = 2;
				break;

			case MotionEvent.ACTION_MOVE:
				action = 3;
				break;
			default:
				action = 0;
				break;
			}

			if ( action != 0 )
				handled = gameLoop.queueTouch(event);
			break;
		}
		case 2: {
			if ( !multiTouchEnabled )
				break;

			// two-pointer input is read but not handled
			int action = event.getActionMasked();

			int id0 = event.getPointerId(0);
			float x0 = event.getX(0);
			float y0 = event.getY(0);

			int id1 = event.getPointerId(1);
			float x1 = event.getX(1);
			float y1 = event.getY(1);

			if (action == MotionEvent.ACTION_POINTER_UP) {
				int loadCounter = GameState.screenDpi;
			}
			break;
		}
		}

		return handled;
	}

	/**
	 * The renderer is set after the base class starts the thread, so frame callbacks reach this
	 * loop.
	 */
	@Override
	public void startRenderThread()
	{
		super.startRenderThread();
		setRenderer( gameLoop );
	}

	public GameLoop registerCallbacks()
	{
		return gameLoop;
	}
	/**
	 * Called once the owner is ready for the loop to process frames.
	 */
	public void activateLoop() { gameLoop.active = true; }

	/**
	 * Does nothing if the render thread was never started.
	 */
	public void stopRenderThread()
	{
		if ( getRenderThread() == null )
			return;
		getRenderThread().requestStop();
	}

	// event bridge/s
	///////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A short sleep on each key press throttles how fast repeated key events reach the loop.
		try {
			Thread.sleep( 10 );
		} catch (InterruptedException ex) {
			GameState.logException(ex);
		}

		if ( firstKeyPending ) {
			firstKeyPending = false;

			if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
				GameState.closing = true;
		}

		// Menu, call and volume keys return false so the system handles them; Back is consumed
		// here and acted on in onKeyUp.
		if ( keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_CALL )
			return false;

		if ( keyCode == KeyEvent.KEYCODE_BACK )
			return true;

		if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP )
			return false;

		if ( gameLoop == null )
			return false;

		// Key presses are refused while the loop is paused; the Back release in onKeyUp is what
		// resumes it.
		if ( gameLoop != null && gameLoop.isPaused() )
			return false;

		return gameLoop.queueKeyDown(keyCode, event);
	}

	// event bridge/s
	///////////////////////////////////////////////////
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Key releases are throttled with a longer sleep than key presses.
		try {
			Thread.sleep( 50 );
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}

		if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
			GameState.closing = false;

		if ( keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_CALL )
			return false;

		if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP )
			return false;

		if (gameLoop == null)
			return false;

		// Back resumes a paused game, dismisses a pending upgrade banner, asks to quit on the menu
		// level, or offers menu, save-and-exit and cancel elsewhere; with a dialog open or after
		// victory it only clears the dialog flag.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if (!GameState.isGameOver && !GameState.isVictory && gameLoop != null && gameLoop.isPaused())
			{
				GameState.resumeGame();
				if (GameState.uiScreen != null)
					GameState.uiScreen.resume();
				return true;
			} else if (!GameState.isGameOver && !GameState.isVictory && gameLoop != null && !gameLoop.isPaused()) {

				if (GameState.gameActivity == null)
					return true;

				// On the "cardinal" level a pending banner is cleared and the menu is loaded; on
				// "map" it is only cleared.
				if (GameState.pendingSave.isPending() && GameState.screenManager.getCurrentLevelName().equals("cardinal")) {
					GameState.pendingSave.clear();

					GameState.screenManager.loadLevelAsync("menu");

					return true;
				}

				if (GameState.pendingSave.isPending() && GameState.screenManager.getCurrentLevelName().equals("map")) {
					GameState.pendingSave.clear();
					return true;
				}

				// The quit dialog pauses the loop first and sets the dialog flag, mirroring the
				// handler's dialogs.
				if (GameState.screenManager.getCurrentLevelName().equals("menu")) {
					if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
						GameState.gameEngine.registerCallbacks().pause();

					AlertDialog.Builder builder = new AlertDialog.Builder(GameState.gameActivity);
					builder.setIcon(R.drawable.saveandexit);
					builder.setTitle(LocaleStrings.getString("devilry.huntress"));
					builder.setMessage(LocaleStrings.getString("quit.application"));

					builder.setCancelable(false);

					builder.setPositiveButton(LocaleStrings.getString("yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GameState.saveData.getSaveData().userExit = true;
							GameState.pauseGame();
							GameState.saveData.saveOnExit();

							GameState.isGameOver = false;
							GameState.exitGame();
						}
					});

					builder.setNegativeButton(LocaleStrings.getString("no"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
								GameState.gameEngine.registerCallbacks().resume();

							GameState.isGameOver = false;
						}
					});

					GameState.isGameOver = true;
					builder.show();
				} else {
					// The three-button dialog appears only when a menu level exists and the
					// current level is neither loading nor unnamed; otherwise Back does nothing
					// here.
					if (GameState.screenManager.getLevel("menu") != null && !GameState.screenManager.getCurrentLevelName().equals("loading") && GameState.screenManager.getCurrentLevelName().length() != 0) {
						if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
							GameState.gameEngine.registerCallbacks().pause();

						AlertDialog.Builder builder = new AlertDialog.Builder(GameState.gameActivity);
						builder.setIcon(R.drawable.saveandexit);
						builder.setTitle(LocaleStrings.getString("devilry.huntress"));
						builder.setCancelable(false);

						builder.setMessage(" ");

						builder.setPositiveButton(LocaleStrings.getString("return.to.menu"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
									GameState.gameEngine.registerCallbacks().resume();

								GameState.isGameOver = false;
								GameState.saveData.getSaveData().userExit = true;
								GameState.saveData.saveOnExit();

								GameState.uiScreen.stopLoops();

								if (GameState.screenManager != null && GameState.screenManager.getLevel("menu") != null) {
									// The navigator is stopped before switching to the menu only
									// when leaving the "final" level.
									if (GameState.screenManager.getCurrentLevelName().equals("final"))
										GameState.navigator.stop();

									MenuLevel menuLevel = (MenuLevel) GameState.screenManager.getLevel("menu");
									if (menuLevel != null) {
										menuLevel.goToMainPage();
										GameState.navigator.switchTo("menu");
									}
								}
							}
						});

						builder.setNeutralButton(LocaleStrings.getString("save.and.exit"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GameState.isGameOver = false;

								if (GameState.saveData == null)
									return;

								// Save and exit records userExit as false, unlike return-to-menu
								// and the quit dialog, which set it true before saving.
								GameState.saveData.getSaveData().userExit = false;
								GameState.pauseGame();
								GameState.saveData.saveOnExit();
								GameState.exitGame();
							}
						});

						builder.setNegativeButton(LocaleStrings.getString("cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (GameState.gameEngine != null && GameState.gameEngine.registerCallbacks() != null)
									GameState.gameEngine.registerCallbacks().resume();

								GameState.isGameOver = false;
							}
						});

						GameState.isGameOver = true;
						builder.show();
					}
				}
				return true;
			}

			// Reached with a dialog open or after victory; clears the dialog flag and consumes
			// Back.
			GameState.isGameOver = false;
			return true;
		}

		if (gameLoop == null)
			return false;

		return gameLoop.queueKeyUp(keyCode, event);

	}

	///////////////////////////////////////////////////
	@Override
	public boolean onTouchEvent( MotionEvent event ) {

		// Sleeping GameState.touchSleepMs on the UI thread throttles how often touch events reach
		// the loop.
		try {
			Thread.sleep( GameState.touchSleepMs );
		} catch (InterruptedException ex) {
			GameState.logException(ex);
		}

		GameLoop loop = gameLoop;
		// Touches are refused while loading, after victory, with a dialog open or while paused.
		if ( loop == null || GameState.isLoading || GameState.isVictory || GameState.isGameOver || (loop != null && loop.isPaused()) )
			return false;

		return handleTouch( event );
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );

		// Losing window focus makes onFrameReady idle until focus returns.
		if ( gameLoop != null ) {
			if ( !hasFocus )
				gameLoop.surfaceReady = false;
			else
				gameLoop.surfaceReady = true;
		}

	}

	@Override
	public void surfaceCreated( SurfaceHolder holder ) {
		// The first surface starts the render thread; if that throws, the error is logged and
		// surfaceReady stays false, so the next surfaceCreated tries again.
		if ( gameLoop != null && !surfaceReady ) {
			gameLoop.surfaceReady = true;

			try {
				startRenderThread();
				surfaceReady = true;
				super.surfaceCreated( holder );
			} catch ( Exception ex ) {
				GameState.logException(ex);
				return;
			}
		} else if ( gameLoop != null ) {
			// a surface made again: the render thread runs on, only the flags come back
			gameLoop.surfaceReady = true;
			super.surfaceCreated( holder );
		}
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) {
		// stop frame processing until the surface is back
		if ( gameLoop != null ) {
			gameLoop.surfaceReady = false;
		}
		super.surfaceDestroyed( holder );
	}
}
