package app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.settings.AppConfig;

public class InputUtils {

	

    /**
     * Returns null unless AppConfig allows it, so callers must handle a null result even when the
     * intent carries clip data.
     */
    public static ClipData getClipData( Intent recordIntent ){
	 	 ClipData clipData = null;
	 	 if ( AppConfig.isNotificationsSupported() ) {
	 		 clipData = recordIntent.getClipData();
	     }
		 return clipData;
	}
	
	
	
	/**
     * Hide the soft input method keyboard.
     * @param context
     * @param editText
     */
    public static void hideKeyboard (Context context, EditText editText)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    
    
    /**
     * Hide keyboard on soft input. If there is a soft input keyboard, then this method
     * will hide the keyboard. If the keyboard is not available, no operation is performed.
     */
    public static boolean hideKeyboardFromActivity ( Activity activity ){
        // Without a focused view that has a window token there is no window to hide input from;
        // the return value tells whether a hide was requested.
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null && focusedView.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            
            return true;
        }else{
            return false;
        }
        
    }
    
    
    public static void showKeyboard(Context context, EditText editText, ResultReceiver receiver)
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline; the
        // receiver, if given, receives the outcome.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT, receiver);
    }
    
    /**
     * Takes the manager from the caller instead of looking it up; context is not used.
     */
    public static void hideKeyboard (Context context,InputMethodManager imm, EditText editText)
    {
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    
    
    /**
     * 
     * Used to show soft keyboard with a cached InputMethodManager.
     * @param context
     * @param imm A cached InputMethodManager. 
     * @param editText
     * @param receiver An optional ResultReceiver.
     */
    public static void showKeyboard(Context context, InputMethodManager imm, EditText editText, ResultReceiver receiver){
    	// Context is not used here; the passed-in manager does the work.
    	imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT, receiver);
    }
    
    /**
     * The int is a string resource id, not text; the toast shows for the short duration.
     */
    public static void showToast(Context ctx, int stringYouWantToShow){
    	int duration = Toast.LENGTH_SHORT;
    	Toast toast = Toast.makeText(ctx, stringYouWantToShow, duration);
    	toast.show();
    }
}
