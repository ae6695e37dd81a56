package si.peldero.facility.common;

import android.content.SharedPreferences;

import dagger.MembersInjector;

/**
 * Stores the preferences in the fragment's field as given, null included.
 */
public final class BaseFragment_MembersInjector implements MembersInjector<BaseFragment> {
  public static void injectSharedPreferences(
      BaseFragment instance, SharedPreferences sharedPreferences) {
    instance.sharedPreferences = sharedPreferences;
  }
}
