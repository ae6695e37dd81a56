/*
 * Opens the main screen through AppHost.main() and waits until both floor headings and the Spaces
 * title are shown.
 */
package si.peldero.facility

import org.junit.Assert.assertTrue
import org.junit.Test
import si.peldero.facility.AppHost.screenText

class LoginTest : AppTest() {

    @Test
    fun realmUserAndPasswordOpenTheMainScreenWithTheSpaces() {
        val main = AppHost.main()
        AppHost.await("the maid's spaces by floor") { main.screenText().containsAll(listOf("First floor", "Second floor")) }
        assertTrue(main.screenText().contains("Spaces"))
    }
}
