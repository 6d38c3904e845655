/*
 * Identifies the tutorial pages. allPages returns a new array of all six constants in declaration
 * order.
 */
package il.co.eltevik.lupagroupa.tutorial;

enum TutorialPages {
 PAGES_EDIT,
 PAGES_MOVE ,
 PAGE_EDITOR,
 PAGES_ADD_DELETE,
 PAGES_ADD_IMAGE,
 PAGES_STACK;

 static public TutorialPages[] allPages(){
  return new TutorialPages[]{
   PAGES_EDIT,
   PAGES_MOVE ,
   PAGE_EDITOR,
   PAGES_ADD_DELETE,
   PAGES_ADD_IMAGE,
   PAGES_STACK
  };
 }
}
