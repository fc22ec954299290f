/*
 * Keeps a draggable overlay button showing the cart count above other windows. onStartCommand
 * creates or repositions the FloatView using the shared SysData.floatLayoutParams and starts a 100
 * ms timer. Each tick posts to a main-thread Handler, which shows the view only while this app's
 * package is in front and the count is positive. Cart changes arrive through EventBus, dragging
 * moves the window, and a tap opens login or the cart. The overlay's latest position is published
 * in the static locationInWindow.
 */
package com.ralmetix.hwmarket.assembly.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.ralmetix.hwmarket.assembly.widget.FloatView;
import com.ralmetix.hwmarket.data.event.TrolleyCartChangeEvent;
import com.ralmetix.hwmarket.data.sysdata.SysData;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.main.HomeTrolleyActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatService extends Service implements View.OnTouchListener, View.OnClickListener{

    private FloatView floatView;
    private int screenWidth = 0;
    private int screenHeight = 0;

    private Timer timer = new Timer();
    /**
     * This first task is never scheduled; createFloatView cancels and replaces it. java.util.Timer
     * rejects a task that has already been scheduled, so each start needs a fresh TimerTask.
     */
    private TimerTask curTimerTask = getTimerTask();
    private WindowManager windowManager;
    /**
     * Fully qualified class names of activities during which the overlay stays hidden even though
     * this app is in front.
     */
    private List<String> HideActivityNames = new ArrayList<String>();

    /**
     * Bound to the thread that creates the service, which is the main thread, so the timer's
     * background ticks are moved here before the view is touched.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (floatView != null) {
                boolean isShow = isTopApplicationEqCurrentApplication();
                floatView.startAnimation(AnimationUtils.loadAnimation(FloatService.this,
                        isShow ? R.anim.abc_fade_in : R.anim.abc_fade_out));
                // Visible only when the app is in front and the count is above zero. For example,
                // a count of 3 while another app is in front gives GONE.
                floatView.setVisibility(floatView.getNum() > 0 && isShow ? View.VISIBLE : View.GONE);
            }
        }
    };

    private TimerTask getTimerTask(){
        return new TimerTask(){
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
    }

    public void onCreate(){
        super.onCreate();
        // Lets onEventMainThread receive TrolleyCartChangeEvent; it is paired with the unregister
        // in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createFloatView();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and rebuilds the view.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);
        // The task and timer are stopped before the view is removed, so no later tick touches a
        // detached view.
        curTimerTask.cancel();
        curTimerTask = null;
        timer.purge();
        timer.cancel();
        timer = null;
        removeFloatView();

        super.onDestroy();
    }


    private void createFloatView(){

        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }

        if ((screenHeight == 0 || screenWidth == 0)) {
            DisplayMetrics dm = DeviceUtils.getScreenInfo(this);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

        // The shared SysData object is changed through its reference, so the drag code and any
        // other reader of SysData.floatLayoutParams see the same position. Each start resets that
        // position to the right edge at half height.
        WindowManager.LayoutParams layoutParams = SysData.floatLayoutParams;
        layoutParams.flags =WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // TYPE_PHONE with NOT_FOCUSABLE and NOT_TOUCH_MODAL lets the window float over other apps
        // while key input and touches outside it still reach the windows beneath.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Example: on a 1080×1920 screen the view starts at x 1020, y 960.
        layoutParams.x = screenWidth - 60;
        layoutParams.y = screenHeight/2;

        if (floatView == null) {
            floatView = new FloatView(this);
            floatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            floatView.setOnTouchListener(this);
            floatView.setOnClickListener(this);

            windowManager.addView(floatView, layoutParams);
        } else {
            windowManager.updateViewLayout(floatView, layoutParams);
        }

        // Measured with unspecified specs so the measured width and height are set before
        // locationInWindow is derived. With the example above and an 80×80 view, this gives 980
        // and 1000.
        floatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        locationInWindow = new int[2];
        locationInWindow[0] = layoutParams.x  - floatView.getMeasuredWidth()/2;
        locationInWindow[1] = layoutParams.y + floatView.getMeasuredHeight()/2;

        if (curTimerTask != null) {
            curTimerTask.cancel();
        }
        curTimerTask = getTimerTask();

        // The first tick runs immediately, then every 100 ms until the task or timer is cancelled.
        timer.schedule(curTimerTask, 0, 100);
    }

    private void updateFloatView(WindowManager.LayoutParams layoutParams){

        if (floatView != null && layoutParams != null) {
            windowManager.updateViewLayout(floatView, layoutParams);

            if (locationInWindow == null) {
                locationInWindow = new int[2];
            }
            // While dragging, the published location is the window origin plus a fixed 30 px on
            // each axis, unlike the half-size offsets used in createFloatView.
            locationInWindow[0] = SysData.floatLayoutParams.x + 30;
            locationInWindow[1] = SysData.floatLayoutParams.y + 30;
        }
    }

    private void removeFloatView(){

        // getParent() is non-null only while the view is attached, so a second call does not call
        // removeView again.
        if (floatView != null && floatView.getParent() != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

    private int posX = 0;
    private int posY = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Raw coordinates are relative to the screen, matching the window layout x and y that the
        // drag moves.
        int mx = (int)event.getRawX();
        int my = (int)event.getRawY();
        switch (event.getAction()) {
            // The down position is kept so that UP can tell a drag from a tap.
            case MotionEvent.ACTION_DOWN:
                posX = mx;
                posY = my;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                //拖动过则消费事件，不触发点击
                if (Math.abs(posX - mx) > 10 || Math.abs(posY - my) > 10)
                    return true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Places the window so the finger sits at five sixths of the view's width and
                // height. A 60 px wide view at raw x 500 gives x 450.
                SysData.floatLayoutParams.x = mx - 5 * floatView.getMeasuredWidth()/ 6;
                SysData.floatLayoutParams.y = my - 5 *floatView.getMeasuredHeight()/ 6;
                updateFloatView(SysData.floatLayoutParams);
                break;
        }

        // Returning false lets the view's own handling run, so a short tap still reaches onClick.
        return false;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // A null loginInfo is treated as logged out and sends the user to LoginActivity instead of
        // the cart.
        Class next = (UserToken.loginInfo == null ? LoginActivity.class : HomeTrolleyActivity.class);

        intent.setClass(FloatService.this, next);
        // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean isTopApplicationEqCurrentApplication(){

        try {
            ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            // Only the topmost task is queried. Any exception here, including an empty list,
            // returns false and hides the overlay.
            ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
            ComponentName topActivity = runningTaskInfo.topActivity;
            String packageName = topActivity.getPackageName();
            return !HideActivityNames.contains(topActivity.getClassName()) && packageName.equals(this.getPackageName());

        }catch (Exception err){
            err.printStackTrace();
        }

        return false;
    }

    /**
     * Static and public so other code can read where the overlay sits; it stays null until
     * createFloatView runs.
     */
    public static int[] locationInWindow;

    /**
     * EventBus calls this on the main thread, matched by the method name. It sets the count and
     * hides the view at zero without the foreground check, which the next timer tick applies.
     */
    public void onEventMainThread(TrolleyCartChangeEvent event){

        if (floatView != null) {
            floatView.setNum(event.atomicNumber, event.atomicMoney, event.isReset);
            floatView.setVisibility(floatView.getNum() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
