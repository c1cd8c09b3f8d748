package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity: the library uses nothing of it beyond
 * {@link Activity}, which it extends and nothing more.
 */
public class AppCompatActivity extends Activity {
}
