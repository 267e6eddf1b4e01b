/*
 * Each property runs findViewById every time it is read, so nothing is cached and each read costs
 * a view-tree search. The declared types are non-null, so a read before the layout is set, or on
 * an activity whose layout lacks the id, throws at that read instead of yielding null.
 */
package kotlinx.android.synthetic.main.activity_search_record

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xk.flash.R

// The views of activity_search_record that SearchRecordListActivity reads by their ids, as the
// kotlin-android-extensions plugin used to generate them.
val Activity.rv_list: RecyclerView get() = findViewById(R.id.rv_list)
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
val Activity.iv_start_search: ImageView get() = findViewById(R.id.iv_start_search)
val Activity.iv_sort: ImageView get() = findViewById(R.id.iv_sort)
val Activity.ed_search: EditText get() = findViewById(R.id.ed_search)
/**
 * The seven tab_* properties are independent lookups: a caller that updates every tab searches the
 * view tree seven times.
 */
val Activity.tab_phone: TextView get() = findViewById(R.id.tab_phone)
val Activity.tab_pad: TextView get() = findViewById(R.id.tab_pad)
val Activity.tab_laptop: TextView get() = findViewById(R.id.tab_laptop)
val Activity.tab_car: TextView get() = findViewById(R.id.tab_car)
val Activity.tab_screen: TextView get() = findViewById(R.id.tab_screen)
val Activity.tab_tv: TextView get() = findViewById(R.id.tab_tv)
val Activity.tab_watch: TextView get() = findViewById(R.id.tab_watch)
