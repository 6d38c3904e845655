package textfilter;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;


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
}
