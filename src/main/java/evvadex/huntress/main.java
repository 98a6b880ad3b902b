/*
 * Runs the game as a full-screen Android activity. onCreate reads device identifiers and screen
 * metrics, installs a crash handler, loads saved settings and strings, fills the static Game
 * services, and starts the loader thread and render loop. Every lifecycle callback works on that
 * shared static state in Game and tells the video ad manager first. applyScreenLayout fits the
 * GameView inside the real display with two black bars. Storage permission is requested at startup
 * with code 200, which onRequestPermissionsResult handles.
 */
package evvadex.huntress;

import evvadex.engine.ByteUtil;
import evvadex.engine.GameView;
import evvadex.engine.InputHandler;
import evvadex.engine.LevelManager;
import evvadex.engine.ResourceLoader;
import evvadex.engine.SoundPoolPlayer;
import evvadex.engine.VideoAdManager;
import evvadex.huntress_lite.R;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class main extends Activity {	

	// Handler created when the class loads; message 11 shows the loading dialog
	public static Handler loadingHandler;
	static {
		loadingHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				int what = message.what;
				// Codes above 64 go to Game.processCommand, and code 11 is below that range, so
				// the two checks never both fire for one message.
				if ( what > 64 ) {
					Game.processCommand( what );
				}
				if ( message.what == 11 ) {
					Game.hideProgressDialog();
					// Any dialog still showing is hidden first. The new one is created
					// non-cancelable, so it stays until code hides it.
					Game.progressDialog = ProgressDialog.show( Game.gameActivity, "", StringDecoder.decode( 23 ), false, false );
				}
			}
		};
	}

	@TargetApi( Build.VERSION_CODES.M )
	private void requestStoragePermission(boolean showDialog) {
		final String[] permissions = { 
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE };
		// With showDialog true the request is sent even when both permissions are already granted.
		// Code 200 is the value onRequestPermissionsResult switches on.
		if (!hasStoragePermission() || showDialog) {
			requestPermissions( permissions, 200 );
		}
	}
	
	@TargetApi( Build.VERSION_CODES.M )
	private boolean hasStoragePermission() {		
		// Both read and write must be granted, and either one alone gives false.
		return checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) == 
        		PackageManager.PERMISSION_GRANTED && checkSelfPermission( 
        		Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean checkStorageAccess() {
		// LOLLIPOP_MR1 is API 22, so runtime checks start at API 23. Older versions grant storage
		// at install, so this returns true.
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
			return hasStoragePermission();
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ( menu == null ) {
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves every menu item to default handling.
		return false;
	}
	
	
	public void readScreenMetrics() {
		DisplayMetrics  metrics = new DisplayMetrics();		
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // The texture scale is chosen from the display width in pixels. A first launch later in
	    // onCreate overrides it with 2.
	    Game.pickedTextureScale = Game.pickTextureScale(metrics.widthPixels);
	    Game.screenDpi = metrics.densityDpi;
	}

	protected boolean needsRuntimePermissions() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}


	@Override
	public void onBackPressed() {	
		VideoAdManager admanager = VideoAdManager.getInstance();
		// While an ad is ready, the back key is swallowed and the activity stays open.
		if ( admanager.hasReadyAd() ) {
			return;
		}
		super.onBackPressed();
	}
		
	/* CALLED WHEN THE ACTIVITY FIRST STARTS */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		// The no-title feature has to be requested before a content view is set, which happens
		// later in applyScreenLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		readScreenMetrics();
		Game.attachActivity( this );		
		// The lifecycle calls reach the ad manager even when onCreate stops early.
		VideoAdManager.initialize( this );
		Game.deviceImei = ByteUtil.readImei(this);
		Game.androidId = ByteUtil.readAndroidId( this );
		
		// In this case an error dialog replaces the rest of startup. Strings are loaded only for
		// the dialog, onCreate returns without creating the Game services, and OK finishes the
		// activity.
		if ( Game.paused && Game.deviceImei.equals( "0000000000000000" ) ) {
			Strings.loadStrings( Strings.detectLanguage(), this );
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon);
			builder.setTitle( Strings.getString("devilry.huntress"));
			builder.setMessage(Strings.getString("the.device.has.returned.empty.imei.try.to.restart.your.phone"));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					main.this.finish();
				}
			});
			builder.show(); 
			return;
		}
		// Outside that case the same value is replaced by another fixed string, so later code sees
		// the replacement.
		if ( Game.deviceImei.equals( "0000000000000000" ) ) {
			Game.deviceImei = "666666666666666"; 			
		}
		try{
			ByteUtil.initialize();
			// The previous handler is kept so that crashes still reach it after the game's own
			// logging.
			// Kept here too: a second onCreate in the same process finds this handler as the default.
			final Thread.UncaughtExceptionHandler previous = Game.defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				  
		        @Override
		        public void uncaughtException(Thread thread, Throwable e) {
		        	// Logging is wrapped so that a failure in it still lets the crash reach the
		        	// previous handler, or Game.shutdown when there was none.
		        	try {
		        	Game.logException(e);
		        	final String message = ByteUtil.stackTraceToString(e); 
		    	    // The remote send runs on its own thread and is not waited for, so the
		    	    // crashing thread moves straight on to the previous handler.
		    	    Thread thread1 = new Thread(new Runnable() {
		    	        public void run() {
		    	            try {
		    	        		ByteUtil.logRemote(
		    	        				"Handler was not installed:\n" +  
		    	        	    		message
		    	        	    		);
		    	            }
		    	            catch(Exception e) {
		    	            	e.printStackTrace();
		    	            }
		    	        }
		    	    });
		    	    thread1.start();
		        	}
		        	catch ( Throwable th ) {
		        	}
		        	if ( previous != null ) {
		        		previous.uncaughtException(thread, e);
		        	} else {
		        		Game.shutdown();
		        	}
		        }
		    });
		}
		catch ( Exception e ) {														
			final String message = ByteUtil.stackTraceToString(e);
			
			// A separate thread is used so onCreate does not wait for the send.
			Thread thread1 = new Thread(new Runnable() {
				public void run() {
					try {
						ByteUtil.logRemote(
								"Handler was not installed:\n" +  
								message
								);
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}

				}
			});
			thread1.start();
		}
		Game.setResourceLoader( ResourceLoader.getInstance() );		
		
		// The loader thread is only stored here. It is started further down, once the other
		// services exist.
		Game.setLoaderThread( new AuthWorkerThread() );		
		Game.setSaveData( new DataHolder() );
		
		// The result tells applyGraphicsFallback whether saved settings were found.
		boolean settingsLoaded = Game.saveData.loadMain();
		
		byte flags[] = ByteUtil.readStoredBytes( "__" +ByteUtil.getDeviceKey());
		
		// first launch on this device: store the marker and start with HD off
		if ( flags == null ) {
			// Later launches only test the read for null, so the content of these bytes is never
			// examined.
			byte[] data = new byte[4];
			
			data[0] = 1;
			data[1] = 1;
			data[2] = 1;
			data[3] = 1;
			
			ByteUtil.storeBytes( data, "__" +ByteUtil.getDeviceKey());
			
			Game.saveData.getSaveData().HDOn = false;
			// This overrides the scale set by readScreenMetrics.
			Game.pickedTextureScale = 2;
			
			Game.saveData.saveMain( );
		}
		
		Game.applyGraphicsFallback(settingsLoaded);
		
		// A language of zero or below counts as unset. The detected one is saved so later launches
		// keep it.
		if ( Game.saveData.getSaveData().Lang <= 0 ) {
			Game.saveData.getSaveData().Lang = Strings.detectLanguage();
			Game.saveData.saveMain();
		}
		
		Strings.loadStrings(Game.saveData.getSaveData().Lang, this);
		
		Game.setUiScreen( SoundPoolPlayer.create() );
		Game.setNavigator( new Navigator() );
		// A fresh DataHolder replaces the one used above, which is why loadMain runs again before
		// the engine is built.
		Game.setSaveData( new DataHolder() );
		Game.setTimerService( new InputHandler() );
		Game.setLevelManager( LevelManager.getInstance() );
		
		Game.loaderThread.start();
				
		Game.saveData.loadMain();		
		// The engine must exist before refreshLayout, because applyScreenLayout returns at once
		// while Game.gameEngine is null.
		Game.setGameEngine( new GameView( Game.gameActivity ) );
				
		Game.gameEngine.activateLoop();  		
	       
		refreshLayout();
		// the first storage request; a denial is asked once more (onRequestPermissionsResult)
		requestPermissionsIfNeeded();
	    
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		 VideoAdManager vadManager = VideoAdManager.getInstance();
		    vadManager.onDestroy(this);
		    
		// Shutdown runs in this order: sound loops, render thread, loader thread, then
		// Game.shutdown last.
		if ( Game.uiScreen != null ) {
			Game.uiScreen.stopLoops();
		}
		if ( Game.gameEngine != null ) {
			Game.gameEngine.stopRenderThread();
		}
		Game.stopLoaderThread();
		Game.shutdown();
	}

	@Override
	protected void onPause() {		
		super.onPause();
		
		VideoAdManager vadManager = VideoAdManager.getInstance();
	    vadManager.onPause(this);
	    
		if ( Game.uiScreen != null ) {
			Game.uiScreen.pause();
		}
		Game.pauseGame();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		VideoAdManager vadManager = VideoAdManager.getInstance();
	    vadManager.onResume(this);	    
		// Every resume, including the first one after onCreate, clears firstRun.
		Game.firstRun = false;
	    if ( Game.uiScreen != null ) {
			Game.uiScreen.resume();
		}
		
		Game.resumeGame();
		
	}
	
	@Override
	protected void onSaveInstanceState( Bundle b ) {
		Game.pauseGame();
		
		// Nothing is saved during a battle. Outside one, userExit is cleared before saveOnExit,
		// and the time taken is logged in milliseconds.
		if ( Game.saveData != null && !Game.inBattle ) {
			long startMs = System.currentTimeMillis();
			
			Game.saveData.getSaveData().userExit = false;
			
			Game.saveData.saveOnExit();
			
			long elapsedMs = System.currentTimeMillis() - startMs;
			
			Game.logInfo( "During save elapsed " + elapsedMs + "ms" );
		}
		super.onSaveInstanceState( b );
		
		// The game exits only when an exit was requested and soundOn is set; if either is false it
		// keeps running.
		if ( Game.exitRequested && Game.soundOn ) {
			
			Game.exitGame();			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		
		VideoAdManager vadManager = VideoAdManager.getInstance();
	    vadManager.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		VideoAdManager vadManager = VideoAdManager.getInstance();
	    vadManager.onStop(this);
	    
		// Only the sound screen is paused here; the game loop was already paused in onPause.
		if ( Game.uiScreen != null ) {
			Game.uiScreen.pause();
		}
	}
	
	public void requestPermissionsIfNeeded() {		
		if ( needsRuntimePermissions() ) {
			requestStoragePermission( false );
		}
	}

	public void applyScreenLayout() {		
		if ( Game.gameEngine == null ) return;
		
		DisplayMetrics  metrics = new DisplayMetrics();		
	    getWindowManager().getDefaultDisplay().getMetrics( metrics );
	    Game.screenWidth = GameView.screenWidth;
		Game.screenHeight = GameView.screenHeight;
	    
	    Game.screenWidthRaw = metrics.widthPixels;
		Game.screenHeightRaw = metrics.heightPixels;
		
		Game.unlockedScreen = true;
		// Game's screen size ends up as the raw display size in pixels, replacing the GameView
		// values assigned just above.
		Game.screenWidth =  Game.screenWidthRaw;
		Game.screenHeight =  Game.screenHeightRaw;
		
		// aspectR is the display's width over height, and aspectG is the GameView's. Whichever is
		// wider decides where the bars go.
		float aspectR = ( (float)Game.screenWidth / (float)Game.screenHeight );
		float aspectG = ( (float)GameView.screenWidth / (float)GameView.screenHeight );
		// letterbox the game view with black bars to keep its aspect ratio
		int   w, h;
		
		// A GameView wider than the display gets bars above and below. For example, an 800x400
		// GameView on a 1280x800 display has aspectG 2.0 against 1.6, so w is 1280, h is 1280 /
		// 2.0 = 640, and each bar is (800 - 640) / 2 = 80 high.
		if ( aspectG > aspectR ) {
			Game.stretch = new BlackCanvasView( Game.gameActivity, 1 );
			Game.stretch1 = new BlackCanvasView( Game.gameActivity, 2 );
			Game.layout = new LinearLayout( Game.gameActivity );
			w = Game.screenWidth;
			h = (int)(w / aspectG );
				Game.gameEngine.setMinimumHeight( h );
				Game.gameEngine.setMinimumWidth( w );
			Game.stretch.setMinSize( Game.screenWidth, ( Game.screenHeight - h) / 2 );
			Game.stretch1.setMinSize( Game.screenWidth, ( Game.screenHeight - h) / 2 );
			Game.layout.setOrientation( LinearLayout.VERTICAL );
			Game.layout.removeAllViews();
			Game.layout.addView( Game.stretch, Game.screenWidth, ( Game.screenHeight - h) / 2 );
			Game.layout.addView( Game.gameEngine, w, h );
			// The second bar gets one extra pixel to cover an odd remainder from the integer
			// halving. In the example above it is 81 high.
			Game.layout.addView( Game.stretch1, Game.screenWidth, ( Game.screenHeight - h) / 2 + 1 );
		} else {		
			Game.stretch = new BlackCanvasView( Game.gameActivity, 1 );
			Game.stretch1 = new BlackCanvasView( Game.gameActivity, 2 );
			Game.layout = new LinearLayout( Game.gameActivity );
			// Here the bars go left and right instead. Height fills the display and width is
			// aspectG times it: an 800x480 GameView on 1920x1080 gives w 1800 and bars 60 wide.
			h = Game.screenHeight;
			w = (int) (aspectG * h);
			Game.gameEngine.setMinimumHeight( h );
			Game.gameEngine.setMinimumWidth( w );
			Game.stretch.setMinSize( ( Game.screenWidth - w) / 2, Game.screenHeight );
			Game.stretch1.setMinSize( ( Game.screenWidth - w) / 2, Game.screenHeight );
			Game.layout.setOrientation( LinearLayout.HORIZONTAL );
			Game.layout.removeAllViews();
			Game.layout.addView( Game.stretch, ( Game.screenWidth - w) / 2, Game.screenHeight );
			Game.layout.addView( Game.gameEngine, w, h );
			Game.layout.addView( Game.stretch1, ( Game.screenWidth - w) / 2 + 1, Game.screenHeight );
		}
		
		Game.scrollX = 0.0f;
		Game.scrollY = 0.0f;
		
		// These factors scale GameView units to the size actually shown. In the 1280x800 example
		// both are 1280 / 800 = 640 / 400 = 1.6.
		Game.touchX = (float)w / (float)GameView.screenWidth;
		Game.touchY = (float)h / (float)GameView.screenHeight;
		Game.gameEngine.registerCallbacks().setSurfaceSize( w, h );
		
		setContentView( Game.layout, new ViewGroup.LayoutParams( Game.screenWidth, Game.screenHeight ) );
		Game.layout.requestFocus();
		
		Game.layout.invalidate();
		
		Game.stretch.invalidate();
		Game.stretch1.invalidate();
		
	}
	
	public void refreshLayout() {
		applyScreenLayout();
	}

	// Startup is not gated: once the check lets it go on, the game simply resumes.
	public void continueStartup() {
		Game.resumeGame();
	}

	public void releaseAssets() {
		// Unlike onPause and onDestroy, this does not check Game.uiScreen for null.
		Game.uiScreen.stopLoops();
	}

	// Stand-in for the sign-in client (not rebuilt): never connected, nothing pending.
	public boolean isConnected() {
		return false;
	}

	public boolean hasPendingActions() {
		return false;
	}

	public void connect() {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[ ] permissions, int[ ] grantResults) {
		Game.logInfo("onRequestPermissionsResult " + requestCode);
	    switch (requestCode) {
	        case 200: {
	        	// Inputs are reset only when the screen manager, activity, save data and engine
	        	// all exist, so a result that arrives earlier skips the reset.
	        	if ( Game.screenManager != null && Game.gameActivity != null && Game.saveData != null ) { 			
	        		if ( Game.gameEngine != null ) {
	        			Game.gameEngine.registerCallbacks().resetInputs();
	        		}
	        	}
	        	// The request counts as granted when at least two results came back and either of
	        	// the first two is granted. A shorter or empty array takes the denial branch.
	        	if ( (
	        			grantResults.length >= 2 && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ||
	        			grantResults[1] == PackageManager.PERMISSION_GRANTED 
	        			)
	        	) ) {
	        		// Above API 26 the player is told to restart and nothing is reloaded. On older
	        		// versions the thread sleeps one second before the reload below.
	        		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.O ) {
	        			ByteUtil.showMessage( Strings.getString("please.restart.the.game"), false );
	        			return;
	        		}
	        		else {
	        			
	        			ByteUtil.sleepMillis( 1000 );
	        			
	        		}
	        		
	        		if ( Game.screenManager != null && Game.gameActivity != null && Game.saveData != null && Game.gameEngine != null ) {	        		
		        		// The timer service runs the reload with 0.1f as its delay argument: it
		        		// rereads the main save data, then loads the menu level.
		        		Game.timerService.schedule( Game.screenManager, new Runnable() {						
							public void run() {
								Game.saveData.loadMain();
								Game.screenManager.loadLevelAsync("menu");
							}
						}, 0.1f);
	        		}
	        	} else {
	        		// ask again only once
	        		if ( !ByteUtil.hasFlag("reaskpermissions.mem") ) {
	        			// The flag is written before asking again, so a second denial finds it and
	        			// stops. The re-ask also needs the engine and timer service to exist.
	        			ByteUtil.writeFlag("reaskpermissions.mem", new byte[]{1}, 1);
	        			if ( Game.gameEngine != null && Game.timerService != null ) {
	        				requestPermissionsIfNeeded();
	        			}
	        		}
	            }
	            return;
	        }
	 }
	}
}
