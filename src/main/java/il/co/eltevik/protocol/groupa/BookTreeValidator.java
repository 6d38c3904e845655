/*
 * Extends protocol response validation to a BookTreeV3 payload by checking, in order, for a tree,
 * a cover subtree with spread folders, tree resources, a positive cover layout count, and a spread
 * count that splits evenly across layouts. Each step returns false once check reports a failed
 * condition, and later steps dereference only objects an earlier check found present.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import java.util.ArrayList;
import java.util.Optional;

public class BookTreeValidator extends ProtocolResponse<BookTreeV3> {
  @Override
  public boolean validate(Validator check) {
    if (!super.validate(check)) {
      return false;
    }

    BookTreeV3 bookTree = getPayload();
    // A missing payload is accepted; only a book tree that is present gets inspected.
    if (bookTree == null) {
      return true;
    }

    BookTreeV3.Tree treeV5 = bookTree.getTree();
    if (!check.check(treeV5 != null, () -> "no m_treeV5")) {
      return false;
    }

    BookTreeV3.TreeSubTree coverSubTree = treeV5.getCoverSubTree();
    if (!check.check(coverSubTree != null, () -> "no m_cover_subtree")) {
      return false;
    }

    int countSpreads = Optional.ofNullable(coverSubTree.getSpreadFolders())
            .map(ArrayList::size)
            .orElse(0);

    if (!check.check(countSpreads > 0, () -> "no m_spread_folders")) {
      return false;
    }

    BookTreeV3.TreeResources treeV5Resources = bookTree.getTreeResources();
    if (!check.check(treeV5Resources != null, () -> "no m_treeV5Resources")) {
      return false;
    }

    int countLayoutPerSide = Optional.ofNullable(treeV5Resources.getCoverResources())
            .map(BookTreeV3.Resources::getLayoutCount)
            .orElse(0);

    if (!check.check(countLayoutPerSide > 0, () -> "0 > m_layout_count = " + countLayoutPerSide)) {
      return false;
    }

    // With several layouts per side, the spreads must split evenly between them.
    if (!check.check(countLayoutPerSide <= 1 || countSpreads % countLayoutPerSide == 0, () ->
            "spread count (" + countSpreads
                    + ") is not divided by layout count (" + countLayoutPerSide + ")")) {
      // Reached with, say, 7 spreads and 2 layouts per side (7 % 2 = 1); 6 spreads with 3 layouts,
      // or any count with 1 layout, passes.
      return false;
    }

    return true;
  }
}
