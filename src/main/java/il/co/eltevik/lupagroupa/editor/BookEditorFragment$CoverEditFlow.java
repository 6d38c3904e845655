package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.FlowAlbumEditCover;

import java.util.ArrayList;

/**
 * Cover edit request. When finished, it reopens the tree from the given cache item's tree data and
 * passes flag through.
 */
public class BookEditorFragment$CoverEditFlow extends FlowAlbumEditCover {
	public final BookEditorFragment fragment;
	public final PageEditCacheItem item;
	public final boolean flag;

	public BookEditorFragment$CoverEditFlow(
		BookEditorFragment editor, BaseFragment base,
		String id, FlowAlbumEditCover.Mode mode,
		String coverId, ArrayList items, String prefix,
		PageEditCacheItem item, boolean flag
	) {
		super(base, id, mode, coverId, items, prefix);
		this.fragment = editor;
		this.item = item;
		this.flag = flag;
	}

	/**
	 * Runs without looking at the request's result, so the tree opens after failures too.
	 */
	@Override
	public void onDismiss() {
		fragment.getScreenManager().openTree(fragment, this.item.getTreeData(), this.flag);
	}
}
