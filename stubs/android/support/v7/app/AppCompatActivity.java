// Stand-in for the old support library's AppCompatActivity, which dirchooser 3.2 extends (it calls
// only the constructor, onCreate and onOptionsItemSelected). The real support library clashes
// with AndroidX, so the old name is AndroidX's AppCompatActivity. Compiled by build/resources.sh
// before Kotlin, which resolves the binary DirectoryChooserActivity's supertype from the class path.
package android.support.v7.app;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
}
