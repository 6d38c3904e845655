/*
 * Item that createItem builds when an image folder has no matching image record; it keeps the base
 * item's fields and treats all instances as equal.
 */
package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;

public class FlipPageItemEmptyContainer extends FlipPageItem
    implements Serializable {

  private static final long serialVersionUID = 11L;

  public FlipPageItemEmptyContainer(FlipPageItemEmptyContainer v) {
    super(v);
  }

  public FlipPageItemEmptyContainer(BookTreeV3.BookTreeFolder e, EditorBookData doc, PageItemRect parentRect, boolean isLeft, int depth) {
    super(e, doc, parentRect, isLeft, depth);
  }

  /**
   * Copies any item but forces the type to EMPTY_CONTAINER, whereas the copy constructor above
   * keeps the source's type.
   */
  public FlipPageItemEmptyContainer(FlipPageItem v) {
    super(v);
    setType("EMPTY_CONTAINER");
  }


  public FlipPageItemEmptyContainer() {
    super();
    setType("EMPTY_CONTAINER");
  }

  @Override public FlipPageItemEmptyContainer clone() {
    return new FlipPageItemEmptyContainer(this);
  }

  /**
   * Any two empty containers are equal, whatever their size, id or position.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FlipPageItemEmptyContainer)) return false;

    return true;
  }

  /**
   * Matches equals: every empty container has the same hash code.
   */
  @Override public int hashCode() {
    return FlipPageItemEmptyContainer.class.hashCode();
  }

}
