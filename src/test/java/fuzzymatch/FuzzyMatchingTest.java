package fuzzymatch;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import me.xdrop.fuzzywuzzy.model.ExtractedResult;

import org.junit.Test;

public class FuzzyMatchingTest {

    @Test
    public void keepsCandidatesAtOrAboveTheThresholdInTheirOrderWithTheirIndex() {
        List<ExtractedResult> matches = FuzzyMatching.findMatches("wedding",
                Arrays.asList("Wedding album", "xyz", "weding 2020"), 40);
        assertEquals(2, matches.size());
        assertEquals("Wedding album", matches.get(0).getString());
        assertEquals(0, matches.get(0).getIndex());
        assertEquals("weding 2020", matches.get(1).getString());
        assertEquals(2, matches.get(1).getIndex());
    }
}
