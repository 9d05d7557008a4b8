/*
 * Reuses QaActivity's layout and back button with the privacy texts.
 */
package jp.gartenia.android.ad_blocker

/**
 * Privacy policy screen.
 */
class PrivacyActivityNew : QaActivity() {
    override val titleText = R.string.menu_policy
    override val bodyText = R.string.privacy_text
}
