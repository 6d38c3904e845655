/*
 * Logs, at debug level, the byte sizes of each active fragment's arguments and saved state found
 * in a fragment manager state bundle. It walks nested bundles by key, then reads private fields by
 * reflection: the active list from the manager state, and the class name, arguments and saved
 * state from each entry. Each bundle is measured with BundleUtil.parcelSize, which gives 0 for
 * null. One line is logged per fragment, then a totals line. A missing bundle or parcelable ends
 * the dump silently; any exception, including an absent field, is caught and logged.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcelable;

import il.co.eltevik.lupagroupa.Loggy;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FragmentUtil {
  private static final String TAG = "FragmentUtil";
  public static void dumpFragmentSizes(Bundle fragmentManagerState, String type) {
    Loggy.debug(TAG, "FragmentUtil.dumpFragmentStateSizes: [" + type + "]");
    try {
      Bundle registry = fragmentManagerState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
      if (registry != null) {
        Bundle fragments = registry.getBundle("android:support:fragments");
        if (fragments != null) {
          Parcelable fmState = fragments.getParcelable("android:support:fragments");
          if (fmState != null) {
            Class<?> fmClass = fmState.getClass();
            Field mActive = fmClass.getDeclaredField("mActive");
            mActive.setAccessible(true);
            ArrayList<Parcelable> mActiveFragments = (ArrayList<Parcelable>) mActive.get(fmState);

            int totalArgsSize = 0;
            int totalStateSize = 0;
            for (Parcelable fParcel : mActiveFragments) {
              Class<?> fStateClass = fParcel.getClass();
              Field mClassName = fStateClass.getDeclaredField("mClassName");
              mClassName.setAccessible(true);
              Field mArguments = fStateClass.getDeclaredField("mArguments");
              mArguments.setAccessible(true);
              Field mSavedFragmentState = fStateClass.getDeclaredField("mSavedFragmentState");
              mSavedFragmentState.setAccessible(true);

              String className = (String)mClassName.get(fParcel);
              Bundle args = (Bundle)mArguments.get(fParcel);
              Bundle savedState = (Bundle) mSavedFragmentState.get(fParcel);

              // Keeps only the simple class name: "a.b.Foo" becomes "Foo". A name ending in a dot
              // is left whole.
              int indexOfLastDot = className.lastIndexOf(".");
              if (indexOfLastDot >= 0 && indexOfLastDot < className.length() - 1) {
                className = className.substring(indexOfLastDot + 1);
              }

              int argsSize = BundleUtil.parcelSize(args);
              int stateSize = BundleUtil.parcelSize(savedState);
              totalArgsSize += argsSize;
              totalStateSize += stateSize;

              // Fixed column widths keep the per-fragment lines and the totals line aligned.
              Loggy.debug(TAG, String.format("%-27s - args: % 7d state: % 8d", className, argsSize, stateSize));
            }
            Loggy.debug(TAG, String.format("%-27s - args: % 7d state: % 8d total: % 8d", "--bottom--", totalArgsSize, totalStateSize, (totalArgsSize + totalStateSize)));
          }
        }
      }
    } catch(Throwable e) {
      Loggy.debugThrowable(TAG, "FragmentUtil.dumpFragmentStateSizes: [" + type + "] failed", e);
    }
  }
}
