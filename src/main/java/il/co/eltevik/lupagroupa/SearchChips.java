/*
 * Holds search chip groups built from design tiles, where each tile becomes a titled group of its
 * non-empty tag labels. fromResponse turns null lists and null titles into empty values and drops
 * groups that end up with no tags, so every group it builds has at least one tag. Both the holder
 * and its groups are Serializable with a fixed serialVersionUID.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.protocol.groupa.DesignTile;
import il.co.eltevik.protocol.groupa.LabelInfo;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;

public class SearchChips implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<ChipGroup>  mGroups;

    /**
     * Shared instance with no groups.
     */
    public final static SearchChips EMPTY = new SearchChips(new ArrayList<>());

    /**
     * A null designTiles list gives no groups. For example, a tile with a null title and tag
     * labels "a", "" and null becomes a group titled "" with tags ["a"], and a tile whose labels
     * are all empty is dropped.
     */
    public static SearchChips fromResponse(ArrayList<DesignTile> designTiles) {
        final ArrayList<ChipGroup> groups = Optional.ofNullable(designTiles).orElseGet(ArrayList::new)
                .stream()
                .map(dt -> new ChipGroup(
                        Optional.ofNullable(dt.getTitle()).orElse(""),
                        Optional.ofNullable(dt.getTags()).orElseGet(ArrayList::new)
                                .stream()
                                .map(LabelInfo::getLabel)
                                .filter(s -> !TextUtils.isEmpty(s))
                                .collect(Collectors.toCollection(ArrayList::new))
                        )
                )
                .filter(chipGroup -> !chipGroup.getTags().isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));

        return new SearchChips(groups);
    }


    /**
     * Keeps the given list itself rather than a copy.
     */
    public SearchChips(ArrayList<ChipGroup>  groups) {
        mGroups = groups;
    }

    /**
     * One titled group of tag strings; fromResponse never passes null for either field.
     */
    public static class ChipGroup implements Serializable {

        private static final long serialVersionUID = 1L;

        public final ArrayList<String> tags;

        public final String title;

        public ChipGroup(String title, ArrayList<String> tags) {
            this.title = title;
            this.tags = tags;
        }

        public ArrayList<String> getTags() {
            return tags;
        }

        @NonNull
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("{ mTitle: ").append(TextUtil.quote(title)).append(" mTags: { ").append(String.join(", ", tags)).append(" } }");

            return sb.toString();
        }
    }


    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{  mGroups: ").append(mGroups).append(" }");

        return sb.toString();
    }
}
