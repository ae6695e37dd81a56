package si.peldero.facility.bottomnavigation

import android.graphics.drawable.Drawable
import si.peldero.facility.drawer.MenuItem

/**
 * One tab of the bottom navigation: the menu entry it opens, its label, icon and accent colour.
 */
class AHBottomNavigationItem(
    val menuData: MenuItem,
    val title: String,
    val icon: Drawable,
    val color: Int
)
