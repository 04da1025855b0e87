/*
 * Runs the main screen of a virtual-pet app. Touchable item images drive a dog character through
 * the static DogState flags and DogMover.moveTo, with targets given in pixels relative to the
 * screen centre, and glViewService's views are hidden and shown around dialogs and lifecycle
 * changes. Food and tissue counts, the dog kind, the name, the sound switch and the use_puppy
 * switch are kept in default SharedPreferences, and rewarded video ads add food or tissue after a
 * buy button in the wallet dialog. Handler delays sequence feeding (five seconds per portion on a
 * twelve-hour hunger clock) and the toilet routine (sound at 1 s, release at 4 s, hunger check at
 * 5 s), coordinated by static flags such as isFeeding, isWcPending, isTouching and isInputLocked.
 * On start the activity asks in turn for overlay, usage-access and phone-state permissions, and
 * the overlay service starts only once overlay drawing and usage access are both granted and
 * use_puppy is on.
 */
package joon.pat_puppy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity 
{
	/**
	 * Vertical screen centre in pixels of the last view measured by getViewCenter or
	 * getWcPosition; statics outlive the activity, so onDestroy resets it to 0.
	 */
	public static int centerY = 0;
	/**
	 * Height of the ad container in pixels, written by heightLayoutListener after each non-empty
	 * layout and reset to 0 in onDestroy.
	 */
	public static int adContainerHeight = 0;
	/**
	 * Shared by the listeners and the delayed runnables: while true, the delayed food and toilet
	 * callbacks skip stopDogAction and leave the dog moving. Item presses set it, the feeding and
	 * toilet paths clear it, and onPause forces it to true.
	 */
	private static boolean isTouching = false;
	/**
	 * While true, a layout of the toilet image starts the toilet routine, and both
	 * checkHungerState and the automatic cushion move hold back; scheduleDogReturn clears it when
	 * that routine ends.
	 */
	public static boolean isWcPending = false;
	/**
	 * Centre-relative target of the cushion, refreshed on every non-empty layout of the cushion
	 * image and read by moveDogToCushion.
	 */
	public static int cushionX = 0;
	public static int cushionY = 0;
	/**
	 * Last toilet target computed by getWcPosition.
	 */
	public static int targetX = 0;
	public static int targetY = 0;
	/**
	 * True from the moment checkHungerState finds the dog hungry until an eating timer finishes or
	 * the dog is sent to the wallet. While it is set, hunger checks and the automatic cushion move
	 * are skipped.
	 */
	public static boolean isFeeding = false;
	
	/**
	 * Raised for the four seconds of the toilet routine. Item listeners and the back key ignore
	 * input while it is set; the toilet image checks isWalking instead.
	 */
	public static boolean isInputLocked = false;
	/**
	 * Request code sent with the overlay settings screen so onActivityResult can recognise that
	 * result.
	 */
	private static int overlayRequestCode = 1234;
	
	private Context appContext;
	/**
	 * Static so every listener instance reaches the same store; onCreate assigns it before any
	 * listener can fire.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	private AdView bannerAdView;
	/**
	 * Rebuilt by each loadBannerAd call.
	 */
	AdRequest adRequest;
	/**
	 * Fetched again and given a new listener on every onResume, so onPause and onDestroy act on
	 * the instance from the latest resume.
	 */
	private RewardedVideoAd rewardedAd;
	
	private LinearLayout innerLayout;
	private FrameLayout adContainer;
	private TextView titleText;
	private TextView foodCountText;
	private TextView tissueCountText;
	private ImageView cushionImage;
	private ImageView ballImage;
	private ImageView candyImage;
	private ImageView shoesImage;
	private ImageView walletImage;
	private ImageView foodImage;
	private ImageView wcImage;
	private ImageView standImage;
	private ImageView dressImage;
	private ImageView speakerImage;
	private ImageView umbrellaImage;
	
	/**
	 * Created anew on each press of the dress image; the kind listeners and dismissListener close
	 * it.
	 */
	private CustomDialog nameDialog;
	/**
	 * Created on each wallet click; closed by its own dismiss button or by onRewardedVideoAdClosed
	 * after an ad.
	 */
	private ConfirmDialog noticeDialog;
	
	public MainActivity()
	{
		super();
	 	View.OnClickListener shoesDismissListener = new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	Toast.makeText(getApplicationContext(), "오른쪽버튼 클릭", Toast.LENGTH_SHORT).show();
		  	}
		};
	}
	
	/**
	 * Closes the kind dialog without storing anything; the dialog's dismiss callback still shows
	 * the dog views and refreshes the title.
	 */
	private View.OnClickListener dismissListener = new View.OnClickListener()
	{
    public void onClick(View v)
    {
    	nameDialog.dismiss();
 		}
	};

	private View.OnClickListener dogKind1Listener = new View.OnClickListener() 
	{
    public void onClick(View v) 
    {
    	// The kind defaults to 1. destroyPuppy and refreshServiceState run only when the choice
    	// changes, and the dialog closes either way.
    	int dogKind = prefs.getInt("kind_dog", 1);
    	if(dogKind != 1)
    	{
 	  		prefsEditor.putInt("kind_dog", 1);
	 	  	prefsEditor.apply();
	 	  	glViewService.destroyPuppy();
		 	  refreshServiceState();
    	}
		  nameDialog.dismiss();
		}
	};
	
	/**
	 * Stores kind 2. After destroyPuppy, refreshServiceState starts the overlay service again when
	 * permissions and use_puppy allow it.
	 */
	private View.OnClickListener dogKind2Listener = new View.OnClickListener() 
	{
    public void onClick(View v) 
    {
    	int dogKind = prefs.getInt("kind_dog", 1);
    	if(dogKind != 2)
    	{	
 	  		prefsEditor.putInt("kind_dog", 2);
	 	  	prefsEditor.apply();
	 	  	glViewService.destroyPuppy();
		 	  refreshServiceState();
    	}
		  nameDialog.dismiss();
		}
	};
	
	/**
	 * Stores kind 3. Picking the kind already stored only closes the dialog.
	 */
	private View.OnClickListener dogKind3Listener = new View.OnClickListener() 
	{
    public void onClick(View v) 
    {
    	int dogKind = prefs.getInt("kind_dog", 1);
    	if(dogKind != 3)
    	{	
 	  		prefsEditor.putInt("kind_dog", 3);
	 	  	prefsEditor.apply();
	 	  	glViewService.destroyPuppy();
		 	 refreshServiceState();
    	}
		  nameDialog.dismiss();
		}
	};
	
	/**
	 * Closes the wallet dialog; its dismiss callback shows the dog views again.
	 */
	private View.OnClickListener noticeDismissListener = new View.OnClickListener() 
	{
    public void onClick(View v) 
    {
    	noticeDialog.dismiss();
		}
	};

	/**
	 * Records that the next reward grants food (pendingItem 1) and shows the rewarded ad. If no ad
	 * is loaded, showRewardedAd does nothing and the dog views stay hidden until the dialog is
	 * dismissed.
	 */
	private View.OnClickListener buyFoodListener = new View.OnClickListener() 
	{
    public void onClick(View v) 
    {
	 	  glViewService.hidePuppyViews();

			pendingItem = 1;
			showRewardedAd();
		}
	};
	
	/**
	 * pendingItem 2 makes onRewarded add two tissues instead of food.
	 */
	private View.OnClickListener buyTissueListener = new View.OnClickListener() 
	{
    public void onClick(View v) 
    {
	 	  glViewService.hidePuppyViews();
			pendingItem = 2;
			showRewardedAd();
		}
	};
	
	/**
	 * 0 until a buy button is pressed; onRewarded reads it to choose food (1) or tissue (2) and
	 * never resets it.
	 */
	private int pendingItem = 0;
	/**
	 * Subtracted from every y target passed to DogMover.moveTo.
	 */
	private int touchOffsetY = 0;

	/**
	 * A press sends the dog to the umbrella with item 5 and motion 6; a release clears the item
	 * and stops the dog. Unlike the other item listeners it checks isInputLocked once at the top,
	 * so both press and release are ignored during the toilet routine.
	 */
	private View.OnTouchListener umbrellaTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent e)
		{
			if(isInputLocked)
			{
				return true; // 아무 동작 안 함.
			}
			int action = e.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
			{
				isTouching = true;
				// getOffsetPosition aims at a point one third across the image at its top edge, in
				// pixels from the screen centre.
				int[] coordinate = getOffsetPosition(umbrellaImage);
				// Every item listener assigns all the DogState fields first, then calls
				// DogState.update, then moves the dog.
				DogState.isStopped = false;
				DogState.isWaiting = false;
				DogState.isRunning = false;
				DogState.isItemAction = true;
				DogState.itemType = 5;
				DogState.motion = 6;
				DogState.update();
				DogMover.moveTo(coordinate[0], coordinate[1] - touchOffsetY);
				break;
			}
			case MotionEvent.ACTION_UP:
			{	
				// The item is cleared before stopDogAction, so the stop goes out with itemType -1.
				DogState.isItemAction = false;
				DogState.itemType = -1;
				stopDogAction();
				break;
			}
			}
			return true;
		}
	};
	
	/**
	 * A press only marks the touch. On release the dog goes to the cushion centre that
	 * cushionLayoutListener stored, not to a fresh measurement.
	 */
	private View.OnTouchListener cushionTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent e)
		{
			int action = e.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
			{
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					isTouching = true;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{	
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					moveDogToCushion();
				}	
				break;
			}
			}
			return true;
		}
	};
	
	/**
	 * Runs on each layout of the cushion image. An all-zero rectangle means the view is not laid
	 * out yet, and every layout listener here skips that case.
	 */
	private View.OnLayoutChangeListener cushionLayoutListener = new View.OnLayoutChangeListener()
	{
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom)
		{
			if(left == 0 && top == 0 && right == 0 && bottom == 0)
			{
				return;
			}
			int[] coordinate = getCenterPosition(cushionImage);
			cushionX = coordinate[0]; 
			cushionY = coordinate[1]; 
			// The dog goes to the cushion on its own only when overlays can be drawn and usage
			// access is granted (hasUsageStatsPermission returns false once granted). It also
			// waits while feeding or the toilet routine is pending, so a relayout does not
			// interrupt either.
			if(canDrawOverlays(getApplicationContext()))
			{
				if(!hasUsageStatsPermission(getApplicationContext()))
				{
					if(isFeeding == true || isWcPending == true)
					{
						// 아무 동작 안 함
					}
					else
					{
						// Exceptions from the move are swallowed, so a layout pass cannot end the
						// activity.
						try
						{	
							moveDogToCushion();
						}
						catch (Exception ex)
						{
           		
						}
					}
				}
			}
		}
	};
	
	/**
	 * A press sends the dog to the ball's bottom-right corner with item 17 and motion 6; a release
	 * clears the item and stops the dog.
	 */
	private View.OnTouchListener ballTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent e)
		{
			int action = e.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
			{
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					isTouching = true;
					int[] coordinate = getBottomRightPosition(ballImage);
					DogState.isStopped = false;
					DogState.isWaiting = false;
					DogState.isRunning = false;
					DogState.isItemAction = true;
					DogState.itemType = 17;
					DogState.motion = 6;
					DogState.update();
					DogMover.moveTo(coordinate[0], coordinate[1] - touchOffsetY);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{	
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					DogState.isItemAction = false;
					DogState.itemType = -1;
					stopDogAction();
				}
				break;
			}
			}
			return true;
		}
	};

	/**
	 * Candy version of the item pattern: item 11, aimed with getOffsetPosition like the umbrella.
	 */
	private View.OnTouchListener candyTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent e)
		{
			int action = e.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
			{
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					isTouching = true;
					int[] coordinate = getOffsetPosition(candyImage);
					DogState.isStopped = false;
					DogState.isWaiting = false;
					DogState.isRunning = false;
					DogState.isItemAction = true;
					DogState.itemType = 11;
					DogState.motion = 6; 
					DogState.update();
					DogMover.moveTo(coordinate[0], coordinate[1] - touchOffsetY);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{	
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					DogState.isItemAction = false;
					DogState.itemType = -1;
					stopDogAction();
				}
				break;
			}
			}
			return true;
		}
	};
	
	/**
	 * A press sets item 17 with motion 17 but leaves isItemAction unchanged, and updates and moves
	 * the dog only when use_puppy is on. A release closes the activity.
	 */
	private View.OnTouchListener shoesTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent e)
		{
			int action = e.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
			{
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					isTouching = true;
					int[] coordinate = getCenterPosition(shoesImage);
					DogState.isStopped = false;
					DogState.isWaiting = false;
					DogState.isRunning = false;
					DogState.itemType = 17;
					DogState.motion = 17;
					if(prefs.getBoolean("use_puppy", true))
					{
						DogState.update();
						DogMover.moveTo(coordinate[0], coordinate[1] - touchOffsetY);
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{	
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					// This is the same exit path as the back key: exitRequested is set before
					// finish, so onPause skips hidePuppyViews.
					exitRequested = true;
					finish();
				}	
				break;
			}
			}
			return true;
		}
	};

	
	/**
	 * A press aims the dog at the bowl with item 1 when food remains and item 0 when the count is
	 * zero. A release either sends the dog to the wallet or eats one portion five seconds later.
	 */
	private View.OnTouchListener foodTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent e)
		{
			int action = e.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
			{
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					// Cleared on press, so the five-second callback stops the dog unless another
					// item press or onPause raises it in the meantime.
					isTouching = false;
					int[] coordinate = getFoodPosition(foodImage);
					DogState.isStopped = false;
					DogState.isWaiting = false;
					DogState.isRunning = false;
					DogState.isItemAction = true;
					if(prefs.getInt("food_more", 0) > 0)
					{
						DogState.itemType = 1;
					}
					else
					{
						DogState.itemType = 0;
					}
					DogState.motion = 6;
					DogState.update();
					DogMover.moveTo(coordinate[0], coordinate[1] - touchOffsetY);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{	
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					// With no food left, playWalletAction moves the dog to the wallet after two
					// seconds and the count stays untouched.
					int foodCount = prefs.getInt("food_more", 0);
					if(foodCount < 1)  // 음식 잔량 확인
					{
						playWalletAction();
					}
					else
					{	
						// Each release with food posts its own runnable, so two quick releases
						// consume two portions.
						final Handler handler = new Handler();
    			handler.postDelayed(new Runnable()
    			{
      			@Override
     			 public void run()
     			 {
						if(isTouching)
						{
							// 터치 중에는 멈추지 않는다.
						}
						else
						{
							DogState.isItemAction = false;
							DogState.itemType = -1;
							stopDogAction();  
						}
						// Clears isFeeding even when checkHungerState started the feeding.
						isFeeding = false;
						isTouching = false;
						int foodCount = prefs.getInt("food_more", 0);
						// The count never goes below 0. For example, food_more 2 becomes 1, the
						// label shows "1", and food_time is stamped with now, which restarts the
						// twelve-hour clock in isFoodReady.
						if(foodCount > 0)
						{
							foodCount--;
							prefsEditor.putInt("food_more", foodCount);
							prefsEditor.apply(); 
							foodCountText.setText(String.valueOf(foodCount));
							long now = System.currentTimeMillis();
							prefsEditor.putLong("food_time", now);
							prefsEditor.apply();
						}
						// The count is read again after the write; at 0 the bowl switches to the
						// food2 image, and onRewarded switches it back to food.
						foodCount = prefs.getInt("food_more", 0);
						if(foodCount < 1)  // 음식 잔량 확인
						{
							foodImage.setImageDrawable(getResources().getDrawable(R.drawable.food2));
						}
           	handler.removeMessages(0);
     			}
       		}, 5000L);
					}
				}
				break;
			}
			}
			return true;
		}
	};
	
	/**
	 * Each real layout of the bowl shows the empty image when needed, resumes eating if isFeeding
	 * is already set, and then runs checkHungerState. That call returns early while feeding, so
	 * one layout starts at most one eatFood.
	 */
	private View.OnLayoutChangeListener foodLayoutListener = new View.OnLayoutChangeListener()
	{
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom)
		{
			if(left == 0 && top == 0 && right == 0 && bottom == 0)
			{
				return;
			}
			int foodCount = prefs.getInt("food_more", 0);
			if(foodCount < 1)  // 음식 잔량 확인
			{
				foodImage.setImageDrawable(getResources().getDrawable(R.drawable.food2));
			}
			if(isFeeding)
			{
				eatFood();
			}
			checkHungerState();
		}
	};

	/**
	 * A press starts the toilet routine unless playWalletAction's two-second wait is running. It
	 * sets isInputLocked instead of checking it, and a release does nothing. The dog goes to the
	 * getWcPosition target, and scheduleDogReturn unlocks input four seconds later.
	 */
	private View.OnTouchListener wcTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent e)
		{
			int action = e.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
			{
				if (isWalking)
				{
					// 아무 동작 안 함.
				}
				else
				{
				 isTouching = false;
			 isInputLocked = true;
 			int[] coordinate = getWcPosition(wcImage);
 			DogState.isStopped = false;
				DogState.isWaiting = false;
				DogState.isRunning = false;
				DogState.isItemAction = true;
				DogState.itemType = 2;
				DogState.motion = 6;
			  DogState.update();
 			DogMover.moveTo(coordinate[0], coordinate[1] - touchOffsetY);
 			scheduleDogReturn();
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				break;
			}
			}
			return true;
		}
	};

	/**
	 * True only during the two-second delay in playWalletAction; toilet presses are ignored
	 * meanwhile.
	 */
	private boolean isWalking = false;

	/**
	 * Measures the toilet image to update centerY. If isWcPending is set, it runs the same toilet
	 * sequence as a press after a 100 ms delay, and scheduleDogReturn later clears the pending
	 * flag.
	 */
	private View.OnLayoutChangeListener wcLayoutListener = new View.OnLayoutChangeListener()
	{
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom)
		{
			if(left == 0 && top == 0 && right == 0 && bottom == 0)
			{
				return;
			}
			getViewCenter(wcImage);  // centerY를 갱신
			
			if(isWcPending)
			{
   			final Handler handler = new Handler();
   							
    		handler.postDelayed(new Runnable()
    		{
      			@Override
     	 public void run()
      {
			     isTouching = false;
			 isInputLocked = true;
 			int[] coordinate = getWcPosition(wcImage);
 			DogState.isStopped = false;
				DogState.isWaiting = false;
				DogState.isRunning = false;
				DogState.isItemAction = true;
				DogState.itemType = 2;
				DogState.motion = 6;
 			DogState.update();
 			DogMover.moveTo(coordinate[0], coordinate[1] - touchOffsetY);
 			scheduleDogReturn();
           	handler.removeMessages(0);
     			}
       		}, 100L);
			}
		}
	};
	
	/**
	 * A press hides the dog views. A release asks to switch the puppy off when use_puppy is on, or
	 * on when it is off. For switching off, OK stores false and calls disablePuppyUi, while Cancel
	 * or back re-enables the UI and shows the views. For switching on, OK stores true, enables the
	 * UI and shows the views, while Cancel or back keeps the UI disabled.
	 */
	private View.OnTouchListener standTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent e)
		{
			int action = e.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
			{
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					glViewService.hidePuppyViews();
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{	
				if(isInputLocked)
				{
					// 아무 동작 안 함.
				}
				else
				{
					if(prefs.getBoolean("use_puppy", true))
					{
  					showResumeDialog(getResources().getString(R.string.not_use_puppy), 
  					                                      new DialogInterface.OnClickListener() 
            											          {
     											                public void onClick(DialogInterface dialog, int which) 
  							                                {
  							                                	prefsEditor.putBoolean("use_puppy", false);
  							                                	prefsEditor.apply();
  							                                	disablePuppyUi();
     											                }
  							                                });
					}
					else
					{	
						showUsePuppyDialog(getResources().getString(R.string.use_puppy), 
						                                   new DialogInterface.OnClickListener() 
              											          {
     											                  public void onClick(DialogInterface dialog, int which) 
  							                                  {
    	                                  prefsEditor.putBoolean("use_puppy", true);
    	                                  prefsEditor.apply();
    	                                  enablePuppyUi();
    	                                  glViewService.showPuppyViews();
     											                  }
  							                                  });
					}
				}
				break;
			}		
			}
			return true;
		}
	};
	
	/**
	 * Hides the dog views while the kind dialog is open. The dismiss callback, attached after
	 * show, shows them again and puts the stored puppy_name (default: app name) in the title; an
	 * empty stored name keeps the old title.
	 */
	private View.OnClickListener dressClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
			if(isInputLocked)
			{
				return; // 아무 동작 안 함.
			}
			glViewService.hidePuppyViews();
 			nameDialog = new CustomDialog(appContext ,
										"[다이얼로그 제목]",
										dismissListener,
										dogKind1Listener,
										dogKind2Listener,
										dogKind3Listener);
 			nameDialog.show();
 			nameDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
  		{
     	 @Override
      	public void onDismiss(DialogInterface dialog) 
      {
       glViewService.showPuppyViews();
			 	String puppyName = prefs.getString("puppy_name", getResources().getString(R.string.app_name));
			 	if(puppyName.length() > 0)
			 	{
				  titleText.setText(puppyName);
   			}
		 	}
			});		
		}
	};	
	
	/**
	 * Opens the buy dialog with the dog views hidden. The wallet is enabled only after a rewarded
	 * ad loads, so this click needs a loaded ad to reach here.
	 */
	private View.OnClickListener walletClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
			if(isInputLocked)
			{
				return; // 아무 동작 안 함.
			}
			glViewService.hidePuppyViews();
 			noticeDialog = new ConfirmDialog(appContext ,
										"[다이얼로그 제목]",
										noticeDismissListener,
										buyFoodListener,
										buyTissueListener);
 			noticeDialog.show();
 			noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
  		{
     	 @Override
      	public void onDismiss(DialogInterface dialog) 
      {
       glViewService.showPuppyViews();
		 	}
			});
		}
	};
	
	private View.OnLayoutChangeListener walletLayoutListener = new View.OnLayoutChangeListener()
	{
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom)
		{
		}
	};

	/**
	 * Toggles the speaker setting (default on) and its icon. scheduleDogReturn reads the same key
	 * before playing the toilet sound.
	 */
	private View.OnClickListener speakerClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
			if(prefs.getBoolean("speaker", true)) // 기본 true
			{
				prefsEditor.putBoolean("speaker", false);
				prefsEditor.apply();
				speakerImage.setImageResource(R.drawable.no_speaker);
			}
			else
			{
				prefsEditor.putBoolean("speaker", true);
				prefsEditor.apply();
				speakerImage.setImageResource(R.drawable.speaker);
			}
		}
	};
	
	/**
	 * Sets the speaker icon from the stored setting whenever the ad container gets a non-empty
	 * layout.
	 */
	private View.OnLayoutChangeListener adContainerLayoutListener = new View.OnLayoutChangeListener()
	{
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom)
		{
			if(left == 0 && top == 0 && right == 0 && bottom == 0)
			{
				return;
			}
			if(prefs.getBoolean("speaker", true)) // 기본 true
			{
				speakerImage.setImageResource(R.drawable.speaker);
			}
			else
			{
				speakerImage.setImageResource(R.drawable.no_speaker);
			}  
		}
	};

	private View.OnLayoutChangeListener heightLayoutListener = new View.OnLayoutChangeListener() 
	{
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) 
		{
			if (left == 0 && top == 0 && right == 0 && bottom == 0)
			{
				return;
			}
			adContainerHeight = adContainer.getHeight();
		}
	};	
	/**
	 * Created lazily by playWcSound and set back to null by releaseSoundPool, so the next sound
	 * rebuilds it.
	 */
	private SoundPool soundPool = null;
	/**
	 * Sample id from the pool's load call; -1 until the first load.
	 */
	private int soundId = -1;

	/**
	 * Set just before finish by the back key or the shoes, so onPause leaves the dog views visible
	 * instead of hiding them.
	 */
	private boolean exitRequested = false;
	/**
	 * Keeps repeated onResume calls from stacking usage-access dialogs; reset only when OK is
	 * pressed.
	 */
	private boolean permissionDialogShown = false;
	
	/**
	 * Overrides key dispatch without calling super, so no key event reaches the views or the
	 * default back handling. Back closes the activity unless input is locked, in which case it
	 * returns false; every other key also returns false.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) 
	{  
    if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) 
    {
    	if(isInputLocked)
    	{
    		return false;
    	}
      exitRequested = true;
      finish();
      return true;
    }
    return false;  
	}

	/**
	 * Handles only the overlay settings result. If overlays still cannot be drawn, a dialog offers
	 * a retry or closes the activity; otherwise the services are refreshed and the phone-state
	 * permission is requested next.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == overlayRequestCode)
		{
			if(!canDrawOverlays(this))
			{
				showPermissionRequiredDialog();
			}
			else
			{
				refreshServiceState();
				requestPhonePermissions();
			}
		}
	}

	@Override
	public void onResume() 
	{  
		// The rewarded ad is set up again on every resume, before super.onResume, which also
		// requests a fresh ad.
		initRewardAd();
	  rewardedAd.resume(this);
		super.onResume();
		if(bannerAdView != null)
		{
  		bannerAdView.resume();
		}
		// Any pendingAction other than -1 ends this activity before the view is resumed; onCreate
		// applies the same rule.
		if(glViewService.pendingAction == -1)
		{
   		// 아무 동작 안 함.
  	}
		else
		{
			finish();
			return;
		}
		// Undoes the hidePuppyViews that onPause runs when not exiting.
		glViewService.showPuppyViews();
		
		// With overlay permission and usage access, the services are refreshed,
		// DogMover.resetPosition runs, and the UI follows use_puppy. With overlay permission but
		// no usage access, the one-at-a-time permission dialog appears on API 21 and above.
		// Without overlay permission nothing more happens here.
		if(canDrawOverlays(MainActivity.this))
		{
			if(!hasUsageStatsPermission(MainActivity.this))
			{
    		refreshServiceState();
    		
    		DogMover.resetPosition();
 				if(prefs.getBoolean("use_puppy", true))
    		{
    			enablePuppyUi();
    		}
				else
				{
					disablePuppyUi();
				}
		 	}
		 	else
		 	{
		    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && hasUsageStatsPermission(MainActivity.this))
		    	{
 					showPermissionDialogIfNeeded();
		 	  }
        }
      }
	}
	
	/**
	 * Pauses both ads; rewardedAd is non-null here because onResume always runs before onPause.
	 */
	@Override
	public void onPause() 
	{
		if(bannerAdView != null)
		{
  		bannerAdView.pause();
		}
		rewardedAd.pause(this);
   if (!exitRequested) {
       glViewService.hidePuppyViews();
   }
   // Forced true so food and toilet callbacks that fire while the activity is paused leave the dog
   // as it is instead of stopping it.
   isTouching = true;
   	super.onPause();
	}

  /**
   * Tears down the ad views in try blocks that ignore failures, then shows the dog views, stops
   * SessionTracker and releases DogRenderer sound.
   */
  protected void onDestroy()
  {  
  	try
  	{
  		if (bannerAdView != null)
			{
   			bannerAdView.destroy();
      	bannerAdView.removeAllViews(); 
      	bannerAdView.removeAllViewsInLayout(); 
      	bannerAdView = null;
			}
  	}
  	catch(Exception e)
  	{
  			
  	}
  	
  	try
  	{
  		if (adContainer != null)
	   	{
  			adContainer.removeAllViews(); 
      	adContainer.removeAllViewsInLayout(); 
 				adContainer = null;
	   	}
  	}
  	catch(Exception e)
  	{
  			
  	}
  	
  	glViewService.showPuppyViews();
  	SessionTracker.stop(appContext);
  	DogRenderer.releaseSound();

  	try
  	{
  		rewardedAd.destroy(this); 
  	}
  	catch(Exception e)
  	{
  			
  	}
  	// The puppy is destroyed only when no pending action is set, the same condition onCreate and
  	// onResume use to keep the screen open.
  	if(glViewService.pendingAction == -1)
  	{
  		try 
  		{
 				glViewService.destroyPuppy();
			}
 			catch (Exception ex)
 			{
         	
 			}
  	}
  	// With run_main false, a playWalletAction callback still pending skips its move once the
  	// screen is gone.
  	prefsEditor.putBoolean("run_main", false);
	  prefsEditor.apply();
  	// After the screen closes, refreshServiceState may start the overlay service again when
  	// use_puppy is on; otherwise the service is stopped.
  	if(prefs.getBoolean("use_puppy", true))
  	{
  		refreshServiceState();
  	}
  	else
  	{
  		stopService(new Intent(getApplicationContext(), glViewService.class));
  	}
  	// These statics survive the activity and are reset so a new instance starts from 0.
  	adContainerHeight = 0;
  	centerY = 0;
  	releaseSoundPool(); 
  	super.onDestroy();
  	
  }  
  
  /**
   * Binds views, seeds preferences and attaches listeners. Unless a pending action finishes the
   * activity, it then asks for overlay permission (API 23+) and usage access (API 21+), refreshing
   * the services instead on older releases.
   */
  @SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState)
	{
	 	super.onCreate(savedInstanceState);
	 	
	 	setContentView(R.layout.main);
	 	appContext = this;
	 	glViewService.removeHouseView();
	 	
	 	// prefs and prefsEditor must be set before any listener or helper runs, since every one of
	 	// them reads these statics.
	 	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	 	prefsEditor  = prefs.edit();
	 	if(prefs.getBoolean("use_puppy", true))
	 	{
	   	startService(new Intent(appContext, AppStickerService.class));
	 	}
	 	prefsEditor.putBoolean("go_home", false);
		prefsEditor.apply();
		SessionTracker.start();
 	 // Marks the screen as open; onDestroy clears it and playWalletAction checks it.
 	 prefsEditor.putBoolean("run_main", true);
		prefsEditor.apply();
		

 	 boolean appFirst = prefs.getBoolean("app_first", true);
		// Worked numbers: at launch time T, food_time becomes T − 43,200,000 + 60,000 = T −
		// 43,140,000 ms. isFoodReady needs more than 43,200,000 ms elapsed, so it first returns
		// true at T + 60,001 ms.
		if(appFirst)
		{
          long foodTime = System.currentTimeMillis();  // 현재 시간
		 	// 첫 실행 후 1분이 지나면 배고픈 상태가 되도록 한다.
		 	prefsEditor.putLong("food_time", 
		 	                    (foodTime 
		 	                    	- (12 * 60 * 60 * 1000)
		 	                    	+ (1 * 60 * 1000)));
			prefsEditor.apply();
  		prefsEditor.putBoolean("app_first", false);
 			prefsEditor.apply();
		}
		
	  innerLayout = findViewById(R.id.inner_layout); 
	  cushionImage = findViewById(R.id.image_cushion);
	 	ballImage = findViewById(R.id.image_ball);
	 	candyImage = findViewById(R.id.image_candy);
	 	shoesImage = findViewById(R.id.image_shoes);
	 	walletImage = findViewById(R.id.image_wallet);
	 	foodImage = findViewById(R.id.image_food);
	 	wcImage = findViewById(R.id.image_wc);
	 	standImage = findViewById(R.id.image_stand);
	 	dressImage = findViewById(R.id.image_dress);
	 	speakerImage = findViewById(R.id.image_speaker);
	 	umbrellaImage = findViewById(R.id.image_umbrella);
	 	adContainer = findViewById(R.id.ad_view_container);
	 	foodCountText = findViewById(R.id.textView1);
	 	tissueCountText = findViewById(R.id.textView2);
	 	titleText = findViewById(R.id.title);
	 	foodCountText.setText(String.valueOf(prefs.getInt("food_more", 0)));
	 	tissueCountText.setText(String.valueOf(prefs.getInt("tissue_more", 0)));
	 	String appName = prefs.getString("puppy_name", getResources().getString(R.string.app_name));
	 	titleText.setText(appName);
		walletImage.setEnabled(false); // 보상형 광고가 로드되면 활성화된다.
		walletImage.setAlpha(0.4f);
	 	// initAds adds the banner to adContainer, so it must run after the views are found.
	 	initAds();
	  
		cushionImage.setOnTouchListener(cushionTouchListener);
		cushionImage.addOnLayoutChangeListener(cushionLayoutListener);
	  ballImage.setOnTouchListener(ballTouchListener);
	  candyImage.setOnTouchListener(candyTouchListener);
	  shoesImage.setOnTouchListener(shoesTouchListener);
	  foodImage.setOnTouchListener(foodTouchListener);
		foodImage.addOnLayoutChangeListener(foodLayoutListener);
		wcImage.setOnTouchListener(wcTouchListener);
	 	wcImage.addOnLayoutChangeListener(wcLayoutListener);
	 	standImage.setOnTouchListener(standTouchListener);
	 	dressImage.setOnClickListener(dressClickListener);
	  walletImage.setOnClickListener(walletClickListener);
	 	walletImage.addOnLayoutChangeListener(walletLayoutListener);
		speakerImage.setOnClickListener(speakerClickListener);
		adContainer.addOnLayoutChangeListener(adContainerLayoutListener);
		adContainer.addOnLayoutChangeListener(heightLayoutListener);
		umbrellaImage.setOnTouchListener(umbrellaTouchListener);

  	// Listeners are attached before this check. A pendingAction other than -1 finishes the
  	// activity before any permission flow starts.
  	if(glViewService.pendingAction == -1)
  	{
  		// 아무 동작 안 함.
  	}
  	else
  	{
  		finish();
  		return;
  	}  
	  // On API 23 and above both requests can start in the same onCreate: the overlay settings for
	  // a result and, next, the usage-access settings.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
	  {
	    requestOverlayPermission();
	  }
	  else
	  {
	    refreshServiceState();
	  }
	  
	  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) 
	  {
	    requestUsageAccess();
	  }
	  else
	  {
	    refreshServiceState();
	  }
	}

	/**
	 * Shows the usage-access alert once until OK is pressed. OK opens the settings screen and
	 * clears the flag; Cancel or back finishes the activity and leaves the flag set.
	 */
	private void showPermissionDialogIfNeeded() {
    if (!permissionDialogShown) {
        permissionDialogShown = true;
        showPermissionAlert("This app needs permissions to use.",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestUsageAccess();
                    permissionDialogShown = false;
                }
            });
    }
	}

	/**
	 * Confirmation for switching the puppy off. OK runs the caller's listener; Cancel and back
	 * both re-enable the UI and show the dog views, undoing the hide done on press. Touches
	 * outside the dialog do not close it.
	 */
	private void showResumeDialog(String message, DialogInterface.OnClickListener onPositiveButtonClicked) 
	{
	  AlertDialog dialog = new AlertDialog.Builder(this)
	      .setMessage(message)
	      .setPositiveButton("OK", onPositiveButtonClicked)
	      .setOnKeyListener(new DialogInterface.OnKeyListener() 
  	       	          {  
  						      @Override  
  						      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
  						      {  
                    	// Back is handled only on ACTION_UP of an event that was not cancelled;
                    	// returning true consumes it after the explicit cancel.
                    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) 
                    	{  
          						enablePuppyUi();                  
           			   glViewService.showPuppyViews();
    	    		     dialog.cancel();  
      						   return true;  
    		             }  
    		             return false;  
          						}
  							}
	    		           ) 
	      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	  		                           {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
		            			enablePuppyUi();                  
    	            		glViewService.showPuppyViews();
	            			  dialog.cancel();
		          		     }
	  	                  }  
	          		        )        
	      .create();
	      
  dialog.setCanceledOnTouchOutside(false);
	dialog.setCancelable(true); // back 클릭 이벤트
	dialog.show();
}

	/**
	 * Confirmation for switching the puppy on. Cancel and back call disablePuppyUi, which leaves
	 * the screen in its off state with the dog views still hidden from the press.
	 */
	private void showUsePuppyDialog(String message, DialogInterface.OnClickListener onPositiveButtonClicked) 
	{
	  AlertDialog dialog = new AlertDialog.Builder(this)
	      .setMessage(message)
	      .setPositiveButton("OK", onPositiveButtonClicked)
	      .setOnKeyListener(new DialogInterface.OnKeyListener() 
  	       	          {  
  						      @Override  
  						      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
  						      {  
                    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) 
                    	{  
          						disablePuppyUi();                  
    	    		     dialog.cancel();  
      						   return true;  
    		             }  
    		             return false;  
          						}
  							}
	    		           ) 
	      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	  		                           {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
		            			disablePuppyUi();                  
	            			  dialog.cancel();
		          		     }
	  	                  }  
	          		        )        
	      .create();
	      
  dialog.setCanceledOnTouchOutside(false);
	dialog.setCancelable(true); // back 클릭 이벤트
	dialog.show();
}

	/**
	 * Permission prompt whose Cancel and back both cancel the dialog and finish the activity, so
	 * declining closes the screen.
	 */
	private void showPermissionAlert(String message, DialogInterface.OnClickListener onPositiveButtonClicked) 
	{
	  AlertDialog dialog = new AlertDialog.Builder(this)
	      .setMessage(message)
	      .setPositiveButton("OK", onPositiveButtonClicked)
	      .setOnKeyListener(new DialogInterface.OnKeyListener() 
  	       	          {  
  						      @Override  
  						      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
  						      {  
                    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) 
                    	{  
        		  			   dialog.cancel();  
      						   finish();
      						   return true;  
    		             }  
    		             return false;  
          						}
  							}
	    		           ) 
	      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	  		                           {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
	            			  dialog.cancel();
    	        			finish();
		          		     }
	  	                  }  
	          		        )        
	      .create();
	      
  dialog.setCanceledOnTouchOutside(false);
	dialog.setCancelable(true); // back 클릭 이벤트
	dialog.show();
}

	/**
	 * Same dialog shape with no side effect on Cancel or back; only OK runs the caller's action.
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener onPositiveButtonClicked) 
	{
	  AlertDialog dialog = new AlertDialog.Builder(this)
	      .setMessage(message)
	      .setPositiveButton("OK", onPositiveButtonClicked)
	      .setOnKeyListener(new DialogInterface.OnKeyListener() 
  	       	          {  
  						      @Override  
  						      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
  						      {  
                    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) 
                    	{  
        		  			   dialog.cancel();  
      						   return true;  
    		             }  
    		             return false;  
          						}
  							}
	    		           ) 
	      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	  		                           {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
	            			  dialog.cancel();
		          		     }
	  	                  }  
	          		        )        
	      .create();
	      
  dialog.setCanceledOnTouchOutside(false);
	dialog.setCancelable(true); // back 클릭 이벤트
	dialog.show();
}

  @Override
  public void onRequestPermissionsResult(
     int requestCode, String permissions[], int[] results) 
  {
    // Handles request 124 from requestPhonePermissions. The map is seeded with READ_PHONE_STATE as
    // granted, so empty result arrays, as when the request is interrupted, count as granted. Only
    // an explicit denial brings up the dialog that leads back to the overlay request.
    if (requestCode == 124)
    {
       Map<String, Integer> perm = new HashMap<>();
       perm.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

       for (int i = 0; i < permissions.length; i++)
           perm.put(permissions[i], results[i]);

       if (perm.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
          showPermissionRequiredDialog();
    }
    else
      super.onRequestPermissionsResult(requestCode, permissions, results);
  }

  /**
   * Collects READ_PHONE_STATE if it is not granted. When collectPermission returns false (not
   * granted and no rationale expected), a message dialog comes first and its OK sends the request.
   * When a rationale is expected, the request goes out at once. When the permission is already
   * granted, nothing happens.
   */
  private void requestPhonePermissions()
  {
    List<String> permissions = new ArrayList<>();
    List<String> messages = new ArrayList<>();

    if (!collectPermission(permissions, Manifest.permission.READ_PHONE_STATE))
       messages.add("Read PHONE_STATE");

    if (permissions.size() > 0)
    {
      if (messages.size() > 0)
      {
        // Joins the messages with commas; the single entry here gives "You need to grant access to
        // Read PHONE_STATE".
        String msg = "You need to grant access to " + messages.get(0);
        for (int i = 1; i < messages.size(); i++)
          msg += ", " + messages.get(i);
    
        showMessageDialog(msg, new DialogInterface.OnClickListener() 
        {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              requestPermissions(
                    permissions.toArray(new String[permissions.size()]), 124);
          }
        });

      }
      else
        requestPermissions(permissions.toArray(new String[permissions.size()]), 124);
    }
  }

	/**
	 * Adds the permission to the list only when it is not granted. It returns false only in that
	 * case and only when shouldShowRequestPermissionRationale is false; a granted permission
	 * returns true.
	 */
	private boolean collectPermission(List<String> permissions, String permission) 
{
    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) 
    {
      permissions.add(permission);
      if (!shouldShowRequestPermissionRationale(permission))
          return false;
    }
    return true;
}

	/**
	 * Offers another overlay request; Cancel or back finishes the activity through
	 * showPermissionAlert.
	 */
	private void showPermissionRequiredDialog() 
	{
	  showPermissionAlert("This app needs permissions to use.", new DialogInterface.OnClickListener() 
		{
	  	@Override
	    public void onClick(DialogInterface dialog, int which) 
	    {
	    	requestOverlayPermission();
	    }
	  });
	}

	/**
	 * Below API 23 returns true; API 23 to 25 uses Settings.canDrawOverlays. From API 26, a false
	 * from Settings is checked again by attaching and removing a zero-size TYPE_SYSTEM_ALERT
	 * window: success gives true, failure gives false. An exception outside that probe gives true.
	 */
	public static boolean canDrawOverlays(final Context context) 
	{
	  try
	  {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
	    {
	        return Settings.canDrawOverlays(context);
	    }
	    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
	    {
	    	return true; // SYSTEM_ALERT_WINDOW는 설치 시 허용
	    }
	    
	    if (Settings.canDrawOverlays(context))
	    {
	    	return true;
	    }
	    
	    // 오버레이 창을 실제로 붙여 보아 권한을 확인한다.
	    try
	    {
	    	WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    	if (mgr == null)
	    	{
	    		return false; // getSystemService could return null when not available
	    	}
	    	View viewToAdd = new View(context);
	    	// The probe window has zero size and takes no focus or touches while it is briefly
	    	// attached.
	    	WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
	    	viewToAdd.setLayoutParams(params);
	    	mgr.addView(viewToAdd, params);
	    	mgr.removeView(viewToAdd);
	    	return true;
	    }
	    catch(Exception e) 
	    {
	    	e.printStackTrace();
	    	return false;
	    }
	  }
	  catch(Exception e)
	  {
	    return true;
	  }
	}

	/**
	 * Without overlay permission, opens the system overlay settings for this package and continues
	 * in onActivityResult. With it, refreshes the services and moves on to the phone-state
	 * request.
	 */
	private void requestOverlayPermission()
	{
  	if (!canDrawOverlays(MainActivity.this)) 
  	{
      // send user to the device settings
      Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
     
      startActivityForResult(myIntent, overlayRequestCode);
	  }
	  else
	  { 
   		refreshServiceState();
	    requestPhonePermissions();
	  }
	}

	/**
	 * On API 21 and above, opens the usage-access settings when access is missing
	 * (hasUsageStatsPermission true) and ignores a failure to start them. When access is already
	 * granted it refreshes the services. Below API 21 it does nothing.
	 */
	private void requestUsageAccess() 
	{
	  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
	  {
			if(hasUsageStatsPermission(MainActivity.this))
			{
				try
				{
   				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
   				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   				startActivity(intent);
   			}
   			catch (Exception ex)
   			{
     			
   			}
	  	}
	  	else
	  	{
   		refreshServiceState();
      }
	  }
	}

  // 사용 정보 접근이 허용되지 않았으면 true를 돌려준다.
  public static boolean hasUsageStatsPermission(Context context) 
  {
  	// Reads the GET_USAGE_STATS app-op for this app's uid. Any mode but MODE_ALLOWED returns true,
  	// including the MODE_DEFAULT kept when the package lookup fails; below API 21 the result is
  	// always true.
  	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH )
  	{
    	AppOpsManager appOps = (AppOpsManager)context.getSystemService(APP_OPS_SERVICE);
    	int mode = AppOpsManager.MODE_DEFAULT;
    	try
    	{
      	 ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      	 mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
    	}
    	catch(PackageManager.NameNotFoundException e)
    	{

   		}
   		
   		return (mode != AppOpsManager.MODE_ALLOWED);
   }
   else
   {
   	return true;
   }
}

	/**
	 * Converts the display width to dp for the adaptive banner; for example, 1080 px at density
	 * 2.75 gives 392.7, truncated to 392.
	 */
	private AdSize getAdSize() 
	{
	  Display display = getWindowManager().getDefaultDisplay();
	  DisplayMetrics outMetrics = new DisplayMetrics();
	  display.getMetrics(outMetrics);
	  float widthPixels = outMetrics.widthPixels;
	  float density = outMetrics.density;
	  int adWidth = (int) (widthPixels / density);
	  return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
		
	
	private void loadBannerAd() 
	{
    adRequest = new AdRequest.Builder().build();
    AdSize adSize = getAdSize();
    // The banner size has to be set before loadAd.
    bannerAdView.setAdSize(adSize);
    bannerAdView.loadAd(adRequest);
	}
	
	/**
	 * Starts the ads SDK with an empty completion callback, then creates the banner, adds it to
	 * the container and loads it. A load exception is ignored so it cannot stop onCreate.
	 */
	private void initAds() 
	{
		MobileAds.initialize(this, new OnInitializationCompleteListener()
	  {
      @Override
    		public void onInitializationComplete(InitializationStatus initializationStatus) 
    		{
    		}
  	});
    bannerAdView = new AdView(this);
    bannerAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
    adContainer.addView(bannerAdView);
    try
    {
    	loadBannerAd();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Sets motion 6, calls update, and moves the dog only when use_puppy is on. isWaiting is
	 * raised only after update and the move, so update runs with it false.
	 */
	private void moveDogToCushion()
	{
 	DogState.isStopped = false;
	DogState.isWaiting = false;
	DogState.isRunning = false;
	DogState.motion = 6;
	DogState.update();
	if(prefs.getBoolean("use_puppy", true))
	{
		DogMover.moveTo(cushionX, cushionY - touchOffsetY);
	}
	DogState.isWaiting = true;
	DogState.isRunning = false;
	}

	/**
	 * Common stop used after item releases and timed callbacks: isStopped with motion 7.
	 */
	private void stopDogAction()
	{
 		DogState.isStopped = true;
		DogState.isWaiting = false;
		DogState.isRunning = false;
		DogState.motion = 7;
		DogState.update();
	}

  /**
   * Gets the rewarded ad instance, requests an ad and then attaches the listener, so every resume
   * starts a new load.
   */
  private void initRewardAd()
  {
    rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
	  requestRewardAd();
  	rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() 
  	{
      			          @Override
      			          public void onRewardedVideoAdOpened() {
      			          }
      			          @Override
      			          public void onRewardedVideoStarted() {
      			          }
      			          @Override
      			          public void onRewardedVideoAdLoaded()
      			          {
	// This is the only place the wallet is enabled. onCreate and onRewardedVideoAdClosed leave it
	// disabled at alpha 0.4.
	walletImage.setEnabled(true);
	walletImage.setAlpha(1f);
            				}
  					          	@Override
      			          public void onRewardedVideoAdLeftApplication() {
            				}
      						  @Override
      						  public void onRewarded(RewardItem item) 
      						  {
      						  	// 보상으로 음식 4개 또는 휴지 2개를 준다.
      			          	int more = 0;
 							    	// Example: with pendingItem 1, food_more 3 becomes 7, the
 							    	// label shows 7 and the bowl image returns to food. With
 							    	// pendingItem 2, tissue_more 5 becomes 7.
 							    	if(pendingItem == 1)
 							    	{
  							    	more = prefs.getInt("food_more", 0);
 									more+=4;
 									prefsEditor.putInt("food_more", more);
 									prefsEditor.apply();
 									foodCountText.setText(String.valueOf(more));
 							    	
 							      	foodImage.setImageDrawable(getResources().getDrawable(R.drawable.food));
 							    	}
 							    	if(pendingItem == 2)
 							    	{
  							    	more = prefs.getInt("tissue_more", 0);
 									more+=2;
 									prefsEditor.putInt("tissue_more", more);
 									prefsEditor.apply();
 									tissueCountText.setText(String.valueOf(more));
 							    }
      						  }
      						  @Override
      						  public void onRewardedVideoAdFailedToLoad(int errorCode)
      						  {
      						  }
      						  @Override
      						  public void onRewardedVideoCompleted()
      						  {
            				}
      						  @Override
      						  public void onRewardedVideoAdClosed() 
      						  {
  		    						// After any ad closes, the wallet is disabled until the next
  		    						// ad loads and a new ad is requested. The wallet dialog is
  		    						// also closed, and its dismiss callback shows the dog views
  		    						// again.
  		    						walletImage.setEnabled(false);
								walletImage.setAlpha(0.4f);
 				         		requestRewardAd();
      			                  	noticeDialog.dismiss();
      			    	}
  						});
  	}
  
    
    /**
     * When this load succeeds, onRewardedVideoAdLoaded enables the wallet.
     */
    private void requestRewardAd() {
		    rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
		}

    private void showRewardedAd() {
        // With no ad loaded yet, nothing is shown and the buy press has no effect.
        if (rewardedAd.isLoaded()) 
        {
            rewardedAd.show();
        }
    }

	// 잠시 뒤 강아지를 지갑 쪽으로 보낸다.
	private void playWalletAction()
	{
		// isWalking stays true for the two-second delay, blocking toilet presses.
		isWalking = true;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				isWalking = false;
				// run_main defaults to true and is false after onDestroy, so the move is skipped
				// once the screen has closed. The dog goes to the wallet's offset point with item
				// 5 and motion 21, marked as waiting and not in an item action.
				if(prefs.getBoolean("run_main", true))
				{
					int[] coordinate = getOffsetPosition(walletImage);
					DogState.isStopped = false;
					DogState.isWaiting = true;
					DogState.isRunning = false;
					DogState.isItemAction = false;
					DogState.itemType = 5;
					DogState.motion = 21;
					DogState.update();
					DogMover.moveTo(coordinate[0], coordinate[1] - touchOffsetY);
				}
				handler.removeMessages(0);
			}
		}, 2000L);
	}

	/**
	 * Timeline from the toilet press: at 1 s the sound plays if the speaker is on; at 4 s the
	 * puppy is re-added if missing, the dog is stopped unless touched, the flags are cleared and
	 * wc_time is stored; at 5 s hunger is checked.
	 */
	private void scheduleDogReturn()
	{
  	final Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
      if(prefs.getBoolean("speaker", true))
				{
        	playWcSound();
				}
        handler.removeMessages(0);
      }
    }, 1000);
    
    final Handler wcHandler = new Handler(); 
    wcHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
      	glViewService.addPuppyIfAbsent();
      	if(isTouching)
      	{
  				// 아무 동작 안 함
      	}
      	else
      	{
     			DogState.isItemAction = false;
     			DogState.itemType = -1;
     			stopDogAction(); 
      	}
      	// Clearing isWcPending and isInputLocked here unlocks every item listener and the back
      	// key.
      	isWcPending = false; 
      	isTouching = false; 
 			 isInputLocked = false;
       long wcTime = System.currentTimeMillis(); 
      	prefsEditor.putLong("wc_time", wcTime);
				prefsEditor.apply();
 			 final Handler handler = new Handler();
       handler.postDelayed(new Runnable()
       {
         @Override
         public void run()
         {
         	// Runs after isWcPending is cleared, so checkHungerState is not skipped because of the
         	// toilet.
         	checkHungerState();
           handler.removeMessages(0);
         }
       }, 1000);
        
        wcHandler.removeMessages(0);
      }
    }, 4000);
	}
	
	/**
	 * The pool is created once with up to 8 streams on the music stream. The load-complete
	 * listener is replaced on each call.
	 */
	private void playWcSound() 
	{
    if (soundPool == null) 
    {
      soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
      soundId = soundPool.load(this, R.raw.wc_sound, 1);
    }
    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
     {
      	@Override
        public void onLoadComplete(SoundPool pool, int sampleId, int status)
      {
        	try 
        	{
          	soundPool.play(soundId, 1, 1, 0, 0, 1);
        	} 
        catch(Exception e)
        {
          releaseSoundPool();
        }
      }
      });

    // 아직 로드 중이면 onLoadComplete에서 재생된다.
    try 
    {
      // Once the sample has loaded, this direct play is what sounds. Any exception releases the
      // pool so the next call rebuilds it.
      soundPool.play(soundId, 1, 1, 0, 0, 1);
    } catch(Exception e)
      {
          releaseSoundPool();
    }
  }
	
	
	/**
	 * Nulling after release makes playWcSound build a new pool rather than reuse a released one.
	 */
	private void releaseSoundPool()
  {
  	if(soundPool != null)
    {
        soundPool.release();
    }
    soundPool = null;
  }
  
  /**
   * Waits 200 ms, then moves the dog to the bowl centre with item 1 or 0. If food is due and none
   * is left, feeding ends and the dog goes to the wallet. Otherwise, five seconds later the same
   * consumption as a bowl release runs.
   */
  private void eatFood()
  {
  	final Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
      @Override
     	public void run()
     	{
  			isTouching = false;
 				int[] coordinate = getCenterPosition(foodImage);
				DogState.isStopped = false;
				DogState.isWaiting = false;
				DogState.isRunning = false;
				DogState.isItemAction = true;
				if(prefs.getInt("food_more", 0) > 0)
				{
					DogState.itemType = 1;
				}
				else
				{
					DogState.itemType = 0;
				}
				DogState.motion = 6;
				DogState.update();
				DogMover.moveTo(coordinate[0], coordinate[1] - touchOffsetY);
				// Both conditions are needed for the wallet branch; when food is not yet due, the
				// five-second branch still eats a portion if one is left.
				if(isFoodReady() && prefs.getInt("food_more", 0) < 1)
				{
					isFeeding = false;
					playWalletAction();
					return;
				}
				else
				{
					final Handler handler = new Handler();
    			handler.postDelayed(new Runnable()
    			{
      			@Override
     			 public void run()
     			 {
						isFeeding = false;
						if(isTouching)
						{
							// 아무 동작 안 함
						}
						else
						{
							DogState.isItemAction = false;
							DogState.itemType = -1;
							stopDogAction();  
						}
						isTouching = false;
						int foodCount = prefs.getInt("food_more", 0);
						if(foodCount > 0)
 					  {
							foodCount--;
							prefsEditor.putInt("food_more", foodCount);
							prefsEditor.apply(); 
							foodCountText.setText(String.valueOf(foodCount));
		
          		long now = System.currentTimeMillis();  // 현재 시간
      					prefsEditor.putLong("food_time", now);
								prefsEditor.apply();
					    }
					    foodCount = prefs.getInt("food_more", 0);
							if(foodCount < 1)  // 음식 잔량 확인
							{
								foodImage.setImageDrawable(getResources().getDrawable(R.drawable.food2));
							}
							 
           		handler.removeMessages(0);
     			 }
       		}, 5000L);
				}
 				handler.removeMessages(0);
     	}
			}, 200L);
	}
	
	/**
	 * Returns at once when glViewService.instance is null, or while feeding or the toilet routine
	 * is pending. A hungry dog gets isFeeding set and eatFood started; otherwise a
	 * schedule.task.Scheduler is built with this activity twice and "puppy".
	 */
	private void checkHungerState()
	{
		if(glViewService.instance == null)
		{
			return;	
		}
		if(isFeeding == true || isWcPending == true)
		{
			return;
		}
 	  if(isFoodReady())
  	{
	    isFeeding = true;
	    eatFood();
		}
		else
		{
			new schedule.task.Scheduler(this, this, "puppy");
		}
  }
	  
	// 마지막으로 먹은 뒤 12시간이 지났는지 확인한다.
	private boolean isFoodReady()
	{      
		long now = System.currentTimeMillis();  // 현재 시간
 		// A missing food_time defaults to 13 hours ago, so the dog counts as hungry. Eaten at T,
 		// it is not ready at T + 43,200,000 ms and is ready at T + 43,200,001 ms.
 		long foodTime = prefs.getLong("food_time", now - 46800000L);
		return now - foodTime > 43200000L;
	}

	/**
	 * Starts glViewService only when overlays can be drawn, usage access is granted and use_puppy
	 * is on. The UI is then enabled or disabled from use_puppy alone.
	 */
	private void refreshServiceState() 
	{
		if(canDrawOverlays(MainActivity.this))
		{
			if(!hasUsageStatsPermission(MainActivity.this))
			{
 				if(prefs.getBoolean("use_puppy", true))
    		{
					startService(new Intent(MainActivity.this, glViewService.class));
				}
			}
		}
		
		if(prefs.getBoolean("use_puppy", true))
		{
			enablePuppyUi();
		}
		else
		{
			disablePuppyUi();
		}
	}

	/**
	 * Stops glViewService only when an instance exists, but stops AppStickerService every time,
	 * then dims and disables the puppy items. The wallet, stand, shoes and speaker stay active, so
	 * the puppy can be switched back on and the screen closed.
	 */
	private void disablePuppyUi()
	{
		if (glViewService.instance != null)
		{
			stopService(new Intent(getApplicationContext(), glViewService.class));
		}
		appContext.stopService(new Intent(appContext, AppStickerService.class));
		innerLayout.setBackgroundColor(0xc0c0c0c0);
		cushionImage.setAlpha(0.4f);	
		ballImage.setAlpha(0.4f);	
		candyImage.setAlpha(0.4f);
		foodImage.setAlpha(0.4f);
		wcImage.setAlpha(0.4f);
		dressImage.setAlpha(0.4f);
		foodCountText.setAlpha(0.7f);
		tissueCountText.setAlpha(0.7f);
		umbrellaImage.setAlpha(0.4f);		
		cushionImage.setEnabled(false);
		ballImage.setEnabled(false);
		candyImage.setEnabled(false);
		foodImage.setEnabled(false);
		wcImage.setEnabled(false);
		dressImage.setEnabled(false);
		umbrellaImage.setEnabled(false);
		foodCountText.setEnabled(false);
		tissueCountText.setEnabled(false);
	}
	
	/**
	 * Starts AppStickerService and glViewService whenever glViewService.instance is null, then
	 * restores full alpha and enables every item that disablePuppyUi turned off.
	 */
	private void enablePuppyUi()
	{
		if (glViewService.instance == null)
		{
	 	 startService(new Intent(this, AppStickerService.class));
	 	 startService(new Intent(this, glViewService.class));
		}
		innerLayout.setBackgroundColor(0x20202020);
		cushionImage.setAlpha(1f);	
		ballImage.setAlpha(1f);	
		candyImage.setAlpha(1f);
		foodImage.setAlpha(1f);
		wcImage.setAlpha(1f);
		dressImage.setAlpha(1f);
		umbrellaImage.setAlpha(1f);
		foodCountText.setAlpha(1f);
		tissueCountText.setAlpha(1f);
		cushionImage.setEnabled(true);
		ballImage.setEnabled(true);
		candyImage.setEnabled(true);
		foodImage.setEnabled(true);
		wcImage.setEnabled(true);
		dressImage.setEnabled(true);
		umbrellaImage.setEnabled(true);
		foodCountText.setEnabled(true);
		tissueCountText.setEnabled(true);
	}
	
	/**
	 * Writes the view's vertical screen centre to centerY and returns its top-left corner on
	 * screen.
	 */
	private int[] getViewCenter(ImageView imageView)
	{
		int[] coordinate = new int[2];
  	imageView.getLocationOnScreen(coordinate);
	  centerY = coordinate[1] + imageView.getHeight() / 2;
	  return coordinate;
	}
	
	/**
	 * Returns the image centre relative to the screen centre, raised by half a density-scaled
	 * offset. Example: 1080x1920 screen at density 3.0 (480 dpi, default 25 becomes 75), view at
	 * (100, 400) sized 200x200: x = 100 + 100 − 540 = −340, y = 400 + 100 − 37 − 960 = −497.
	 */
	private int[] getCenterPosition(ImageView imageView)
	{
		int[] coordinate = new int[2];
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
  	int screenWidth = displayMetrics.widthPixels;
  	int screenHeight= displayMetrics.heightPixels;
  	int dpi = displayMetrics.densityDpi;
  	// 화면 밀도에 따른 세로 보정값
  	int imageDiff = 25;
  	switch(dpi)
  	{
  		case DisplayMetrics.DENSITY_HIGH:
  			imageDiff = 38;
  			break;
  		case DisplayMetrics.DENSITY_LOW:
  			imageDiff = 19;
  			break;
  		case DisplayMetrics.DENSITY_MEDIUM:
  			imageDiff = 25;
  			break;
  		default:
  			break;	
  	}
  	// The compound assignment truncates to int; for example, 25 at density 2.75 gives 68.
  	imageDiff *= displayMetrics.density;
	  imageView.getLocationOnScreen(coordinate);
	  coordinate[0] += imageView.getWidth() / 2 - screenWidth / 2;
	  coordinate[1] += imageView.getHeight() / 2 - imageDiff / 2 - screenHeight / 2;
	  return coordinate;
	}
	
	/**
	 * Aims one third across and at the bottom edge, and also stores centerY, targetX and targetY.
	 * Example: 1080x1920 screen, view at (600, 1500) sized 240x180: x = 600 + 80 − 540 = 140, y =
	 * 1500 + 180 − 960 = 720, centerY = 1590.
	 */
	private int[] getWcPosition(ImageView imageView)
	{
		int[] coordinate = new int[2];
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
  	int screenWidth = displayMetrics.widthPixels;
  	int screenHeight= displayMetrics.heightPixels;
	  imageView.getLocationOnScreen(coordinate);
	  centerY = coordinate[1] + imageView.getHeight() / 2;
	  coordinate[0] += imageView.getWidth() / 3 - screenWidth / 2;
	  coordinate[1] = coordinate[1] + imageView.getHeight() - screenHeight / 2;  
	  targetX = coordinate[0];
	  targetY = coordinate[1];
	  return coordinate;
	}
	
	/**
	 * Aims one third across at the top edge. Example: same screen, view at (600, 1500) sized
	 * 240x180: x = 600 + 80 − 540 = 140, y = 1500 − 960 = 540.
	 */
	private int[] getOffsetPosition(ImageView imageView)
	{
		int[] coordinate = new int[2];
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
  	int screenWidth = displayMetrics.widthPixels;
  	int screenHeight= displayMetrics.heightPixels;
	  imageView.getLocationOnScreen(coordinate);
	  coordinate[0] += imageView.getWidth() / 3 - screenWidth / 2;
	  coordinate[1] = coordinate[1] - screenHeight / 2;
	  return coordinate;
	}
	
	/**
	 * Aims at the right edge less 20 dp, and at the density-corrected centre plus 10 dp. Example:
	 * 1080x1920 screen at density 3.0, view at (100, 1200) sized 300x240: x = 100 + 300 − 540 − 60
	 * = −200, y = 1200 + 120 − 37 − 960 + 30 = 353.
	 */
	private int[] getFoodPosition(ImageView imageView)
	{
		int[] coordinate = new int[2];
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
  	int screenWidth = displayMetrics.widthPixels;
  	int screenHeight= displayMetrics.heightPixels;
  	int dpi = displayMetrics.densityDpi;
  	int imageDiff = 25;
  	switch(dpi)
  	{
  		case DisplayMetrics.DENSITY_HIGH:
  			imageDiff = 38;
  			break;
  		case DisplayMetrics.DENSITY_LOW:
  			imageDiff = 19;
  			break;
  		case DisplayMetrics.DENSITY_MEDIUM:
  			imageDiff = 25;
  			break;
  		default:
  			break;	
  	}
  	imageDiff *= displayMetrics.density;
	  imageView.getLocationOnScreen(coordinate);
	  coordinate[0] += imageView.getWidth() - screenWidth / 2 - (int)(displayMetrics.density * 20f);
	  coordinate[1] += imageView.getHeight() / 2 - imageDiff / 2 - screenHeight / 2 + (int)(displayMetrics.density * 10f);
	  return coordinate;
	}
	
	/**
	 * Aims at the bottom-right corner. Example: 1080x1920 screen, view at (600, 1500) sized
	 * 240x180: x = 600 + 240 − 540 = 300, y = 1500 + 180 − 960 = 720.
	 */
	private int[] getBottomRightPosition(ImageView imageView)
	{
		int[] coordinate = new int[2];
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
  	int screenWidth = displayMetrics.widthPixels;
  	int screenHeight= displayMetrics.heightPixels;
	  imageView.getLocationOnScreen(coordinate);
	  coordinate[0] += imageView.getWidth() - screenWidth / 2;
	  coordinate[1] = coordinate[1] + imageView.getHeight() - screenHeight / 2;  
	  return coordinate;
	}
}
