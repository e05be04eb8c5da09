// Stand-in for the support library's AppCompatActivity (served only as an AAR that Maven can't use):
// the app calls only plain Activity members, so this is android.app.Activity under that name.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty body, unlike the library class, which adds getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}
