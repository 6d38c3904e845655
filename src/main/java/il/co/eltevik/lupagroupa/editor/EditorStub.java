package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.lupagroupa.BaseFragment;

/**
 * onPause, onResume, setEnabledState and onSelectionChanged (which the stack and layout panels
 * call first from their own) do nothing. onDestroy and onDetach, which they override without
 * calling these, throw NullPointerException.
 */
public class EditorStub {

  public BaseFragment owner;

  public EditorStub(BaseFragment owner) {
    this.owner = owner;
  }

  public void onPause() {}

  public void onResume() {}

  public void onDestroy() {
    throw null;
  }

  public void onDetach() {
    throw null;
  }

  public void setEnabledState(boolean enabled) {}

  public void onSelectionChanged(boolean spreadSelected) {}
}
