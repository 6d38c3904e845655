package il.co.eltevik.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PercentFrameLayoutExtTest {

    @Test
    public void placesAChildByPercentOfTheFrame() {
        PercentFrameLayoutExt frame = new PercentFrameLayoutExt(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        PercentFrameLayoutExt.PercentLayoutParams lp = new PercentFrameLayoutExt.PercentLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.getPercentLayoutInfo().widthPercent = 0.5f;
        lp.getPercentLayoutInfo().heightPercent = 0.25f;
        lp.getPercentLayoutInfo().leftMarginPercent = 0.25f;
        lp.getPercentLayoutInfo().topMarginPercent = 0.5f;
        frame.addView(child, lp);

        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 400, 200);

        assertEquals(100, child.getLeft());
        assertEquals(100, child.getTop());
        assertEquals(200, child.getWidth());
        assertEquals(50, child.getHeight());
    }
}
