package ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabViewTest {

    @Test
    public void showsItsNameAndTheIndicatorOnlyWhenSelected() {
        TabView tab = new TabView(RuntimeEnvironment.getApplication());
        tab.setName("Covers");
        tab.setSelected(true);
        assertEquals("Covers", tab.label.getText().toString());
        assertEquals(View.VISIBLE, tab.indicator.getVisibility());
        tab.setSelected(false);
        assertEquals(View.INVISIBLE, tab.indicator.getVisibility());
    }
}
