package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.lupagroupa.BaseFragment;

/**
 * onPause, onResume and setEnabledState do nothing. The other hooks always throw
 * NullPointerException.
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

  public void onSelectionChanged(boolean spreadSelected) {
    throw null;
  }
}
