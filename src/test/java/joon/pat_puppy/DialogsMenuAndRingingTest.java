package joon.pat_puppy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The room's dialogs, the house menu's flags and the phone's ringing, each reached as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class DialogsMenuAndRingingTest {

    private final Host host = new Host().grant();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    private static Dialog open(MainActivity room, int item) {
        room.findViewById(item).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The dress names the dog and titles the room, keeping the last name when cleared, and a new kind rebuilds the dog. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = RendererTest.TextureSpy.class)
    public void dressNamesAndRebuildsTheDog() {
        MainActivity room = host.launch();
        DogRenderer old = PuppySurfaceView.renderer;
        Dialog dress = open(room, R.id.image_dress);
        assertTrue(dress instanceof CustomDialog);
        ((EditText) dress.findViewById(R.id.edittext)).setText("Rex");
        dress.findViewById(R.id.radio2).performClick();
        host.pump();
        assertFalse(dress.isShowing());
        assertEquals("Rex", prefs.getString("puppy_name", null));
        assertEquals("Rex", RoomTest.text(room, R.id.title));
        assertEquals(3, prefs.getInt("kind_dog", 0));
        assertNotSame(old, PuppySurfaceView.renderer);
        host.frames(1);
        assertEquals(0xFF505050, RendererTest.TextureSpy.color);

        DogRenderer rebuilt = PuppySurfaceView.renderer;
        dress = open(room, R.id.image_dress);
        EditText name = dress.findViewById(R.id.edittext);
        name.setText("Max");
        name.setText("");
        dress.findViewById(R.id.radio2).performClick();
        host.pump();
        assertEquals("Max", prefs.getString("puppy_name", null));
        assertEquals("Max", RoomTest.text(room, R.id.title));
        assertSame(rebuilt, PuppySurfaceView.renderer);
    }

    /** Once an ad has loaded the wallet buys 4 food or 2 tissues with the reward; the closed ad disables it until the next loads. */
    @Test
    public void walletRewardBuysFoodAndTissues() throws Exception {
        MainActivity room = host.launch();
        View wallet = room.findViewById(R.id.image_wallet);
        assertTrue(wallet.isEnabled());
        for (int choice : new int[] {R.id.radio0, R.id.radio1}) {
            Dialog dialog = open(room, R.id.image_wallet);
            assertTrue(dialog instanceof ConfirmDialog);
            dialog.findViewById(choice).performClick();
            reward(room);
            while (dialog.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
            assertFalse(wallet.isEnabled());
            host.pump();
            assertTrue(wallet.isEnabled());
        }
        assertEquals(4, prefs.getInt("food_more", 0));
        assertEquals(2, prefs.getInt("tissue_more", 0));
        assertEquals("4", RoomTest.text(room, R.id.textView1));
        assertEquals("2", RoomTest.text(room, R.id.textView2));
    }

    /** The ad's listener earns the reward, as Google's ad does while it shows. */
    private static void reward(MainActivity room) throws Exception {
        Field ad = MainActivity.class.getDeclaredField("rewardedAd");
        ad.setAccessible(true);
        Object rewarded = ad.get(room);
        Field listener = rewarded.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        ((RewardedVideoAdListener) listener.get(rewarded)).onRewarded(new RewardItem());
    }

    /** The house menu's food item makes the room it opens feed the dog; its wc item sends the dog to the wc. */
    @Test
    public void menuFoodAndWcActInTheRoom() throws Exception {
        prefs.edit().putInt("food_more", 3).commit();
        MainActivity room = fromMenu(2);
        assertTrue(MainActivity.isFeeding);
        host.idle(200);
        assertEquals(1, DogState.itemType);
        long fed = Host.now();
        host.idle(5000);
        assertFalse(MainActivity.isFeeding);
        assertEquals(2, prefs.getInt("food_more", 0));
        assertEquals("2", RoomTest.text(room, R.id.textView1));
        assertTrue(prefs.getLong("food_time", 0) > fed);

        room.finish();
        host.pump();
        fromMenu(3);
        host.idle(100);
        assertTrue(MainActivity.isInputLocked);
        assertEquals(2, DogState.itemType);
        long went = Host.now();
        host.idle(4000);
        assertFalse(MainActivity.isWcPending);
        assertFalse(MainActivity.isInputLocked);
        assertTrue(prefs.getLong("wc_time", 0) > went);
    }

    /** Taps the house that glViewService shows while the dog is at home, then the menu's item, and returns the room it opens. */
    private MainActivity fromMenu(int item) throws Exception {
        HouseMenuTest.openMenu(HouseMenuTest.startHome(host)).getChildAt(item).performClick();
        host.pump();
        return host.room();
    }

    /** A ringing call with nothing pending brings the dog back barking the ringtone; idle ends it; ringing while pending is ignored. */
    @Test
    public void ringingCallBringsTheDogWithRingtone() {
        prefs.edit().putBoolean("run_main", false).putLong("wc_time", Host.now()).commit();
        host.app.startService(new Intent(host.app, AppStickerService.class));
        host.pump();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.pump();
        assertFalse(host.running(glViewService.class));

        call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(1, glViewService.pendingAction);
        assertTrue(DogRenderer.useRingtone);
        assertTrue(host.running(glViewService.class));

        call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(DogRenderer.useRingtone);
        assertEquals(0, glViewService.pendingAction);
        call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(DogRenderer.useRingtone);
        assertEquals(0, glViewService.pendingAction);
    }

    /** The phone enters a call state and broadcasts it, as Android does. */
    private void call(int state, String extra) {
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(state, "0101234");
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra));
        host.pump();
    }
}
