/*
 * Turns the TutorialPages entries supplied by a TutorialPagesProvider into step fragments for a
 * ViewPager2. Both the item count and the page type at each position are read from the provider on
 * every call, so they follow whichever array it currently returns. The layflat flag reaches only
 * the fragments for PAGES_ADD_DELETE and PAGES_MOVE.
 */
package il.co.eltevik.lupagroupa.tutorial;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.viewpager2.adapter.FragmentStateAdapter;

import fragments.FirstStepFragment;
import fragments.FourthStepFragment;
import fragments.LayflatDetailFragment;
import fragments.LayflatFragment;
import fragments.SecondStepFragment;
import fragments.ThirdStepFragment;

public class TutorialPagerAdapter extends FragmentStateAdapter {

 public TutorialPagesProvider provider;
 public boolean layflat;

 /**
  * This is implemented by the hosting fragment, whose array defines the page order and the page
  * count.
  */
 public interface TutorialPagesProvider {
  TutorialPages[]  getPages();
 }

 public TutorialPagerAdapter(Fragment fragment,
   TutorialPagesProvider provider,
   boolean layflat) {
  super(fragment);
  this.provider = provider;
  this.layflat = layflat;
 }

 @NonNull
 @Override
 public Fragment createFragment(int position) {
  // The array is fetched again on each call rather than cached in the adapter.
  final TutorialPages[] pages = provider.getPages();
  // Each of the six constants has its own case; the default branch is reached only for values not
  // listed here.
  switch (pages[position]) {
   case PAGES_ADD_DELETE: {
    final LayflatFragment fragment  = new LayflatFragment();
    fragment.setLayflat(layflat);
    return fragment;
   }
   case PAGES_ADD_IMAGE:
    return new FirstStepFragment();
   case PAGE_EDITOR:
    return new SecondStepFragment();
   case PAGES_EDIT:
    return new ThirdStepFragment();
   case PAGES_MOVE: {
    final LayflatDetailFragment fragment  = new LayflatDetailFragment();
    fragment.setLayflat(layflat);
    return fragment;
   }
   case PAGES_STACK:{
    return  new FourthStepFragment();
   }
   default:{
    return  null;
   }
  }
 }

 @Override
 public int getItemCount() {
  return provider.getPages().length;
 }
}
