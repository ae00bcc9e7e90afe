package com.teltezo.coinplix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.functions.GetTimeServer;
import com.squareup.picasso.PicassoProvider;
import com.teltezo.coinplix.utilities.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, playing the host's part: `mvn -q test -Dtest=StartApp`.
 * Starts the getTime stand-in, points the getTime setting at it, launches LoginActivity (the
 * launcher) and prints what the screen shows. Not named *Test, so the ordinary test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        GlobalVariables.getTimeUrl = GetTimeServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
