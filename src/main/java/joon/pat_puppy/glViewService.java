/*
 * Keeps floating overlay windows on screen through WindowManager: a full-screen puppy surface, a
 * draggable house icon whose tap opens a circular menu, and a draggable icon that appears once a
 * stored timestamp is more than twelve hours old. All state is static and shared with other
 * classes, and onCreate must run before any static method that uses appContext, windowManager or
 * prefs. Each onStartCommand checks overlay permission, then runs onConfigurationChanged to
 * recompute screen bounds and choose between puppy and house from the run_main and go_home
 * preferences. After that it handles pendingAction and the twelve-hour icon timer. House positions
 * are saved separately for portrait and landscape.
 */
package joon.pat_puppy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import circlemenu.CircleMenuLayout;

import java.util.Random;

public class glViewService extends Service {

    /**
     * Display density from onCreate, used to turn the dp sizes below into pixels; for example the
     * 60 dp house becomes 120 px at density 2.
     */
    private static float density;

    /**
     * Points at the service itself once onCreate has run.
     */
    private static Context appContext;
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams puppyParams;
    public static PuppySurfaceView puppyView;
    /** The running service, or null: set in onCreate, cleared in onDestroy. */
    public static glViewService instance;
    private static WindowManager.LayoutParams shitParams;
    private static ImageView shitView;
    private static WindowManager.LayoutParams menuParams;
    private static LinearLayout menuContainer;
    private static LinearLayout menuRoot;
    private static CircleMenuLayout circleMenu;
    private static WindowManager.LayoutParams houseParams;
    /**
     * Guards the setup block for pendingAction 1 in handleAction: it goes false there and back to
     * true at the end of action 0, so repeated action-1 starts do nothing in between.
     */
    private static boolean ready = true;
    private static ImageView houseView;
    /**
     * Side of the square house icon in dp, also used by computeScreenBounds to keep the whole icon
     * on screen.
     */
    private static int houseSize = 60;
    /**
     * Pixel size of the display from computeScreenBounds; addShitView passes these to
     * Random.nextInt, which needs them above zero.
     */
    private static int screenWidth, screenHeight;
    /**
     * Limits on the house window's offset from the screen centre, symmetric around 0 because the
     * house uses CENTER gravity.
     */
    private static int maxX, maxY, minX, minY;
    private static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Touch-start window offset and raw finger position, shared by both drag listeners; each move
     * adds the finger's raw delta to the stored offset.
     */
    private static int touchStartX, touchStartY, touchStartRawX, touchStartRawY;
    /**
     * Parallel to menuIcons: entry i of each goes to menu item i, and that index is the position
     * itemClick switches on.
     */
    private static String[] menuLabels = {"A", "B", "C", "D"};
    private static int[] menuIcons = {R.drawable.out_door, R.drawable.house, R.drawable.food, R.drawable.wc};

    /**
     * go_home as it stood when action 1 cleared it, written back by action 0 when food is not due.
     */
    public static boolean wasGoHome = false;
    /**
     * -1 means no action waiting; handleAction acts on 0 and 1 and onStartCommand skips it while
     * -1.
     */
    public static int pendingAction = -1;
    /**
     * Selects which preference keys hold the house position: house_last_x/y in portrait,
     * house_last_x2/y2 otherwise. Set in onConfigurationChanged.
     */
    private static boolean portrait = true;

    public glViewService() {
        new ServiceBinder();
    }

    /**
     * Drags the icon by the finger's raw delta; on release, with or without a drag, the window is
     * removed and wc_time is set to now, restarting the twelve-hour wait in checkWcTimer. Returns
     * false so the event is not marked consumed.
     */
    private static View.OnTouchListener shitTouchListener = new View.OnTouchListener() {
       @Override
       public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartRawX = (int) e.getRawX();
                    touchStartRawY = (int) e.getRawY();
                    // Saving the window's offset at touch start lets each move place the icon
                    // relative to where it began, so it does not jump under the finger.
                    touchStartX = shitParams.x;
                    touchStartY = shitParams.y;
                    break;
                case MotionEvent.ACTION_UP:
                    // Clearing the reference after immediate removal lets addShitView build a new
                    // icon next time.
                    windowManager.removeViewImmediate(shitView);
                    shitView = null;
                    long now = System.currentTimeMillis();
                    prefsEditor.putLong("wc_time", now);
                    prefsEditor.apply();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: down at raw (100,200) with the window at (-50,30); a move to
                    // (130,180) gives dx 30, dy -20 and a window at (-20,10).
                    int dx = (int) (e.getRawX() - touchStartRawX);
                    int dy = (int) (e.getRawY() - touchStartRawY);
                    shitParams.x = touchStartX + dx;
                    shitParams.y = touchStartY + dy;
                    windowManager.updateViewLayout(shitView, shitParams);
                    break;
            }
            return false;
        }
       };


    /**
     * Sets camera distance and dogScale for the orientation before the existence check, so those
     * static values change even when a puppy view already exists: portrait gives 150 and 61.5,
     * landscape 90 and 36. Adds the view only when none exists.
     */
    public static void addPuppyIfAbsent() {
        // While go_home is set and run_main is not (absent counts as false here), the house shows
        // instead of the puppy, so nothing changes.
        if (prefs.getBoolean("go_home", false) && !prefs.getBoolean("run_main", false)) return;

        if (portrait) {

            DogRenderer.cameraDistance = 150;
            PuppySurfaceView.dogScale = (float) (DogRenderer.cameraDistance*0.41);
        } else {

            DogRenderer.cameraDistance = 90;
            PuppySurfaceView.dogScale = (float) (DogRenderer.cameraDistance*0.4);
        }


        // Keeps a single puppy window.
        if (puppyView != null) return;

        addPuppyView();
    }


    private static void addPuppyView() {

        // Full-screen window flagged not touchable and not focusable, so input goes to whatever
        // lies underneath; Android O and later require TYPE_APPLICATION_OVERLAY.
        puppyParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                0,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Start point is the saved house offset plus 10 dp right and 30 dp down, e.g. (30, 90) px
        // more at density 3. The two checks below may replace it, and the input-lock target wins
        // if both apply.
        int x,y;
        if (portrait) {
            x = (int) (prefs.getInt("house_last_x", 0) + (10 * density));
            y = (int) (prefs.getInt("house_last_y", 0) + (30 * density));
        } else {
            x = (int) (prefs.getInt("house_last_x2", 0) + (10 * density));
            y = (int) (prefs.getInt("house_last_y2", 0) + (30 * density));
        }

        // Here an absent run_main counts as true, so the cushion position is used before the key
        // is first written.
        if (prefs.getBoolean("run_main", true)) {
            x = MainActivity.cushionX;
            y = MainActivity.cushionY;
        }
        if (MainActivity.isInputLocked) {
            x = MainActivity.targetX;
            y = MainActivity.targetY;
        }

        // x and y go to the view's constructor; puppyParams.x and y stay 0.
        puppyParams.gravity = Gravity.CENTER;

        puppyView = new PuppySurfaceView(appContext,x,y);
        windowManager.addView(puppyView, puppyParams);

    }

    /**
     * Builds the house window at the saved offset for the current orientation, sized houseSize dp
     * square. Does nothing while run_main is set or when a house already exists.
     */
    public static void addHouseView() {
        if (prefs.getBoolean("run_main", false)) return;
        if (houseView != null) return;
        houseParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        int x,y;
        if (portrait) {
            x = prefs.getInt("house_last_x", 0);
            y = prefs.getInt("house_last_y", 0);
        } else {
            x = prefs.getInt("house_last_x2", 0);
            y = prefs.getInt("house_last_y2", 0);
        }

        // With CENTER gravity x and y are offsets from the screen centre, matching the symmetric
        // bounds in computeScreenBounds and the saved values.
        houseParams.gravity = Gravity.CENTER; // 초기 중심 기준

        Resources mRes = appContext.getResources();
        Drawable mIcon = ResourcesCompat.getDrawable(mRes, R.drawable.house, null);
        houseView = new ImageView(appContext);
        houseView.setImageDrawable(mIcon);
        houseParams.x = x;
        houseParams.y = y;
        houseParams.width = (int) (houseSize * density);
        houseParams.height = (int) (houseSize * density);
        windowManager.addView(houseView, houseParams);
        houseView.setOnTouchListener(houseTouchListener);
    }

    /**
     * The null check lets callers run it whether or not the menu is open; both references are
     * nulled so createMenu inflates a fresh menu next time.
     */
    private static void removeMenuLayout() {
        if (menuContainer != null) {
            windowManager.removeView(menuContainer);
            menuContainer.removeAllViews();
            menuRoot.removeAllViews();
            menuContainer = null;
            menuRoot = null;
        }
    }

    /**
     * If removal throws, the exception is dropped and puppyView keeps its reference.
     */
    public static void removePuppyView() {

        if (puppyView != null) {
            try {
                windowManager.removeView(puppyView);
                puppyView = null;
            } catch (Exception e) {
            }
        }
    }


    /**
     * Each step has its own try, so a failing visibility change or removal still lets releaseDog
     * run and the reference be cleared.
     */
    public static void destroyPuppy() {
        if (windowManager != null && puppyView != null) {
            try {
                showPuppyViews();
            } catch (Exception e) {

            }
            try {
                windowManager.removeView(puppyView);
            } catch (Exception e) {
            }
            PuppySurfaceView.releaseDog();
            puppyView.destroyDrawingCache();
            puppyView = null;
        }
    }




    /**
     * Closes the menu first. When no puppy exists, go_home is committed false synchronously before
     * addPuppyIfAbsent, because that method returns early while go_home is true and run_main
     * false. The renderer flags are then reset, and the house is removed 100 ms later. An existing
     * puppy view is just made visible.
     */
    public static void showPuppyView() {
        removeMenuLayout();
        if (puppyView == null) {
            prefsEditor.putBoolean("go_home", false);
            prefsEditor.commit();
            addPuppyIfAbsent();
            DogRenderer.angle = 0;
            DogRenderer.autoRepeat = false;
            DogRenderer.paused = false;
            DogRenderer.autoNext = true;
            DogRenderer.applyAnimState();

            // Handler bound to the calling thread's looper; the runnable runs there after the
            // delay.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    joon.pat_puppy.glViewService.removeHouseView();
                    handler.removeMessages(0);
                }
            }, 100);
        } else {
            puppyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets PuppySurfaceView.isDragging, which gates houseTouchListener, and closes the menu too
     * because it is placed at the house position.
     */
    public static void removeHouseView() {
        PuppySurfaceView.isDragging = false;
        if (houseView != null) {
            try {
                windowManager.removeView(houseView);
                houseView = null;
            } catch (Exception e) {
            }
        }
        removeMenuLayout();
    }

    /**
     * Checking visibility first skips redundant setVisibility calls; the shadow view is a static
     * on PuppySurfaceView and is hidden along with the puppy.
     */
    public static void hidePuppyViews() {
        if (puppyView != null && puppyView.getVisibility() != View.GONE) {
            puppyView.setVisibility(View.GONE);
        }
        if (PuppySurfaceView.shadowView != null && PuppySurfaceView.shadowView.getVisibility() != View.GONE) {
            PuppySurfaceView.shadowView.setVisibility(View.GONE);
        }
    }

    public static void showPuppyViews() {
        if (puppyView != null && puppyView.getVisibility() != View.VISIBLE) {
            puppyView.setVisibility(View.VISIBLE);
        }
        if (PuppySurfaceView.shadowView != null && PuppySurfaceView.shadowView.getVisibility() != View.VISIBLE) {
            PuppySurfaceView.shadowView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the renderer paused in animation state 21 with no automatic repeat or advance;
     * handleAction calls this after showing the puppy for action 1.
     */
    public static void resumePuppy() {
        DogRenderer.paused = true;
        DogRenderer.autoRepeat = false;
        DogRenderer.autoNext = false;
        DogRenderer.animState = 21;
        DogRenderer.applyAnimState();
    }

    /**
     * Unpaused, auto-advancing renderer in animation state 7.
     */
    public static void resetPuppyState() {
        DogRenderer.paused = false;
        DogRenderer.autoRepeat = false;
        DogRenderer.autoNext = true;
        DogRenderer.animState = 7;
        DogRenderer.applyAnimState();
    }

    /**
     * Hides the icon but keeps its window and listener.
     */
    public static void hideShitView() {
        if (shitView != null) {
            shitView.setVisibility(View.GONE);
        }
    }

    public static void showShitView() {
        if (shitView != null) {
            shitView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops the reference without removing the window; onDestroy removes the window before calling
     * this.
     */
    public static void clearShitView() {
        shitView = null;
    }






    /**
     * Works as a toggle: builds and adds the menu when it is absent, otherwise removes it. The
     * menu takes the house's x and y, so houseParams must already be set, as it is when the house
     * listener opens it.
     */
    private static void createMenu() {
        if (menuContainer == null) {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(LAYOUT_INFLATER_SERVICE);

            menuContainer = new LinearLayout(appContext.getApplicationContext());
            menuContainer.setLayoutParams(new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));
            menuContainer.setOrientation(LinearLayout.VERTICAL);

            // Inflated with attachToRoot false and added to the container only after the click
            // listener is set.
            menuRoot = (LinearLayout)inflater.inflate(R.layout.activity_main03, menuContainer,false);
            circleMenu = menuRoot.findViewById(R.id.id_menulayout2);

            circleMenu.setMenuItemIconsAndTexts(menuIcons, menuLabels);
            circleMenu.setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener()
            {
                @Override
                public void itemClick(View view, int position) {
                    // Position 0 shows the puppy; 1 opens MainActivity and clears go_home; 2 and 3
                    // show the puppy, set the feeding or wc flag and clear the other, then open
                    // MainActivity.
                    switch (position) {
                        case 0:
                            showPuppyView();
                            break;
                        case 1:
                            // Starting an activity from a service context needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            Intent i = new Intent(appContext, MainActivity.class);
                            i.setAction(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            appContext.startActivity(i);
                            prefsEditor.putBoolean("go_home", false).commit();
                            break;
                        case 2:
                            showPuppyView();
                            MainActivity.isFeeding = true; MainActivity.isWcPending = false;
                            i = new Intent(appContext, MainActivity.class);
                            i.setAction(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            appContext.startActivity(i);
                            break;
                        case 3:
                            showPuppyView();
                            MainActivity.isWcPending = true; MainActivity.isFeeding = false;
                            i = new Intent(appContext, MainActivity.class);
                            i.setAction(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            appContext.startActivity(i);
                            break;

                    }

                }

                @Override
                public void itemCenterClick(View view) {
                    // A tap on the centre closes the menu.
                    dismissMenu();
                }
            });

            menuContainer.addView(menuRoot);

            // 전체 뷰 add
            menuParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // 153 dp square, e.g. 382 px at density 2.5 after int truncation.
            menuParams.width = (int) (153 * density);
            menuParams.height = (int) (153 * density);

            menuParams.x = houseParams.x;
            menuParams.y = houseParams.y;
            windowManager.addView(menuContainer, menuParams);
        }
        else {
            removeMenuLayout();
        }
    }

    /**
     * On Android M and later asks MainActivity.canDrawOverlays and stops the service when it
     * returns false; below M it returns true.
     */
    private boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!MainActivity.canDrawOverlays(this)) {
                stopSelf(); // Stop the Service immediately
                return false;
            }
        }
        return true;
    }

    private class ServiceBinder extends Binder {
    }

    /**
     * Returning null means clients cannot bind; the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True when more than 43200000 ms (12 hours) have passed since food_time. An absent key
     * defaults to 13 hours ago, so it counts as due.
     */
    private boolean isFoodTimeDue() {
        long now = System.currentTimeMillis();
        long foodTime = prefs.getLong("food_time", now - 13 * 60 * 60 * 1000);
        return (now - foodTime) > 43200000;
    }

    /**
     * Moves an existing house window to the saved offset for the current orientation;
     * onConfigurationChanged calls it only when houseView is non-null.
     */
    private void restoreHousePosition() {
        int hx, hy;
        if (portrait) {
            hx = prefs.getInt("house_last_x", 0);
            hy = prefs.getInt("house_last_y", 0);
        } else {
            hx = prefs.getInt("house_last_x2", 0);
            hy = prefs.getInt("house_last_y2", 0);
        }
        houseParams.x = hx;
        houseParams.y = hy;
        windowManager.updateViewLayout(houseView, houseParams);
    }

    /**
     * Skipped while run_main is set, including when it is absent. After more than 12 hours since
     * wc_time, one tissue_more unit is spent and the timer restarted if any remain, e.g. 2 becomes
     * 1 and wc_time becomes now; otherwise the icon is added.
     */
    private void checkWcTimer() {
        if (prefs.getBoolean("run_main", true)) return;
        long now = System.currentTimeMillis();
        if (now - prefs.getLong("wc_time", now - 13*60*60*1000) > 43200000) { // > 12 hours
            if (prefs.getInt("tissue_more", 0) > 0) {
                prefsEditor.putInt("tissue_more", prefs.getInt("tissue_more", 0) - 1);
                prefsEditor.apply();
                prefsEditor.putLong("wc_time", now);
                prefsEditor.apply();
            }
            else addShitView();
        }
    }

    /**
     * Places a 40 dp icon at a random point converted to an offset from the centre: on a 1080 px
     * wide screen a random x of 100 gives 100 - 540 = -440. Does nothing if an icon already
     * exists.
     */
    private void addShitView() {
        if (shitView == null) {
            shitParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE ,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            shitParams.gravity = Gravity.CENTER;

            Resources mRes = getResources();
            Drawable mIcon = ResourcesCompat.getDrawable(mRes, R.drawable.shit, null);
            shitView = new ImageView(appContext);
            shitView.setImageDrawable(mIcon);
            shitParams.width = (int) (40 * density);
            shitParams.height = (int) (40 * density);

            Random r = new Random();
            int x = r.nextInt(screenWidth);
            int y = r.nextInt(screenHeight);
            shitParams.x = x - (screenWidth/2);
            shitParams.y = y - (screenHeight/2);
            windowManager.addView(shitView, shitParams);

            shitView.setOnTouchListener(shitTouchListener);
        }
    }

    /**
     * Sets the statics that every overlay method relies on; the context is the service itself.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        instance = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        density = appContext.getResources().getDisplayMetrics().density;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
    }

    /**
     * Tears down in order: puppy, then house and menu, then the icon window before its reference
     * is cleared, and finally the instance.
     */
    @Override
    public void onDestroy() {
        destroyPuppy();
        removeHouseView();
        if (shitView != null) windowManager.removeView(shitView);
        clearShitView();
        instance = null;
        super.onDestroy();
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed; the permission check
     * returns that code too.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without the overlay no action can run, so none is left pending.
        if (!checkOverlayPermission()) {
            pendingAction = -1;
            return START_STICKY;
        }

        // Running onConfigurationChanged on each start sets screenWidth, screenHeight and portrait
        // and picks the overlays before handleAction and checkWcTimer, which may need those sizes
        // for addShitView.
        Configuration config = Resources.getSystem().getConfiguration();
        onConfigurationChanged(config);

        if (pendingAction != -1) handleAction();

        checkWcTimer();

        // Clears AppstickerActivity.puppyEnabled on each successful start.
        if (joon.pat_puppy.AppstickerActivity.puppyEnabled) {
            joon.pat_puppy.AppstickerActivity.puppyEnabled = false;
        }

        return START_STICKY;
    }

    /**
     * Example: a 1080x2340 screen at density 3 gives a 180 px house, maxX 450 and maxY 1080, so an
     * x of 600 becomes 450.
     */
    private static void clampHousePosition() {
        if (houseParams.x < minX) houseParams.x = minX;
        if (houseParams.x > maxX) houseParams.x = maxX;
        if (houseParams.y < minY) houseParams.y = minY;
        if (houseParams.y > maxY) houseParams.y = maxY;
    }

    /**
     * Ignores all touches while PuppySurfaceView.isDragging is set. A move beyond 10 px closes the
     * menu and drags the clamped house. A release within 10 px on both axes counts as a tap and
     * toggles the menu; any other release clamps, moves and saves the position. A delta of exactly
     * 10 on release counts as a drag.
     */
    private static View.OnTouchListener houseTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!PuppySurfaceView.isDragging) {
                        touchStartRawX = (int) event.getRawX();
                        touchStartRawY = (int) event.getRawY();
                        touchStartX = houseParams.x;
                        touchStartY = houseParams.y;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!PuppySurfaceView.isDragging) {
                        int dx = (int) (event.getRawX() - touchStartRawX);
                        int dy = (int) (event.getRawY() - touchStartRawY);
                        if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                            dismissMenu();
                        }
                        houseParams.x = touchStartX + dx;
                        houseParams.y = touchStartY + dy;
                        clampHouse();
                        // The null check covers a house removed while a move event is still
                        // arriving.
                        if (houseView != null) windowManager.updateViewLayout(houseView, houseParams);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!PuppySurfaceView.isDragging) {
                        int dx2 = (int) (event.getRawX() - touchStartRawX);
                        int dy2 = (int) (event.getRawY() - touchStartRawY);

                        // 클릭으로 처리 (임계값 이내일 경우)
                        if (Math.abs(dx2) < 10 && Math.abs(dy2) < 10) {
                            // openMenu goes through createMenu, so a second tap closes the open
                            // menu.
                            openMenu();
                        } else {
                            houseParams.x = touchStartX + dx2;
                            houseParams.y = touchStartY + dy2;
                            clampHouse();
                            windowManager.updateViewLayout(houseView, houseParams);
                            saveHouse(); // 위치만 저장
                        }
                    }
                    break;
            }
            return false;
        }
    };


    /**
     * Package-level entry points to the private helpers; each passes straight through.
     */
    static void clampHouse() {
        clampHousePosition();
    }

    static void openMenu() {
        createMenu();
    }

    static void dismissMenu() {
        removeMenuLayout();
    }

    static void saveHouse() {
        saveHousePosition();
    }

    /**
     * Halves the screen size and subtracts half the house size so the icon stays fully visible
     * around the centre origin; the minimums mirror the maximums.
     */
    private static void computeScreenBounds() {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        maxX = (screenWidth / 2) - (int)(houseSize * density) / 2;
        maxY = (screenHeight / 2) - (int)(houseSize * density) / 2;
        minX = -maxX;
        minY = -maxY;
    }

    /**
     * commit writes synchronously, so the saved position is on disk before the method returns.
     */
    private static void saveHousePosition() {
        if (portrait) {
            prefsEditor.putInt("house_last_x", houseParams.x);
            prefsEditor.putInt("house_last_y", houseParams.y);
        } else {
            prefsEditor.putInt("house_last_x2", houseParams.x);
            prefsEditor.putInt("house_last_y2", houseParams.y);
        }
        prefsEditor.commit();
    }

    /**
     * Recomputes bounds, then both orientations follow the same steps apart from the portrait
     * flag. With run_main set, the house is removed and a puppy added if none exists. Otherwise
     * polling starts when no action is pending; with go_home set the house is added or
     * repositioned and the method returns, and without it a puppy is added if absent. Any other
     * orientation returns after the bounds update.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        computeScreenBounds();
        switch(newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                portrait = false;
                if (prefs.getBoolean("run_main", false)) {
                    removeHouseView();
                    if (puppyView != null) return;
                } else {
                    // Polling is started only when no action is waiting.
                    if (pendingAction == -1) ForegroundAppWatcher.startPolling(appContext);
                    if (prefs.getBoolean("go_home", false)) {
                        if (houseView == null) addHouseView();
                        else restoreHousePosition();
                        return;
                    } else {
                        if (puppyView != null) return;
                    }
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                portrait = true;
                if (prefs.getBoolean("run_main", false)) {
                    removeHouseView();
                    if (puppyView != null) return;
                } else {
                    if (pendingAction == -1) ForegroundAppWatcher.startPolling(appContext);
                    if (prefs.getBoolean("go_home", false)) {
                        if (houseView == null) addHouseView();
                        else restoreHousePosition();
                        return;
                    } else {
                        if (puppyView != null) return;
                    }
                }
                break;
            default:
                return;
        }
        addPuppyIfAbsent();
    }

    /**
     * Action 1 stops polling and, guarded by ready, saves and clears go_home, keeps the old
     * use_puppy in MyServiceReceiver.active, forces use_puppy on, and shows a paused puppy. Action
     * 0 restores use_puppy, chooses the animation by isFoodTimeDue and stores go_home, then 3
     * seconds later shows or hides the dog, restarts polling when go_home is false, stops the
     * service if use_puppy is off or the screen is off, and clears pendingAction.
     */
    private void handleAction() {
            if (pendingAction == 1) { // from ForegroundAppWatcher
                joon.pat_puppy.ForegroundAppWatcher.stopPolling();
                if (ready) {
                    ready = false;
                    wasGoHome = prefs.getBoolean("go_home", false);
                    prefsEditor.putBoolean("go_home", false).commit();

                    joon.pat_puppy.MyServiceReceiver.active = prefs.getBoolean("use_puppy", true); prefsEditor.putBoolean("use_puppy", true).apply();
                    // startService on the running service delivers another onStartCommand with
                    // pendingAction still 1, and ready, already false, keeps that call from
                    // repeating this block.
                    if (puppyView == null) startService(new Intent(this, glViewService.class));
                    showPuppyView();

                    resumePuppy();
                }
            }

            if (pendingAction == 0) {
                prefsEditor.putBoolean("use_puppy", joon.pat_puppy.MyServiceReceiver.active).apply();
                boolean isFoodTimeDue = isFoodTimeDue();
                DogRenderer.paused = false;
                // Food due: the dog is centred and go_home committed false; not due: the go_home
                // saved by action 1 is written back.
                if (isFoodTimeDue) {
                    DogRenderer.autoRepeat = true;
                    DogRenderer.autoNext = false;
                    DogRenderer.resumePending = false;
                    DogRenderer.animState = 21;
                    DogRenderer.applyAnimState();
                    PuppySurfaceView.moveDogTo(0, 0);
                    prefsEditor.putBoolean("go_home", false);
                } else {
                    DogRenderer.autoRepeat = false;
                    DogRenderer.autoNext = true;
                    DogRenderer.resumePending = false;
                    DogRenderer.animState = 21;
                    DogRenderer.applyAnimState();
                    prefsEditor.putBoolean("go_home", wasGoHome);
                }
                prefsEditor.commit();

                final Handler handler = new Handler();
                // The 3-second delay lets the animation state set above play before visibility and
                // service shutdown are decided.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFoodTimeDue()) {
                            if ((ScreenOnReceviver.screenOn) && (!prefs.getBoolean("run_main", true))) {
                                if (puppyView != null && puppyView.getVisibility() == View.VISIBLE) PuppySurfaceView.showDog();
                            }
                        } else if (prefs.getBoolean("go_home", false)){
                            if (ScreenOnReceviver.screenOn) PuppySurfaceView.hideDog();
                        }
                        if (!prefs.getBoolean("go_home", false)) joon.pat_puppy.ForegroundAppWatcher.startPolling(appContext);
                        if (!prefs.getBoolean("use_puppy", true)) {
                            stopService(new Intent(appContext, glViewService.class));
                            PuppySurfaceView.releaseDog();
                        }
                        // With the screen off the service is stopped whatever the preferences say.
                        if (!ScreenOnReceviver.screenOn) stopService(new Intent(appContext, glViewService.class));
                        pendingAction = -1;
                        handler.removeMessages(0);
                    }
                }, 3000);
                // ready returns to true at once, before the delayed runnable has run.
                ready = true;
            }
    }
}
