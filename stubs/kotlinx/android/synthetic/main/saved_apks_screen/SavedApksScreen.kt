// Stand-in for the kotlin-android-extensions synthetic views of saved_apks_screen, whose compiler
// plugin does not run inside kotlin-maven-plugin: the four views that SavedApksScreen takes.
package kotlinx.android.synthetic.main.saved_apks_screen

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.customviews.CustomTextView

val Activity.frameLayoutAdContainer: FrameLayout? get() = findViewById(R.id.frameLayoutAdContainer)
val Activity.recyclerViewSavedApks: RecyclerView? get() = findViewById(R.id.recyclerViewSavedApks)
val Activity.textViewLeft1: CustomTextView? get() = findViewById(R.id.textViewLeft1)
val Activity.imageViewLeft: ImageView? get() = findViewById(R.id.imageViewLeft)
