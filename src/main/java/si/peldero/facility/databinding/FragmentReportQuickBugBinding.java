/*
 * Binds the views of the fragment_report_quick_bug layout, whose root is a RelativeLayout. bind()
 * requires eight children, found in a fixed order, and the first one missing ends the search with
 * a NullPointerException naming its id. The cancel and send buttons, title, screenshot and message
 * field become public fields; the card, the photo text and the toolbar are only checked for
 * presence. The toolbar child is checked through ToolbarBinding.bind, so its own required views
 * must exist too.
 */
package si.peldero.facility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import si.peldero.facility.R;
import si.peldero.facility.ui.TranslationTextView;

public final class FragmentReportQuickBugBinding {
  private final RelativeLayout rootView;

  public final AppCompatButton cancelButton;

  public final TranslationTextView itemTitle;

  public final ImageView screenshot;

  public final AppCompatButton sendButton;

  public final EditText taskMessageEditText;

  private FragmentReportQuickBugBinding(RelativeLayout rootView,
      AppCompatButton cancelButton, CardView cardView,
      ToolbarBinding toolbar, TranslationTextView itemTitle,
      ImageView screenshot, TextView textPhoto,
      AppCompatButton sendButton, EditText taskMessageEditText) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.itemTitle = itemTitle;
    this.screenshot = screenshot;
    this.sendButton = sendButton;
    this.taskMessageEditText = taskMessageEditText;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static FragmentReportQuickBugBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because parent.addView is called on it.
   */
  public static FragmentReportQuickBugBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params but not attached here. The attach below happens
    // before bind(), so a failed bind still leaves the root in the parent.
    View root = inflater.inflate(R.layout.fragment_report_quick_bug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentReportQuickBugBinding bind(View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.cancel_button;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = 2131362579;
      // Found as a plain View because it is handed to ToolbarBinding.bind, which casts it to
      // AppBarLayout and checks its own children.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // If a view inside the toolbar is missing, the exception comes from ToolbarBinding.bind and
      // names that inner id. The remaining lookups here are then never reached.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.item_title;
      TranslationTextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.screenshot;
      ImageView screenshot = ViewBindings.findChildViewById(rootView, id);
      if (screenshot == null) {
        break missingId;
      }

      // Uses a raw numeric resource id rather than an R.id constant. The view is still required,
      // and a miss is reported by resource name.
      id = 2131363222;
      TextView textPhoto = ViewBindings.findChildViewById(rootView, id);
      if (textPhoto == null) {
        break missingId;
      }

      id = R.id.send_button;
      AppCompatButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.taskMessageEditText;
      EditText taskMessageEditText = ViewBindings.findChildViewById(rootView, id);
      if (taskMessageEditText == null) {
        break missingId;
      }

      // The root is cast only after all lookups pass, so a root that is not a RelativeLayout
      // throws ClassCastException here.
      return new FragmentReportQuickBugBinding((RelativeLayout) rootView, cancelButton, cardView,
          binding_toolbar, itemTitle, screenshot, textPhoto, sendButton, taskMessageEditText);
    }
    // The id of the lookup that broke out of the block is resolved to its resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
