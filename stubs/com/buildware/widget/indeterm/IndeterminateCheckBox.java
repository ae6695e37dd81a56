// Stand-in for com.buildware.widget.indeterm.IndeterminateCheckBox (the indeterminate-checkbox library is not
// served): a check box with a third, indeterminate state, only the members the app calls.
package com.buildware.widget.indeterm;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatCheckBox;

public class IndeterminateCheckBox extends AppCompatCheckBox {

  public interface OnStateChangedListener {
    /** state is null while indeterminate. */
    void onStateChanged(IndeterminateCheckBox checkBox, Boolean state);
  }

  private boolean indeterminate;
  private OnStateChangedListener stateListener;

  public IndeterminateCheckBox(Context context) {
    this(context, null);
  }

  public IndeterminateCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    super.setOnCheckedChangeListener((buttonView, isChecked) -> {
      indeterminate = false;
      notifyState();
    });
  }

  public void setOnStateChangedListener(OnStateChangedListener listener) {
    stateListener = listener;
  }

  /** null makes the box indeterminate. */
  public void setState(Boolean state) {
    if (state == null) {
      setIndeterminate(true);
    } else {
      indeterminate = false;
      setChecked(state);
    }
  }

  public Boolean getState() {
    return indeterminate ? null : isChecked();
  }

  /**
   * This stub changes only the flag and the listener call, so the box keeps its checked or
   * unchecked look. The library draws a separate indeterminate appearance.
   */
  public void setIndeterminate(boolean indeterminate) {
    if (this.indeterminate != indeterminate) {
      this.indeterminate = indeterminate;
      notifyState();
    }
  }

  private void notifyState() {
    if (stateListener != null) {
      stateListener.onStateChanged(this, getState());
    }
  }
}
