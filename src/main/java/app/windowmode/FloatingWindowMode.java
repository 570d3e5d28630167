/*
 * Declares the abstract contract that every window-mode implementation fulfils for an activity.
 * WindowModeFactory returns one of these, choosing the subclass by device type and launch intent.
 * The only concrete logic here is the static floating-mode check.
 */
package app.windowmode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.floating.FloatingWindowHost;
import app.floating.WindowCallback;
import app.floating.WindowListener;

import miuix.appcompat.app.AppCompatActivity;

/**
 * 各窗口模式的公共接口
 */
public abstract class FloatingWindowMode implements FloatingWindowHost {
    /**
     * Returns true only when the context is an AppCompatActivity that itself reports
     * floating-window mode; any other context, including null, gives false.
     */
    public static boolean isInFloatingWindowMode(Context context) {
        return context instanceof AppCompatActivity && ((AppCompatActivity) context).isInFloatingWindowMode();
    }

    abstract public void setFullScreen(boolean fullScreen);

    abstract public void setFloating(boolean float2);

    abstract public void setTransparent(boolean trans);


    abstract public void refresh();

    abstract public void setCallback(WindowCallback callback);

    abstract public boolean isShowing();

    abstract public void attach();

    abstract public void detach();

    abstract public void release();

    abstract public void enable();

    abstract public boolean isEnabled();

    abstract public View getTargetView();

    abstract public ViewGroup.LayoutParams getLayoutParams();

    @SuppressLint("ClickableViewAccessibility")
    abstract public void setupView(View view, boolean create);

    /**
     * The phone and tablet subclasses decide this from the current ScreenInfo, each with its own
     * thresholds.
     */
    abstract public boolean isPadLayout();

    abstract public ViewGroup createContainer(View view, boolean dummy);

    abstract public void setListener(WindowListener listener);

}
