// Stand-in for androidx.viewbinding.ViewBinding (the ViewBinding library is not served): the type that
// generated binding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
