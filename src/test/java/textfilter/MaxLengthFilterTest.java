package textfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import il.co.eltevik.protocol.groupa.LanguageRanges;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxLengthFilterTest {
    @Test
    public void countsCodePointsAndCutsTypedTextAtTheLimit() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] {new MaxLengthFilter(4, null, null)});
        field.setText("ab\uD83D\uDE00");
        field.append("cdef");
        assertEquals("ab\uD83D\uDE00c", field.getText().toString());
    }

    @Test
    public void languageCharFilterKeepsTheDashAsAnAllowedCharacter() {
        CodePointFilter withLetters = languageFilter("[{\"specials\":[33,45],\"ranges\":[{\"offet\":[97,122]}]}]");
        assertTrue(withLetters.accepts('-'));
        assertTrue(withLetters.accepts('q'));
        assertFalse(withLetters.accepts('#'));
        CodePointFilter punctuation = languageFilter("[{\"specials\":[44,45,47]}]");
        assertTrue(punctuation.accepts('-'));
        assertFalse(punctuation.accepts('.'));
    }

    private static CodePointFilter languageFilter(String languagesJson) {
        ArrayList<LanguageRanges> languages = new Gson().fromJson(languagesJson, new TypeToken<ArrayList<LanguageRanges>>() {}.getType());
        return CodePointSets.Restriction.parse(LupaGroupaProtocol.parseCharFilter(languages, null, "test"));
    }
}
