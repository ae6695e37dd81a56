/*
 * Checks that addCause, called on a throwable whose cause is already set, attaches the earlier
 * error as a suppressed exception instead.
 */
package si.peldero.common.utils

import java.io.IOException
import org.junit.Assert.assertSame
import org.junit.Test

/** The logout's transport failure gets the earlier error attached (BasePresenter.logout). */
class AddCauseTest {

    /** Throwable.addCause is internal to the app's module, so the test reaches it by its JVM name. */
    private fun Throwable.addCause(exception: Throwable) {
        Class.forName("si.peldero.common.utils.CommonExtensionsKt")
            .getDeclaredMethod("addCause", Throwable::class.java, Throwable::class.java).invoke(null, this, exception)
    }

    @Test
    fun aFailureWhoseCauseIsAlreadySetKeepsTheEarlierErrorAsSuppressed() {
        // Passing null as the cause marks it as set, so initCause would throw; addCause must then
        // fall back to suppression.
        val failure = Exception("logout failed", null)
        val earlier = IOException("token expired")
        failure.addCause(earlier)
        assertSame(earlier, failure.suppressed.single())
    }
}
