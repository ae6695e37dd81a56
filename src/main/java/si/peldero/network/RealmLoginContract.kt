package si.peldero.network

import si.peldero.network.mvp.MvpView

/**
 * Contract interface for the Realm login.
 *
 */
interface RealmLoginContract {
	
	/**
	 * Interface for the view.
	 */
	interface View : MvpView {
		
		/**
		 * This display the success of Realm login on the view
		 */
		fun onSuccess()
		
		/**
		 * This display the error of Realm login on the view
		 */
		fun onError(error: Throwable)
		
	}
	
}
