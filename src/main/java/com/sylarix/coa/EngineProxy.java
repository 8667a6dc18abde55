/*
 * Java side of a native engine loaded from the "coa" library. It implements the GL view's Renderer
 * callbacks by passing them to static native methods, and it offers static helpers that reach
 * GameActivity. The engine starts in sizeChanged: on a landscape size it resizes, uploads GPU
 * resources, resumes and initializes native state with the paths given to setParams. setParams
 * must therefore run before the surface reports a size. Several helpers turn an integer action
 * into an empty message on the Handler stored by setParams, so GameActivity's handler does the UI
 * work. Instance methods that enter native code are synchronized on the single instance.
 */
package com.sylarix.coa;

import android.content.Context;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;

import com.sylarix.lcoa.GameGLSurfaceView;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;

public class EngineProxy implements GameGLSurfaceView.Renderer {
	static {
		// Runs when the class initializes, so the library is loaded before any native method is
		// called.
		System.loadLibrary("coa");
	}
	/**
	 * Set only by setParams. Every helper that sends a message dereferences it, so setParams has
	 * to come first.
	 */
	static Handler aHandler;
	
	/**
	 * Created on the first getInstance call. isPvrtcSupported and isDxtSupported read it directly,
	 * so getInstance must have run before them.
	 */
	private static EngineProxy instance = null;
	String mainFilePath;
	String patchFilePath;
	String docPath;
	private boolean supportsPvrtc = false;
	private boolean supportsDxt = false;
	/**
	 * Set to true after the first accepted size change, whether or not nativeInit succeeded.
	 */
	static boolean isStarted = false;
	
	public int[] getConfigSpec() {
		// A list holding only EGL_NONE requests no attributes.
		return new int[] { EGL10.EGL_NONE };
	}

	@Override
	public void surfaceCreated() {		
	}
	
	@Override
	public void shutdown() {
		Utils.log("EngineProxy shutdown");
	}
	
	@Override
	public void sizeChanged(int w, int h) {		
		Utils.log("EngineProxy sizeChanged");
		// Only nonzero landscape sizes start the engine: 800x480 goes ahead, while 480x800 or 0x0
		// is ignored. Each accepted call runs the whole sequence again, nativeInit included.
		if (w>0 && h>0 && w>h){
			    Utils.log("resize");
				nativeResize(w, h);
				Utils.log("uploadgpu");
				nativeUploadGPUResources();
				Utils.log("nativeresume");
				nativeResume();
				Utils.log("nativeinit");
				// The MPG XML load task is posted to GameActivity only when nativeInit reports
				// success and the activity says it is online.
				if (nativeInit(mainFilePath, patchFilePath, docPath)){
					if (GameActivity.getInstance().isOnline())
					GameActivity.getInstance().PostTask( new Runnable() {
	                    @Override
	                    public void run() {
	                   	 Utils.log("loadxml");
	    				new GameActivity.LoadMpgXmlTask().execute();
	                    }
	                } );
				}
				isStarted = true;
		}
	}
	
	private static native boolean nativeInit(String mainFilePath, String patchFilePath, String docPath);
	private static native void nativeResize( int width, int height );
    private static native void nativeRender();
    private static native void nativeDestroy();
    private static native void nativeUploadGPUResources();
    private static native void nativeUnloadGPUResources();
    private static native void nativeResume();
    private static native void nativePause();
    private static native void nativeTouchStart( int x, int y );
    private static native void nativeTouch( int x, int y );
    private static native void nativeTouchEnd( int x, int y );
    private static native void nativeMpgXmlLoaded(String xml);
    private static native void nativeBackPressed();
    private static native void nativeMailSplashSent();
    private static native void nativeMpgPageOpened();

    static native void buyFullVersionCallback(boolean ok);

	@Override
	public void drawFrame() {
		nativeRender();
	}
	
	public void setParams(String mainFilePath, String patchFilePath, String docPath, Handler handler) {
		this.mainFilePath = mainFilePath;
		this.patchFilePath = patchFilePath;
		this.docPath = docPath;
		aHandler=handler;
	}
	
	public static EngineProxy getInstance() {
		if (instance == null) instance = new EngineProxy();
		return instance;		
	}

	public static int isPvrtcSupported() {
		return instance.supportsPvrtc ? 1:0;
	}
	public static int isDxtSupported() {
		return instance.supportsDxt ? 1:0;
	}
	public static void mailSplashSent() {
		nativeMailSplashSent();
	}
	
	
	/**
	 * Both flags are set under the instance lock. The static readers return them as 1 or 0.
	 */
	public synchronized void setSupportInfo(boolean pvrtc, boolean dxt) {
		this.supportsDxt = dxt;
		this.supportsPvrtc = pvrtc;	
	}
	
	public synchronized void pause() {
		Utils.log("EngineProxy pause");
		nativePause();
	}
	
	public synchronized void resume() {
		Utils.log("EngineProxy Surface resume");
		nativeResume();
	}
	
	public synchronized void destroy() {
		Utils.log("EngineProxy destroy");
		nativeDestroy();
	}
	
	public synchronized void mpgXmlLoaded(String string) {
		nativeMpgXmlLoaded(string);
	}
	public synchronized void onSuccessfullMpgPageOpened() {
		nativeMpgPageOpened();
	}
	public synchronized void backPressed() {
		nativeBackPressed();
	}
	/**
	 * Unloads GPU resources only. The next accepted sizeChanged uploads them again.
	 */
	public synchronized void Stop() {
		nativeUnloadGPUResources();
	}	
	public synchronized void touchStart(int x, int y) {
		nativeTouchStart(x, y);
	}
	public synchronized void touch(int x, int y) {
		nativeTouch( x, y );
	}
	public synchronized void touchEnd( int x, int y ) {
		nativeTouchEnd( x, y );
	}
	
	public synchronized void doYield() {		
	}
	// Helper Functions
	
	public static void swapBuffers() {
		GameActivity.getInstance().getView().swapBuffers();
	}
	
	public static String getLocaleName() {
		return Locale.getDefault().toString();
	}
	
	public static String getLocaleLang() {
		return Locale.getDefault().getLanguage();
	}

    public static native String getString(String name);
    public static native void setPlayerName(String name);

    /**
     * 0 opens Twitter, 1 Facebook and 2 the rate page. Any other value sends no message.
     */
    public static void openBrowser(int browser) {
        switch (browser) {
            case 0: {
                aHandler.sendEmptyMessage(GameActivity.MSG_BROWSER_TWITTER);
            } break;
            case 1: {
            	aHandler.sendEmptyMessage(GameActivity.MSG_BROWSER_FACEBOOK);
            } break;
            case 2: {
            	aHandler.sendEmptyMessage(GameActivity.MSG_BROWSER_RATETHISGAME);
            } break;
        }

    }
	
	public static int checkRateGame() {
        // The rate time from GameActivity is cast to int.
        return  (int) GameActivity.ratetime;
    }
    public static void rateGameButtonPress(int action) {
        // 1 means don't ask again, 2 means later and 3 means rate now. Other values are ignored.
        switch (action) {
            case 1: {
                aHandler.sendEmptyMessage(GameActivity.MSG_RATE_DONTASK);
            } break;
            case 2: {
            	aHandler.sendEmptyMessage(GameActivity.MSG_RATE_LATER);
            } break;
            case 3: {
            	aHandler.sendEmptyMessage(GameActivity.MSG_RATE_RATE);
            } break;
        }

    }

    public static void flurry(int action) {
        // 1, 2 and 3 map to the nag, extras and extras-cancel messages. Other values send nothing.
        switch (action) {
            case 1: {
                aHandler.sendEmptyMessage(GameActivity.MSG_FLURRY_NAG);
            } break;
            case 2: {
            	aHandler.sendEmptyMessage(GameActivity.MSG_FLURRY_EXTRAS);
            } break;
            case 3: {
            	aHandler.sendEmptyMessage(GameActivity.MSG_FLURRY_EXTRAS_CANCEL);
            } break;
        }

    }
    public static void keepScreenWake(int on) {
        // 0 lets the screen turn off, 1 keeps it on. Other values are ignored.
        switch (on) {
            case 0: {
                aHandler.sendEmptyMessage(GameActivity.MSG_KEEP_SCREEN_OFF);
            } break;
            case 1: {
            	aHandler.sendEmptyMessage(GameActivity.MSG_KEEP_SCREEN_ON);
            } break;
        }

    }
    public static void switchVisibilityProgressbar(boolean on) {
        if(on ){aHandler.sendEmptyMessage(GameActivity.MSG_SWITCH_WAIT_ON);

        }else {aHandler.sendEmptyMessage(GameActivity.MSG_SWITCH_WAIT_OFF);
        }

    }

    public static void sendMail(int action) {
        // Action 1 sends the bare message code 4, not a named constant. Values outside 0 to 3 send
        // nothing.
        switch (action) {
            case 0: {
                aHandler.sendEmptyMessage(GameActivity.MSG_MAIL_NEWS);
            } break;
            case 1: {
                aHandler.sendEmptyMessage(4);
            } break;
            case 2: {
            	aHandler.sendEmptyMessage(GameActivity.MSG_MAIL_FRIEND);
            } break;
            case 3: {
            	aHandler.sendEmptyMessage(GameActivity.MSG_MAIL_GETMORE);
            } break;
        }
    }
	

	public static void buyFullVersion() {
			aHandler.sendEmptyMessage(GameActivity.MSG_BUY_FULLVERSION);
	}
	
	public static boolean isFullVersion() {
		// Reads the "full" preference, which is false when it is absent. GetjarReceiver sets it to
		// true after a purchase succeeds.
		return GameActivity.getInstance().prefs.getBoolean("full", false);
	}
	
	public static void finishActivity() {
		aHandler.sendEmptyMessage(GameActivity.MSG_FINISH);
	}
	public static void showKeyboard() {
		aHandler.sendEmptyMessage(GameActivity.MSG_PLAYERNAME);
	}

    public static void hideKeyboard() {
    	Utils.log("hideKeyboard");
        // Unlike showKeyboard, this does not go through the handler: it hides the soft keyboard
        // directly on the calling thread, using the view's window token.
        InputMethodManager imm = (InputMethodManager) GameActivity.getInstance().view
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(GameActivity.getInstance().view
                        .getWindowToken(), 0);
    }
	
}
