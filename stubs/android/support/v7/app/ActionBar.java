// Stand-in for the support library's ActionBar: only the members the app calls, handing on to the
// platform's action bar.
package android.support.v7.app;

public class ActionBar
{
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar)
    {
        this.actionBar = actionBar;
    }

    public void hide()
    {
        actionBar.hide();
    }

    public void setDisplayShowTitleEnabled(boolean showTitle)
    {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }
}
