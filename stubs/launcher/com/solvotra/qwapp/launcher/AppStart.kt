// Stand-in for the phone's launcher: starts the app as a user does, under Robolectric, against the stand-in server.
package com.solvotra.qwapp.launcher

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.ui.SplashActivity
import com.solvotra.qwapp.ui.main.MainActivity
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** A first start: the consent dialog, agree, the token, then the home tab. Run: mvn test -Dtest=AppStart */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        Constant.isAgree = false
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val consent = ShadowAlertDialog.getLatestAlertDialog()
        show("splash", splash.window.decorView)
        show("consent", consent.window!!.decorView)
        consent.findViewById<View>(R.id.tv_agree).performClick()
        // Unlike a phone, where the system would open the next screen itself, Robolectric only
        // records the intent the splash screen sent, so the next screen is built here by hand from
        // that intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, nextStarted(splash)).setup().get()
        idleUntil("the home tab's data") { main.findViewById<View>(R.id.recyclerViewFloor)?.let { it.isShown && (it as ViewGroup).childCount > 0 } == true }
        show("main", main.window.decorView)
    }

    private fun show(name: String, root: View) {
        println("== $name")
        texts(root).forEach { println("  $it") }
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: $file")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace('\n', ' '))
        else -> emptyList()
    }
}
