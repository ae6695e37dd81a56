/*
 * Declares the category view, which receives the loaded categories together with the fragment's
 * saved state.
 */
package si.peldero.facility.lofo.add.categories

import android.os.Bundle

import si.peldero.common.models.LoFoCategories
import si.peldero.network.mvp.MvpView

interface LofoCategoriesContract {
    interface View : MvpView {
        fun showData(categories: List<LoFoCategories>, savedInstanceState: Bundle?)
    }
}
