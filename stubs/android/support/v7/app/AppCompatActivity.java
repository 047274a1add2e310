// Stand-in for the support library's AppCompatActivity (appcompat-v7 cannot load here): only the
// members the app calls, handing on to the platform's Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
    public ActionBar getSupportActionBar()
    {
        android.app.ActionBar actionBar = getActionBar();
        // Each call makes a new wrapper, unlike appcompat, which returns one cached instance.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
