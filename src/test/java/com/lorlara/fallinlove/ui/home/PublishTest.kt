/*
 * Walks an anchor through publishing a picture post or a video post from the home screen. open
 * grants storage reading, logs in, and taps home's publish button and a chooser entry. answer
 * feeds a result back to the picker or camera the screen started, and publish submits the text and
 * expects the success toast and a return to HomeActivity. The tests first hit the client's
 * validation toasts, then read the stored post back through the post list and the recommend feed.
 * Failed uploads are caused by answering with files that were never written or by stopping the
 * backend.
 */
package com.lorlara.fallinlove.ui.home

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lorlara.common.network.ApiFactory
import com.lorlara.common.widget.video.EmptyVideoView
import com.lorlara.fallinlove.AppTest
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.fallinlovdatasource.api.HomeApi
import com.lorlara.fallinlove.ui.mine.VideoPlayActivity
import com.lorlara.nim.ui.CaptureVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** J31, J32, J109: an anchor publishes a picture or a video post from the home screen. */
@RunWith(RobolectricTestRunner::class)
class PublishTest : AppTest() {

    /** Home's publish button, then the chooser's entry. */
    private fun open(entry: Int): Activity {
        // Storage reading is granted up front so picking from the album does not stop at a
        // permission request.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        loginAs("13900000001")
        // launch returns HomeActivity, whose HomeFragment holds the publish button; nextScreen
        // then builds the publish screen that the chosen entry started.
        launch(HomeActivity::class.java).find<HomeFragment>().requireView().tap(R.id.ivSelect)
        popup().tap(entry)
        return nextScreen()
    }

    /** Answers the picker (or the camera) the screen opened last. */
    private fun answer(screen: Activity, data: Intent, asked: Intent = last()) =
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, data)

    private fun publish(screen: Activity, text: String) {
        screen.findViewById<EditText>(R.id.etContent).setText(text)
        screen.findViewById<View>(R.id.btnPublish).performClick()
        // The success toast comes only after the uploads and the post request finish; the screen
        // then starts HomeActivity, which started() must find next.
        waitUntil { toast() == "发布成功" }
        assertEquals(HomeActivity::class.java.name, started().component!!.className)
    }

    /** The upload failed: the user is told, and the loading popup no longer holds the screen. */
    private fun uploadFailed() {
        waitUntil { toast() == "上传失败" }
        // The latest popup is the loading popup shown during upload; it must be dismissed on
        // failure, or the screen stays blocked.
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        // The toast is reset so the next call waits for a new failure toast instead of matching
        // this one.
        ShadowToast.reset()
    }

    @Test
    fun publishAPicturePost() {
        val screen = open(R.id.tvPublicPictures)
        // The empty-content check runs before the picture check, so the two toasts come in this
        // order.
        screen.findViewById<View>(R.id.btnPublish).performClick()
        assertEquals("分享内容不能为空", toast())
        screen.findViewById<EditText>(R.id.etContent).setText("新的照片")
        screen.findViewById<View>(R.id.btnPublish).performClick()
        assertEquals("图片不能为空", toast())
        val png = File(app.cacheDir, "photo.png")
        // A real 8×8 PNG is written so the picked file can be read and uploaded.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val grid = screen.findViewById<RecyclerView>(R.id.ivImg)
        // Row 0 of the empty grid is the add button that opens the picker.
        grid.row(0).performClick()
        // ten picked at once: the picker was asked for nine, so nine come back and fill the grid
        answer(screen, Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(png)).apply { repeat(9) { addItem(ClipData.Item(Uri.fromFile(png))) } } })
        waitUntil { grid.adapter!!.itemCount == 9 }

        publish(screen, "新的照片")
        // posts returns newest first, so the new post heads user 2's list; 13900000001 is user 2.
        val mine = posts("2")[0]
        assertEquals("新的照片", mine.content)
        // Type 1 marks a picture post; the video post below is type 2.
        assertEquals("1", mine.type)
        assertEquals(9, mine.images!!.size)
        // Each picture is stored under base_url's files/ path, which shows all nine uploads
        // succeeded.
        assertTrue(mine.images!!.all { it.startsWith(app.getString(R.string.base_url) + "files/") })
        val feed = ApiFactory.create(HomeApi::class.java).recommend(mapOf("page" to 1)).blockingFirst().data!!
        // The new post also heads the first page of the recommend feed, compared with equals.
        assertEquals(mine, feed[0])
    }

    @Test
    fun publishAVideoPostFromTheAlbumOrTheCamera() {
        val screen = open(R.id.tvPostVideo)
        // A 2048-byte file with an .mp4 name is what the album returns in this test.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        screen.findViewById<EditText>(R.id.etContent).setText("视频")
        screen.findViewById<View>(R.id.btnPublish).performClick()
        assertEquals("视频不能为空", toast())

        // vdTalent opens the source chooser while no video is set, and once one is set it opens
        // the preview screen instead.
        screen.findViewById<View>(R.id.vdTalent).performClick()
        popup().tap(R.id.tvPhoto)
        answer(screen, Intent().setData(Uri.fromFile(clip)))
        waitUntil { screen.findViewById<View>(R.id.ivDelete).isShown }
        screen.findViewById<View>(R.id.vdTalent).performClick()
        val preview = nextScreen()
        assertTrue(preview is VideoPlayActivity)
        assertTrue(preview.findViewById<EmptyVideoView>(R.id.videoPicture).findViewById<View>(R.id.start).isSelected)

        screen.findViewById<View>(R.id.ivDelete).performClick()
        // Gives the recording folder StatFs figures of 100000 total, free and available blocks, so
        // a free-space query on it returns them; the folder is under external files when they
        // exist, else internal files.
        ShadowStatFs.registerStats(File(app.getExternalFilesDir(null) ?: app.filesDir, "nim/video"), 100_000, 100_000, 100_000)
        screen.findViewById<View>(R.id.vdTalent).performClick()
        popup().tap(R.id.tvCamera)
        // last() returns the final intent that is not a permission request and empties the record,
        // so the capture screen is never built; only its intent is read.
        val camera = last()
        assertEquals(CaptureVideoActivity::class.java.name, camera.component!!.className)
        // The capture intent names the file to write; the test writes 1024 bytes there and answers
        // with the same path, as a finished recording would.
        val recorded = File(camera.getStringExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME)!!)
        recorded.parentFile!!.mkdirs()
        recorded.writeBytes(ByteArray(1024) { 7 })
        // camera is passed explicitly because last() already emptied the record, and answer's
        // default argument would call last() on an empty record and throw.
        answer(screen, Intent().putExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME, recorded.path), camera)
        waitUntil { screen.findViewById<View>(R.id.ivDelete).isShown }

        publish(screen, "我的视频")
        val mine = posts("2")[0]
        assertEquals("2", mine.type)
        // A video post keeps a single media url ending in .mp4, and its cover is a separate file.
        assertTrue(mine.images!!.single().endsWith(".mp4"))
        // Only the first four bytes are compared: 0x89 followed by PNG is the PNG file signature.
        assertEquals("\u0089PNG", String(URL(mine.cover).readBytes().copyOf(4), Charsets.ISO_8859_1)) // the cover is a picture
    }

    @Test
    fun aFailedUploadIsToldAndFreesTheScreen() {
        val pictures = open(R.id.tvPublicPictures)
        // gone.png is never created, so the picked file cannot be read for upload.
        pictures.findViewById<RecyclerView>(R.id.ivImg).row(0).performClick()
        answer(pictures, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        uploadFailed()

        val video = open(R.id.tvPostVideo)
        video.findViewById<View>(R.id.vdTalent).performClick()
        popup().tap(R.id.tvPhoto)
        answer(video, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.mp4"))))
        uploadFailed()
        // The same video screen is reused for the camera path after the album failure; the folder
        // stats are registered again for its capture.
        ShadowStatFs.registerStats(File(app.getExternalFilesDir(null) ?: app.filesDir, "nim/video"), 100_000, 100_000, 100_000)
        video.findViewById<View>(R.id.vdTalent).performClick()
        popup().tap(R.id.tvCamera)
        val camera = last()
        val recorded = File(camera.getStringExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME)!!)
        recorded.parentFile!!.mkdirs()
        recorded.writeBytes(ByteArray(1024) { 7 })
        backend.stop() // the network is gone
        // The recorded file exists this time, so the failure comes only from the stopped backend.
        answer(video, Intent().putExtra(CaptureVideoActivity.EXTRA_DATA_FILE_NAME, recorded.path), camera)
        uploadFailed()
    }
}
