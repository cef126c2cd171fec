// Stand-in for the support library's AppCompatActivity, which cannot run here: the app calls
// nothing on it beyond android.app.Activity, so the platform activity serves.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
