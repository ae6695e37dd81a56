/*
 * Tests the SharedPreferences extensions for saved login accounts, the stored user id and the
 * logged-in check, using a private preferences file named test.
 */
package si.peldero.common.preferences

import android.content.Context
import androidx.core.content.edit
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedPrefConstTest {

    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("test", Context.MODE_PRIVATE)

    @Test
    fun loginAccountsAreUniqueAndMostRecentFirst() {
        // Re-adding demo/maid moves it to the front instead of duplicating it, and the call with
        // an empty username leaves the list unchanged.
        prefs.addAccount("demo", "maid")
        prefs.addAccount("demo", "supervisor")
        prefs.addAccount("sea", "maid")
        prefs.addAccount("demo", "maid")
        prefs.addAccount("demo", "")
        assertEquals(listOf("demo/maid", "sea/maid", "demo/supervisor"),
            prefs.getLoginAccounts().map { "${it.realm}/${it.username}" })

        // Removal matches both realm and username, so the other accounts keep their order.
        prefs.removeAccount("sea", "maid")
        assertEquals(listOf("demo/maid", "demo/supervisor"),
            prefs.getLoginAccounts().map { "${it.realm}/${it.username}" })
    }

    @Test
    fun userIdMustBeStoredAndPositive() {
        // With no stored id, and then with an id of 0, getUserId throws.
        assertFalse(runCatching { prefs.getUserId() }.isSuccess)
        prefs.edit(commit = true) { putString(PREF_USER_ID, "0") }
        assertFalse(runCatching { prefs.getUserId() }.isSuccess)
        prefs.edit(commit = true) { putString(PREF_USER_ID, "42") }
        // The top-level getUserId form reads the same stored value.
        assertEquals(42L, getUserId(prefs))
    }

    @Test
    fun loginIsKeptOnlyWithRealmTokenAndShouldLoginFlag() {
        prefs.edit(commit = true) {
            putString(PREF_API_REALM, "demo")
            putString(PREF_ACCESS_TOKEN, "token")
            putString(PREF_FIRESTORE_REALM, "demo")
        }
        // Realm and token alone are not enough; the should-login flag must also be true.
        assertFalse(prefs.hasRealmAndAccessToken())
        prefs.edit(commit = true) { putBoolean(PREF_SHOULD_LOGIN, true) }
        assertTrue(prefs.hasRealmAndAccessToken())
    }
}
