/*
 * Builds code point filters of three kinds: fixed predicates, inclusive ranges, and sets of ranges
 * that can answer lookups from a bitmap of the basic plane. Ranges come from a small pattern
 * syntax read by rangesOf and written back by appendPattern. CodePointSet merges ranges into a
 * sorted list of disjoint, non-adjacent ranges, and its search depends on that order. Restriction
 * pairs an include set with an exclude set and parses and formats a prefix syntax built on those
 * patterns, so parse and format must agree on how dashes and stars are read.
 */
package textfilter;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public class CodePointSets {
    /**
     * Rejects every code point, so filtering with it yields an empty string.
     */
    public static final CodePointFilter NONE = (cp) -> false;

    /**
     * Works as a blocklist: the negation accepts any code point outside the listed values and
     * blocks, so letters, digits and ordinary punctuation pass.
     */
    public static final CodePointFilter TEXT_CHARS = (cp) ->
            !(  cp == 0x05b6
             || cp == 0x05b8
             || (cp >= 0x2100 && cp <= 0x214F)   // Letterlike symbols
             || (cp >= 0x2190 && cp <= 0x21FF)   // Arrows
             || (cp >= 0x2300 && cp <= 0x23FF)   // Technical
             || (cp >= 0x2460 && cp <= 0x24FF)   // Enclosed Alphanumerics
             || (cp >= 0x25A0 && cp <= 0x27BF)   // Geometric shapes, symbols, dingbats
             || (cp >= 0x27F0 && cp <= 0x27FF)   // Supplemental arrows
             || (cp >= 0x2900 && cp <= 0x297F)   // Supplemental arrows
             || (cp >= 0x2B00 && cp <= 0x2BFF)   // Miscellaneous Symbols and Arrows
             || (cp >= 0x3200 && cp <= 0x32FF)   // Enclosed CJK Letters and Months
             || (cp >= 0x1f000 && cp <= 0x1f64F) // Emojy
             || (cp >= 0x1f680 && cp <= 0x1f6FF) // Emojy
             || (cp >= 0x1f900 && cp <= 0x1f9FF) // Emojy
             || (cp >= 0x1fa70 && cp <= 0x1faFF) // Emojy
             || (cp == 0x200d)                   // Zero-width joiner
             || (cp == 0x203c)                   // ‼
             || (cp == 0x2049)                   // ⁉
             || (cp == 0x20e3)                   // combining enclosing keycap
             || (cp == 0x3030)                   // 〰
             || (cp == 0x303d)                   // 〽
             || (cp == 0xfe0e)                   // custom symbols vs. emojy symbol
             || (cp == 0xfe0f)                   // custom symbols vs. emojy symbol
            );

    /**
     * An inclusive range [start, end]; a range whose start is greater than its end is empty and
     * accepts nothing.
     */
    public static class CodePointRange implements CodePointFilter {
        /**
         * Shared result of union and intersect when the inputs do not meet; the bounds (0, -1)
         * make it empty.
         */
        public static final CodePointRange EMPTY = CodePointRange.of(0, -1);

        public static final int DASH = "-".codePointAt(0);
        /**
         * Sorts by start, then by end, which is the order normalize needs before it merges
         * neighbours.
         */
        public static final Comparator<CodePointRange> ORDER = (a, b) -> {
            if (a == b) return 0; // quick check it's the same instance
            int cStart = a.start - b.start;
            if (cStart != 0) return cStart;
            return a.end - b.end;
        };

        public final int start;
        public final int end;

        public CodePointRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public static CodePointRange of(int start, int end) {
            return new CodePointRange(start, end);
        }

        /**
         * Returns a candidate with exactly these bounds if there is one, so union and intersect
         * hand back an existing instance rather than an equal copy.
         */
        public static CodePointRange pick(int start, int end, CodePointRange... candidates) {
            for (CodePointRange candidate : candidates) {
                if (candidate.hasBounds(start, end)) return candidate;
            }
            return of(start, end);
        }

        public static StringBuilder appendAll(StringBuilder sb, Collection<CodePointRange> ranges) {
            if (ranges != null) {
                // A range starting with the dash goes first, where rangesOf reads a leading dash
                // literally; rangesOf output is normalized, so the order does not matter otherwise.
                ranges.stream().filter(it -> it.start == DASH).forEach(it -> it.appendTo(sb));
                ranges.stream().filter(it -> it.start != DASH).forEach(it -> it.appendTo(sb));
            }
            return sb;
        }

        /** Parses a character list such as "a-z0-9" into ranges. */
        public static ArrayList<CodePointRange> rangesOf(CharSequence text) {
            // A code point stands alone, or two code points joined by a dash form an inclusive
            // span; a dash read first is taken literally, so "-a" gives the dash and a. Runs of
            // consecutive code points merge as they are read, so "abc" gives one range a..c.
            if (text == null) return new ArrayList<>();
            class RangeCollector {
                public final ArrayList<CodePointRange> output = new ArrayList<>();
                /**
                 * A start below zero marks that nothing has been read yet; end is meaningful only
                 * once start is set.
                 */
                public int start = -1;
                public int end = -2;
                public boolean waitingEnd = false;

                public ArrayList<CodePointRange> finish() {
                    // A dangling dash survives only when it extends the open range by one, as in
                    // ",-", which gives [',', '-']; after any other code point a trailing dash is
                    // dropped.
                    if (waitingEnd && (end+1) == DASH) {
                        end = DASH;
                    }
                    if (start >= 0) {
                        output.add(of(start, end));
                    }
                    return output;
                }

                /**
                 * Trace for "a-z0-9": 'a' opens a range, '-' waits, 'z' closes it as a..z, '0' is
                 * not adjacent so a..z is emitted and 0 opens, and finish adds 0..9.
                 */
                public void accept(int cp) {
                    if (start < 0) {
                        start = end = cp;
                    } else if (waitingEnd) {
                        end = cp;
                        waitingEnd = false;
                    } else if (cp == DASH) {
                        waitingEnd = true;
                    } else if ((end + 1) == cp) {
                        end = cp;
                    } else {
                        output.add(of(start, end));
                        start = end = cp;
                    }
                }
            }


            RangeCollector stateMachine = new RangeCollector();
            text.codePoints()
                    .forEach(stateMachine::accept);
            return stateMachine.finish();
        }

        @Override
        public boolean accepts(int codePoint) {
            return (start <= codePoint) && (codePoint <= end);
        }

        public boolean contains(CodePointRange other) {
            return (start <= other.start) && (other.end <= end);
        }

        public boolean isEmpty() { return start > end; }

        /**
         * [a,a] gives "a", [a,b] gives "ab" without a dash, and [a,z] gives "a-z"; [',','-'] gives
         * ",--", since a bare dash after a code point would be read as a range operator. Empty
         * ranges and negative bounds write nothing, since Character.toChars throws on negatives.
         */
        public StringBuilder appendPattern(StringBuilder sb) {
            if (!isEmpty() && start >= 0 && end >= 0) {
                if (start == end) {
                    sb.append(Character.toChars(start));
                } else if ((start+1) == end && end != DASH) {
                    sb.append(Character.toChars(start));
                    sb.append(Character.toChars(end));
                } else {
                    sb.append(Character.toChars(start));
                    sb.append((char) DASH);
                    sb.append(Character.toChars(end));
                }
            }
            return sb;
        }

        public void appendTo(StringBuilder sb) {
            appendPattern(sb);
        }

        public String toPatternString() {
            return appendPattern(new StringBuilder()).toString();
        }

        /**
         * True when the ranges overlap or sit next to each other; a..c and d..f touch because c+1
         * reaches d. This is the merge test that normalize uses.
         */
        public boolean touches(CodePointRange other) {
            return (end + 1) >= other.start && (other.end + 1) >= start;
        }

        public CodePointRange union(CodePointRange other) {
            if (this == other) return this;
            if (!touches(other)) return EMPTY;
            // Smallest range covering both; for a..z and c..d the bounds equal this range's own,
            // so pick returns this instance.
            return pick(Math.min(start, other.start), Math.max(end, other.end), this, other);
        }

        public boolean overlaps(CodePointRange other) {
            return end >= other.start && other.end >= start;
        }

        public CodePointRange intersect(CodePointRange other) {
            if (this == other) return this;
            if (!overlaps(other)) return EMPTY;
            // For a..m and h..z this gives h..m, a new range, since neither input has those
            // bounds.
            return pick(Math.max(start, other.start), Math.min(end, other.end), this, other);
        }

        public boolean hasBounds(int aStart, int aEnd) {
            return (this.start == aStart) && (this.end == aEnd);
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (!(that instanceof CodePointRange)) return false;
            CodePointRange other = (CodePointRange) that;
            return this.hasBounds(other.start, other.end);
        }

        @NonNull
        @Override
        public String toString() {
            // Bounds print as hex padded to four digits, so a..z shows as { 0061; 007a }.
            return "{ "+ String.format(Locale.getDefault(),"%04x; %04x", start, end)+" }";
        }
    }

    /**
     * A set of ranges kept normalized; each lookup first calls prepareBitmap, which chooses either
     * plain list search or a bitmap for code points 0 to 0xffff plus a list of the ranges reaching
     * past that.
     */
    public static class CodePointSet implements CodePointFilter {
        public static final CodePointRange FULL = CodePointRange.of(0, 0xffff);
        public byte[] bitmap;
        public final ArrayList<CodePointRange> ranges;
        public final int bitmapThreshold;
        /**
         * -1 means search listedRanges only, 0 means not yet prepared, and 1 means prepared, with
         * bitmap answering code points inside FULL when it is set.
         */
        public int state;
        public ArrayList<CodePointRange> listedRanges;

        public CodePointSet(Collection<CodePointRange> ranges, int bitmapThreshold) {
            this.ranges = normalize(ranges);
            this.bitmapThreshold = bitmapThreshold;
            // A negative threshold skips the bitmap entirely, and the full range list is searched
            // from the start.
            this.state = bitmapThreshold < 0 ? -1 : 0;
            this.listedRanges = this.state < 0 ? this.ranges : null;
        }

        public boolean isEmpty() {
            return ranges.isEmpty();
        }

        public static CodePointSet of(Collection<CodePointRange> ranges) {
            // With a threshold of 3, a set of fewer than three ranges never builds a bitmap.
            return create(ranges, 3);
        }

        public static CodePointSet create(Collection<CodePointRange> ranges, int bitmapThreshold) {
            return new CodePointSet(ranges, bitmapThreshold);
        }

        /**
         * Drops empty ranges, sorts the rest and merges any that touch, giving a sorted list of
         * disjoint ranges with gaps between them; a null source yields an empty list.
         */
        public static ArrayList<CodePointRange> normalize(Collection<CodePointRange> source) {
            ArrayList<CodePointRange> rangesSorted = Optional.ofNullable(source).orElseGet(ArrayList::new)
                    .stream()
                    .filter(it -> !it.isEmpty())
                    .sorted(CodePointRange.ORDER)
                    .collect(Collectors.toCollection(ArrayList::new));

            if (rangesSorted.isEmpty()) return rangesSorted;

            ArrayList<CodePointRange> output = new ArrayList<>();
            CodePointRange range = rangesSorted.get(0);
            // Because the list is sorted by start, a range that does not touch the current one
            // cannot touch any earlier output, so the current one is final. For example, a..c,
            // b..f, h..k gives a..f and h..k, while a..f and g..k merge to a..k.
            for (int index = 1, count = rangesSorted.size(); index < count; index += 1) {
                CodePointRange nextr = rangesSorted.get(index);
                CodePointRange result = range.union(nextr);
                if (result.isEmpty()) {
                    // cannot unite ranges!
                    output.add(range);
                    range = nextr;
                } else {
                    range = result;
                }
            }
            output.add(range);
            return output;
        }

        public static StringBuilder appendTo(StringBuilder sb, CodePointSet set) {
            appendRanges(sb, set);
            return sb;
        }

        public static boolean isNullOrEmpty(CodePointSet set) {
            return (set == null) || (set.isEmpty());
        }

        public static void appendRanges(StringBuilder sb, CodePointSet set) {
            if (set != null) {
                CodePointRange.appendAll(sb, set.ranges);
            }
        }

        public static String toPatternString(CodePointSet set) {
            return appendTo(new StringBuilder(), set).toString();
        }

        public final void prepareBitmap() {
            // Runs once; later calls return here because state is no longer 0.
            if (state != 0) return;
            if (ranges.size() < bitmapThreshold) {
                listedRanges = ranges;
                state = -1;
                return;
            }
            // True when no range reaches into FULL, meaning all lie above 0xffff; then no bitmap
            // is built, bitmap stays null, and lookups inside FULL answer false.
            boolean hasVoidRange = !ranges.stream().anyMatch(it -> !it.intersect(FULL).isEmpty());
            if (hasVoidRange) {
                listedRanges = ranges;
                state = 1;
                return;
            }
            // one bit per code point of the basic plane
            byte[] byteMap = new byte[8192];
            ArrayList<CodePointRange> listedRanges = new ArrayList<>();
            ranges.forEach(it -> {
                CodePointRange visible = FULL.intersect(it);
                if (!visible.isEmpty()) {
                    // Bit (cp & 7) of byte (cp >> 3) stands for cp. For a..z (97..122), byte 12
                    // gets mask 0xFE for 97..103, byte 15 gets 0x07 for 120..122, and bytes 13 and
                    // 14 are filled.
                    int std = visible.start;
                    int srcIndex = std >> 3;
                    int srcMask = (0xff << (std & 7)) & 0xff;
                    int end = visible.end;
                    int dstIndex = end >> 3;
                    int dstMask = 0xff >> (7 - (end & 7));
                    // When both ends share a byte, only the bits between them are set: 97..99
                    // gives 0xFE & 0x0F = 0x0E.
                    if (srcIndex == dstIndex) {
                        int mask = dstMask & srcMask;
                        byteMap[srcIndex] = (byte) (byteMap[srcIndex] | mask);
                    } else {
                        byteMap[srcIndex] = (byte) (byteMap[srcIndex] | srcMask);
                        byteMap[dstIndex] = (byte) (byteMap[dstIndex] | dstMask);
                        srcIndex += 1;
                        while (srcIndex < dstIndex) {
                            byteMap[srcIndex] = -1;
                            srcIndex += 1;
                        }
                    }
                }
                // A range reaching past 0xffff is kept whole in the list for code points outside
                // FULL, since its part inside FULL is already in the bitmap; the list stays sorted
                // because ranges is.
                boolean insideFull = FULL.contains(it);
                if (!insideFull) {
                    listedRanges.add(it);
                }
            });
            this.bitmap = byteMap;
            this.listedRanges = listedRanges;
            this.state = 1;
        }

        @Override
        public boolean accepts(int codePoint) {
            prepareBitmap();
            // Inside FULL a prepared bitmap answers directly; every other code point, and every
            // lookup in list mode, falls through to the search below.
            if (state > 0 && FULL.accepts(codePoint)) {
                if (bitmap == null) return false;
                int shift = codePoint & 7;
                int mask = 1 << shift;
                return (bitmap[codePoint >> 3] & mask) == mask;
            }
            int count = listedRanges.size();
            if (count <= 0) return false;
            ArrayList<CodePointRange> localRanges = listedRanges;
            if (count == 1) return localRanges.get(0).accepts(codePoint);
            // The first and last ranges are checked first, so the search only has to place a code
            // point strictly between them.
            CodePointRange withMinBound = localRanges.get(0);
            if (codePoint < withMinBound.start) return false;
            if (codePoint <= withMinBound.end) return true;
            int hi = count - 1;
            CodePointRange withMaxBound = localRanges.get(hi);
            if (codePoint > withMaxBound.end) return false;
            if (codePoint >= withMaxBound.start) return true;
            int lo = 0;
            // The loop keeps the code point above the end of range lo and below the start of range
            // hi, which holds because normalized ranges are sorted and disjoint; once lo and hi
            // are neighbours the code point lies in a gap. For example, 'M' in 0..9, A..Z, a..z is
            // found at index 1.
            while ((lo+1) < hi) {
                int midIndex = (lo+hi) >> 1;
                CodePointRange media = localRanges.get(midIndex);
                if (media.accepts(codePoint)) return true;
                if (codePoint < media.start) {
                    hi = midIndex;
                } else {
                    lo = midIndex;
                }
            }
            return false;
        }
    }

    /**
     * Accepts a code point when it is in include, or include is null or empty, and it is not in
     * exclude.
     */
    public static class Restriction implements CodePointFilter {
        public final CodePointSet include;
        public final CodePointSet exclude;

        public Restriction(CodePointSet include, CodePointSet exclude) {
            this.include = include;
            this.exclude = exclude;
        }

        public boolean isEmpty() {
            return (include == null || include.isEmpty()) && (exclude == null || exclude.isEmpty());
        }

        public static boolean isNullOrEmpty(Restriction restriction) {
            return (restriction == null) || restriction.isEmpty();
        }

        public static Restriction of(CodePointSet include, CodePointSet exclude) {
            return new Restriction(include, exclude);
        }

        /**
         * "*ok*ko" sets both lists, "*ok" sets only includes (needed when the list starts with a
         * dash), "-ko" sets only excludes, and plain text sets only includes; "*a-z*q" includes
         * a..z but excludes q. Null, empty or all-empty input returns null.
         */
        public static Restriction parse(String text) {
            if (text == null || text.isEmpty()) {
                return null;
            }
            Restriction restriction;
            if (text.startsWith("*")) {
                text = text.substring(1);
                int centerIndex = text.indexOf("*");
                String okCodes;
                String koCodes;
                if (centerIndex < 0) {
                    okCodes = text;
                    koCodes = null;
                } else {
                    okCodes = text.substring(0, centerIndex);
                    koCodes = text.substring(centerIndex+1);
                }
                ArrayList<CodePointRange> okRanges = CodePointRange.rangesOf(okCodes);
                ArrayList<CodePointRange> koRanges = CodePointRange.rangesOf(koCodes);
                restriction = Restriction.of(CodePointSet.of(okRanges), CodePointSet.of(koRanges));
            } else if (text.startsWith("-")) {
                text = text.substring(1);
                ArrayList<CodePointRange> koRanges = CodePointRange.rangesOf(text);
                restriction = Restriction.of(null, CodePointSet.of(koRanges));
            } else {
                ArrayList<CodePointRange> okRanges = CodePointRange.rangesOf(text);
                restriction = Restriction.of(CodePointSet.of(okRanges), null);
            }
            if (!isNullOrEmpty(restriction)) return restriction;
            return null;
        }

        public static String format(Restriction restriction) {
            if (restriction == null) return "";
            StringBuilder output = new StringBuilder();
            String okCodes = CodePointSet.toPatternString(restriction.include);
            String koCodes = CodePointSet.toPatternString(restriction.exclude);
            if (!okCodes.isEmpty()) {
                if (!koCodes.isEmpty()) {
                    output.append("*").append(okCodes).append("*").append(koCodes);
                } else {
                    // An include pattern starting with a dash gets a star prefix so parse does not
                    // read it as an exclude list; the star branch then passes the leading dash to
                    // rangesOf, which reads it literally.
                    if (okCodes.startsWith("-")) output.append("*");
                    output.append(okCodes);
                }
            } else if (!koCodes.isEmpty()) {
                output.append("-").append(koCodes);
            }
            return output.toString();
        }

        @Override
        public boolean accepts(int codePoint) {
            // An empty include set means there is no include limit, so "-0-9" accepts everything
            // except digits.
            boolean okCodeFound = CodePointSet.isNullOrEmpty(include) || include.accepts(codePoint);
            if (!okCodeFound) return false;
            return exclude == null || !exclude.accepts(codePoint);
        }
    }
}
