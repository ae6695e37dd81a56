/*
 * Shows a swipeable full screen gallery of photos and videos. The companion newInstance packs the
 * file list and a start position into intent extras and starts the activity; initUI reads them
 * back, hands the list to GalleryViewPagerAdapter, links the tabs to the pager and jumps to the
 * start page.
 */
package si.peldero.facility.gallery

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.common.BaseActivity

class GalleryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallery_activity)

        initUI()
    }

    private fun initUI() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

        // Missing extras yield an empty list, so the pager simply shows no pages.
        val photoFileList: List<PhotoFile> = intent?.extras?.getParcelableArrayList("photo_files") ?: emptyList()
        val viewPagerAdapter = GalleryViewPagerAdapter(this, supportFragmentManager, photoFileList)
        val view_pager = findViewById<ViewPager>(R.id.view_pager)
        view_pager.adapter = viewPagerAdapter
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(view_pager)

        // Defaults to the first page when no position was passed.
        view_pager.currentItem = intent?.extras?.getInt("position", 0) ?: 0

        findViewById<View>(R.id.back_arrow).setOnClickListener { onBackPressed() }

        // WE HID THE DOWNLOAD BUTTON
        val download = findViewById<View>(R.id.download)
        download.visibility = View.GONE
        download.setOnClickListener {
        }
    }

    companion object {

        fun newInstance(context: Context, photoFileList: List<PhotoFile>, position: Int) {
            val intent = Intent(context, GalleryActivity::class.java)

            val extras = Bundle().apply {
                // Copied into an ArrayList because the Bundle API takes only that type.
                putParcelableArrayList("photo_files", ArrayList(photoFileList))
                putInt("position", position)
            }
            intent.putExtras(extras)

            context.startActivity(intent)
        }
    }
}
