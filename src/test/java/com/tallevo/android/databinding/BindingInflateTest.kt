package com.tallevo.android.databinding

import androidx.appcompat.app.AppCompatActivity
import com.tallevo.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {

  @Test
  fun dataBindingLayoutsInflateThroughTheMapper() {
    Robolectric.buildActivity(AppCompatActivity::class.java).setup().use { controller ->
      val activity = controller.get()
      activity.setTheme(R.style.Theme_TallevoAndroid)

      val main = ActivityMainBinding.inflate(activity.layoutInflater)
      assertNotNull(main.btnAdminAccess)
      assertNotNull(main.tilePowerValue)
      assertNotNull(main.btnProvisionQr)

      val gallery = ActivityPhotoGalleryBinding.inflate(activity.layoutInflater)
      assertNotNull(gallery.photoRecyclerView)
      assertEquals(3, gallery.tabLayout.tabCount)
    }
  }
}
