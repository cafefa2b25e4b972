/*
 * Launches the package's launcher activity under Robolectric and prints each visible text or hint
 * in its view tree, indented by depth; it runs only when the launch system property is true.
 */
package de.brabevia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example run: mvn -q test -Dtest=LaunchApp -Dlaunch=true  (skipped in a plain mvn test). */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test public void launch() throws Exception {
    // Boolean.getBoolean reads a system property, so without -Dlaunch=true the assumption fails
    // and JUnit marks the test as skipped, not failed.
    Assume.assumeTrue(Boolean.getBoolean("launch"));
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, 0);
    // The first matching activity is used; an empty result list throws IndexOutOfBoundsException
    // here.
    String name = found.get(0).activityInfo.name;
    @SuppressWarnings("unchecked")
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
    Activity a = Robolectric.buildActivity(cls, main.setClassName(RuntimeEnvironment.getApplication(), name))
        .setup().get();
    System.out.println("launched " + name);
    dump(a.getWindow().getDecorView(), "");
  }

  private static void dump(View v, String indent) {
    // A view that is invisible or gone is skipped along with all its children.
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      // An empty text falls back to the hint, so an empty input field still prints its hint.
      CharSequence shown = t.getText().length() > 0 ? t.getText() : t.getHint();
      if (shown != null && shown.length() > 0) System.out.println(indent + v.getClass().getSimpleName() + ": " + shown);
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
    }
  }
}
