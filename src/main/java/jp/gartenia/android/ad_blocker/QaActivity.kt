package jp.gartenia.android.ad_blocker

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Q&A screen: a title, its text and a back button. PrivacyActivityNew shows its own through the
 * same layout.
 */
open class QaActivity : AppCompatActivity() {
    open val titleText = R.string.menu_qa
    open val bodyText = R.string.qa_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.text_activity)
        findViewById<TextView>(R.id.title_text)!!.setText(titleText)
        findViewById<TextView>(R.id.body_text)!!.setText(bodyText)
        findViewById<ImageButton>(R.id.back_img)!!.setOnClickListener { finish() }
    }
}
